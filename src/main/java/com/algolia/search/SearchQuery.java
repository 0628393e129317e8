/*
 * Describes one search request as a mutable builder: the query text with its prefix mode, optional
 * geographic filters, AND tags, OR tag groups, pagination and a cap on hits. Each setter returns
 * the same instance so calls can be chained. The two geoloc setters share geolocQueryType, and
 * either call order ends in BOTH once a centre and a box have both been set. The getters expose
 * the stored values, and toString renders them in a compact form in which zero or null parts are
 * left out.
 */
package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Object defining a search request
 */
public class SearchQuery {
    /**
     * Chooses which words of the query text are matched as prefixes; toString prints a short label
     * for each value.
     */
    public enum StringQueryType {
        PREFIX_ON_ALL_WORDS,
        PREFIX_ON_LAST_WORD,
        NO_PREFIX,
    }

    /**
     * BOTH means a centre and radius and a bounding box are all set; none of the shown code moves
     * the type back to NO_GEOLOC.
     */
    public enum GeolocQueryType {
        INSIDE_BOUNDING_BOX,
        AROUND_LOC,
        NO_GEOLOC,
        BOTH,
    }

    /**
     * A hitsPerPage of 0 with page 0 is treated by toString as no pagination, while the default
     * cap of 20 hits is always printed.
     */
    public SearchQuery(String query) {
        this.query = query;
        this.stringQueryType = StringQueryType.PREFIX_ON_ALL_WORDS;
        this.geolocQueryType = GeolocQueryType.NO_GEOLOC;
        this.maxHitsToRetrieve = 20;
        this.pageToRetrieve = 0;
        this.nbHitsPerPage = 0;
    }

    /**
     * Same defaults as the other constructor, but the query stays null, so toString prints
     * "Query()".
     */
    public SearchQuery() {
        this.maxHitsToRetrieve = 20;
        this.stringQueryType = StringQueryType.PREFIX_ON_ALL_WORDS;
        this.geolocQueryType = GeolocQueryType.NO_GEOLOC;
        this.pageToRetrieve = 0;
        this.nbHitsPerPage = 0;
    }

    /**
     * Always resets the mode to PREFIX_ON_ALL_WORDS, even if another mode was chosen earlier.
     */
    public SearchQuery setQueryString(String query) {
        this.query = query;
        this.stringQueryType = StringQueryType.PREFIX_ON_ALL_WORDS;
        return this;
    }

    public SearchQuery setQueryString(String query, StringQueryType type) {
        this.query = query;
        this.stringQueryType = type;
        return this;
    }

    /**
     * Adds the around-point filter on top of any box already set: INSIDE_BOUNDING_BOX or BOTH
     * becomes BOTH, and anything else becomes AROUND_LOC. A second call only overwrites the centre
     * and radius.
     */
    public SearchQuery setGeolocQuery(float centerLatitude, float centerLongitude, int radiusInMeter) {
        if (geolocQueryType == GeolocQueryType.BOTH || geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX) {
            geolocQueryType = GeolocQueryType.BOTH;
        } else {
            geolocQueryType = GeolocQueryType.AROUND_LOC;
        } 
        // Note that some other geoloc filters might be in place
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.centerRadius = radiusInMeter;
        return this;
    }

    /**
     * Mirror of the centre setter: AROUND_LOC or BOTH becomes BOTH. The corners are stored exactly
     * as given, with no ordering or range check.
     */
    public SearchQuery setGeolocQuery(float p1Latitude, float p1Longitude, float p2Latitude, float p2Longitude) {
        if (geolocQueryType == GeolocQueryType.BOTH || geolocQueryType == GeolocQueryType.AROUND_LOC) {
            geolocQueryType = GeolocQueryType.BOTH;
        } else {
            geolocQueryType = GeolocQueryType.INSIDE_BOUNDING_BOX;
        } 
        // Note that some other geoloc filters might be in place
        this.p1Latitude = p1Latitude;
        this.p1Longitude = p1Longitude;
        this.p2Latitude = p2Latitude;
        this.p2Longitude = p2Longitude;
        return this;
    }

    /**
     * Clears only the AND tags; OR groups and geoloc settings are kept.
     */
    public SearchQuery resetFilters() {
        tags = null;
        return this;
    }

    /**
     * The list is created on first use; duplicate tags are kept as separate entries.
     */
    public SearchQuery addTagFilter(String tag) {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        tags.add(tag);
        return this;
    }

    /**
     * The parameter hides the field of the same name. The caller's list is stored as one group by
     * reference, so later changes to it still show up here.
     */
    public SearchQuery addORTagsFilter(List<String> tags) {
        if (ortags == null) {
            ortags = new ArrayList<List<String>>();
        }
        ortags.add(tags);
        return this;
    }

    /**
     * Neither value is checked; negative numbers are stored as given.
     */
    public SearchQuery setPagination(int pageToRetrieve, int nbHitsPerPage) {
        this.pageToRetrieve = pageToRetrieve;
        this.nbHitsPerPage = nbHitsPerPage;

        return this;
    }

    /**
     * A value of 0 makes toString leave out the nbHits part.
     */
    public SearchQuery setMaxHitsToRetrieve(int maxHitsToRetrieve) {
        this.maxHitsToRetrieve = maxHitsToRetrieve;
        return this;
    }

    public String getQueryString() {
        return query;
    }
    public StringQueryType getQueryStringType() {
        return stringQueryType;
    }
    public GeolocQueryType getGeolocQueryType() {
        return geolocQueryType;
    }
    public int getMaxHitsToRetrieve() {
        return maxHitsToRetrieve;
    }
    public float getAroundLatitude() {
        return centerLatitude;
    }
    public float getAroundLongitude() {
        return centerLongitude;
    }
    public int getAroundRadius() {
        return centerRadius;
    }
    public float getP1Latitude() {
        return p1Latitude;
    }
    public float getP1Longitude() {
        return p1Longitude;
    }
    public float getP2Latitude() {
        return p2Latitude;
    }
    public float getP2Longitude() {
        return p2Longitude;
    }
    public int getPageToRetrieve() {
        return pageToRetrieve;
    }
    public int getNbHitsPerPage() {
        return nbHitsPerPage;
    }
    
    /**
     * List of tags that should be attached (AND) when generating the request
     */
    public List<String> getTags() {
        // Returns the live internal list, or null if no tag has been added since construction or
        // resetFilters.
        return tags;
    }
    /**
     * List of list of tags that should be attached (OR) when generating the request
     */
    public List<List<String>> getORTags() {
        // Returns the live internal list of groups, or null if no group was ever added.
        return ortags;
    }
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("Query(");
        if (query != null) {
            res.append(query);
        }
        res.append(")");
        switch (stringQueryType) {
            case PREFIX_ON_ALL_WORDS:
                res.append("(PrefixAllWords)");
                break;
            case PREFIX_ON_LAST_WORD:
                res.append("(PrefixLastWord)");
                break;
            case NO_PREFIX:
                res.append("(NoPrefix)");
                break;
        }
        if (geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX || geolocQueryType == GeolocQueryType.BOTH) {
            res.append("+BBox(");
            res.append(p1Latitude);
            res.append(",");
            res.append(p1Longitude);
            res.append(")(");
            res.append(p2Latitude);
            res.append(",");
            res.append(p2Longitude);
            res.append(")");
        }
        if (geolocQueryType == GeolocQueryType.AROUND_LOC || geolocQueryType == GeolocQueryType.BOTH) {
            res.append("+Around(");
            res.append(centerLatitude);
            res.append(",");
            res.append(centerLongitude);
            res.append(")Dist(");
            res.append(centerRadius);
            res.append(")");
        }
        // With the default values and query "abc", the output so far is
        // "Query(abc)(PrefixAllWords)", and this step appends "nbHits(20)".
        if (maxHitsToRetrieve != 0) {
            res.append("nbHits(");
            res.append(maxHitsToRetrieve);
            res.append(")");
        }
        // Printed when either value is non-zero; for example, page 2 with 0 hits per page gives
        // "hitsPerPage(0)Page(2)".
        if (nbHitsPerPage != 0 || pageToRetrieve != 0) {
            res.append("hitsPerPage(");
            res.append(nbHitsPerPage);
            res.append(")Page(");
            res.append(pageToRetrieve);
            res.append(")");
        }
        // Each OR group is wrapped in parentheses, with commas between groups. AND tags follow
        // with no separator: groups [[a,b],[c]] and tags [x,y] give "(a,b),(c)x,y".
        if (ortags != null) {
            for (int i = 0; i < ortags.size(); i++) {
                if (i != 0) {
                    res.append(",");
                }
                res.append("(");
                List<String> otags = ortags.get(i);
                for (int j = 0; j < otags.size(); j++) {
                    if (j != 0) {
                        res.append(",");
                    }
                    res.append(otags.get(j));
                }
                res.append(")");
            }
        }
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                if (i != 0) {
                    res.append(",");
                }
                res.append(tags.get(i));
            }
        }
        return res.toString();
    }
    private String query;
    private List<String> tags;
    private List<List<String>> ortags;
    private float centerLatitude;
    private float centerLongitude;
    /**
     * Radius in metres, as passed to setGeolocQuery.
     */
    private int centerRadius;
    private float p1Latitude;
    private float p1Longitude;
    private float p2Latitude;
    private float p2Longitude;
    private int maxHitsToRetrieve;
    private StringQueryType stringQueryType;
    private GeolocQueryType geolocQueryType;
    private int pageToRetrieve;
    private int nbHitsPerPage;

}
