/*
 * Runs a paged place search against the offline Algolia index of a downloaded map and stores the
 * resulting places on itself. call() first resolves the map id and its index from the query's
 * location, or from the centre of its visible map area, then turns the app query into an Algolia
 * SearchQuery through getAlgoliaQuery. doCategoryAutoDetection may derive a second query filtered
 * on a category spotted in the text; its hits are used unless they come back empty, in which case
 * the plain query may run instead. The hits become Place objects, address places built from house
 * numbers are appended, and distances are set for distance searches. getNextSearchCallable hands
 * the opened index to a fresh callable for the following page.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.android.lib.common.exceptions.InvalidArgumentsException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.offline.OfflineCategory;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineSearchCallable extends SearchCallable {

    /**
     * Page size used when the query gives none, and the fixed page size of the category and street
     * paging loops; those loops stop at the first page holding fewer than 50 hits.
     */
    private static final int DEFAULT_HITS_PER_PAGE = 50;

    /**
     * Rebuilds instances through the Parcel constructor, which sets neither index nor map id, so
     * both are looked up again in call().
     */
    public static final Parcelable.Creator<OfflineSearchCallable> CREATOR = new Parcelable.Creator<OfflineSearchCallable>() {
        @Override
        public OfflineSearchCallable createFromParcel(Parcel in) {
            return new OfflineSearchCallable(in);
        }

        @Override
        public OfflineSearchCallable[] newArray(int size) {
            return new OfflineSearchCallable[size];
        }
    };
    /**
     * Both start null and are filled together on the first call(); the index is the one
     * OfflineAlgoliaManager returns for mapId, and mapId is also passed to PlaceFactory for every
     * hit.
     */
    private Index<PlaceIndexable> algoliaIndex = null;
    private Integer mapId = null;

    private OfflineSearchCallable(Parcel parcel) {
        super(parcel);
    }

    /* package */
    OfflineSearchCallable(ElbedorSearchQuery offlineQuery, ContentResolver cr) {
        // Index and map id stay null here and are resolved by the first call().
        super(offlineQuery, cr);
    }

    /**
     * Used only for the next page, so the already opened index is reused; mapId stays null, which
     * makes call() repeat the map lookup and reassign the index.
     */
    private OfflineSearchCallable(Index<PlaceIndexable> algoliaIndex, ElbedorSearchQuery offlineQuery, ContentResolver cr) {
        this(offlineQuery, cr);
        this.algoliaIndex = algoliaIndex;
    }

    @Override
    public SearchCallable getNextSearchCallable() {

        // isLastPage comes from the previous call(); a null return tells the caller there is
        // nothing more to fetch.
        if (!isLastPage) {
            return new OfflineSearchCallable(algoliaIndex, query.getQueryForNextPage(), cr);
        }

        return null;
    }

    @Override
    public boolean isOnlineSearch() {
        return false;
    }

    @Override
    public ElbedorSearchResult call() throws Exception {
        // These checks run before any map lookup, so a malformed query fails with
        // IllegalArgumentException rather than with a lookup error.
        if (query == null) {
            throw new IllegalArgumentException("Cannot run a search with a null query");
        }

        if (query.getSearchType() == null) {
            throw new IllegalArgumentException("Cannot run a search on a query with a null searchType");
        }

        if (algoliaIndex == null || mapId == null) {
            //we need to find the map id and the map index

            GeoPoint location;
            // A point location wins over the bounding box, and only the box centre is used, so the
            // map is chosen by what lies at that single point.
            if (query.getLocation() != null) {
                location = query.getLocation();
            } else if (query.getVisibleMapAreaBBox() != null) {
                VisibleMapAreaBBox loc = query.getVisibleMapAreaBBox();
                location = new GeoPoint(loc.getCenterLat(), loc.getCenterLng());
            } else {
                throw new InvalidArgumentsException("for an offline search, either location or visibleMapLatLngBox must be set, otherwise the right index cannot be determined");
            }

            MapManager mapManager = MapManager.getInstance();
            //the first renderable map found at the location is used
            Collection<DownloadedMap> mapDownloadedArray = mapManager.getRenderableDownloadedMapsAt(location);
            DownloadedMap mapDownloaded;
            // The assignment inside the condition takes the first element of the collection; a
            // null or empty collection, or a null first element, ends in NotAvailableException.
            if (mapDownloadedArray != null && !mapDownloadedArray.isEmpty() &&
                    (mapDownloaded = mapDownloadedArray.iterator().next()) != null) {
                mapId = mapDownloaded.getId();
                algoliaIndex = OfflineAlgoliaManager.getInstance().getSearchIndex(mapId);

                // A missing index or id stops the search here rather than failing later inside
                // search().
                if (algoliaIndex == null || mapId == null) {
                    throw new NotAvailableException("Could no open algolia index for map id " + mapId);
                }
            } else {
                throw new NotAvailableException("No downloaded map found for location " + location);
            }
        }

        // getAlgoliaQuery also checks the fields each search type needs and may throw
        // IllegalArgumentException; doCategoryAutoDetection returns null when the text names no
        // usable category, leaving algoliaResult null so the plain query runs.
        SearchQuery algoliaQuery = getAlgoliaQuery(query);
        SearchQuery categoryAutoDetectQuery = doCategoryAutoDetection(algoliaQuery);
        SearchResult<PlaceIndexable> algoliaResult = null;
        if (categoryAutoDetectQuery != null) {
            algoliaResult = this.algoliaIndex.search(categoryAutoDetectQuery);
        }
        // The full query is run when auto-detection produced no query or returned nothing; on later
        // pages an empty filtered result only falls back when the filtered query had no first page
        // either, so pagination stays on the query that page one used.
        if (algoliaResult == null || ((algoliaResult.hits == null || algoliaResult.hits.isEmpty())
                && (algoliaQuery.getPageToRetrieve() == 0 || hasNoHitsOnFirstPage(categoryAutoDetectQuery)))) {
            // Example: page 2 of a category-filtered search is empty while page 0 of it had hits,
            // so the empty filtered result is kept and isLastPage becomes true; had page 0 been
            // empty too, the plain query runs for page 2. hasNoHitsOnFirstPage is only reached
            // when algoliaResult is non-null, which means the filtered query exists.
            algoliaResult = this.algoliaIndex.search(algoliaQuery);
        }
        if (algoliaResult != null && algoliaResult.hits != null) {
            // results is replaced, not appended to, so each callable holds only its own page.
            // isLastPage compares the raw hit count with the page size before any filtering: with
            // 50 per page, 50 hits means more may follow and 37 means this is the last page.
            results = new ArrayList<>(algoliaResult.hits.size());

            //check if current page is the last page
            isLastPage = algoliaResult.hits.size() != algoliaQuery.getNbHitsPerPage();

            for (Hit<PlaceIndexable> hit : algoliaResult.hits) {
                Place mo = PlaceFactory.createFromAlgolia(hit.userData, cr, mapId);
                // Subway entrances are dropped after isLastPage was computed, so a full page can
                // yield fewer than 50 places without ending paging; a null from PlaceFactory is
                // skipped as well.
                if (mo != null && !mo.getPrimaryCategory().isSubwayEntranceCategory()) {
                    results.add(mo);
                }
            }
        }

        //addAddresses
        if (!StringHelper.isEmpty(query.getQuery())) {
            // Uses the user's original text, not the category-stripped string, and depends on
            // mapId resolved above for the address format and place creation.
            addAddressPlaces(query.getQuery());
        }


        // getAlgoliaQuery already required a location for distance searches, so setDistance
        // receives a non-null point here; results stays null when the index returned no hit list.
        if (results != null && ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE.equals(query.getSearchType())) {
            //calculate the distance from this offline search
            for (Place mo : results) {
                mo.setDistance(query.getLocation());
            }
        }

        // Returning itself lets the caller read results and isLastPage, and ask for the next page,
        // from the same object.
        return this;
    }

    /**
     * Builds a category-filtered copy of the query when a word of the text names a known category,
     * or returns null. Each word longer than two characters is searched in the category index page
     * by page, and only qualifying hits with a tag id count. Hits are ranked by how many hits
     * their category collected across all words, then by exact words, then by id. The winner's
     * localized name and matched prefixes are cut from the text and its id is added as a tag
     * filter.
     */
    private SearchQuery doCategoryAutoDetection(SearchQuery query) {

        final Map<String, Integer> numHitsPerCategoryId = new HashMap<>();
        String autoDetectedCategoryId = null;
        String queryString = query.getQueryString();
        // Empty text skips detection entirely, so call() runs only the plain query.
        if (queryString == null || queryString.length() <= 0) {
            return null; //no query, no categories
        }


        List<Hit<CategoryIndexable>> hits = new ArrayList<>();

        //considering every word in queryString as distinct query and search for "best" category
        String[] queries = queryString.split("\\s+");
        OfflineCategorySingleton ocs = OfflineCategorySingleton.getInstance();
        for (String q : queries) {
            // Words of one or two characters are never looked up, so they neither add counts nor
            // become a category.
            if (q.length() > 2) {

                // setMaxHitsToRetrieve caps the total at 1000 while pages of 50 are pulled one
                // after another until a short page arrives; a page of exactly 50 forces one more
                // request.
                SearchQuery categorySearchQuery = new SearchQuery(q).setMaxHitsToRetrieve(1000);
                int categoryQueryPage = 0;
                List<Hit<CategoryIndexable>> partialHits = null;
                do {
                    categorySearchQuery.setPagination(categoryQueryPage, DEFAULT_HITS_PER_PAGE);
                    partialHits = ocs.searchForCategory(categorySearchQuery);
                    for (Hit<CategoryIndexable> categoryHit : partialHits) {
                        // A hit counts only if some prefix matched, its distance is 0 and it
                        // carries a tag id; the same category found by two words, or twice by one
                        // word, reaches a count of 2.
                        if (categoryHit.matchedPrefixes.size() > 0 && categoryHit.distance == 0 && categoryHit.userData != null && categoryHit.userData.getTagID() != null) {
                            //ok this hit is validated
                            String categoryId = categoryHit.userData.getTagID();
                            //put it in the results
                            hits.add(categoryHit);
                            //put it in the numHits map
                            Integer oldNumHits = numHitsPerCategoryId.get(categoryId);
                            if (oldNumHits == null) {
                                oldNumHits = 0;
                            }
                            numHitsPerCategoryId.put(categoryId, oldNumHits + 1);
                        }
                    }

                    categoryQueryPage++;
                } while (partialHits != null && partialHits.size() >= DEFAULT_HITS_PER_PAGE);
            }
        }


        //sort where if multiple number of hits for every category descending - if tie the one with the highest number of exact words
        Collections.sort(hits, new Comparator<Hit<CategoryIndexable>>() {

            @Override
            public int compare(Hit<CategoryIndexable> lhs, Hit<CategoryIndexable> rhs) {
                String lCategoryId = lhs.userData.getTagID();
                String rCategoryId = rhs.userData.getTagID();
                Integer lNumOfHits = numHitsPerCategoryId.get(lCategoryId);
                Integer rNumOfHits = numHitsPerCategoryId.get(rCategoryId);
                // Counts are never null here because every hit in the list was counted when it was
                // added. Example: for 'pizza pasta', category 12 hit by both words and category 30
                // hit once puts both 12 hits ahead of the 30 hit.
                int comparedResult = !lNumOfHits.equals(rNumOfHits) ? rNumOfHits.compareTo(lNumOfHits) :
                        lhs.nbExactWords != rhs.nbExactWords ? (Integer.valueOf(rhs.nbExactWords).compareTo(lhs.nbExactWords)) :
                                identifyBestCategory(lCategoryId, rCategoryId)
                ;
                return comparedResult;
            }

            // Reached only when counts and exact words tie; for example ids 7 and 12 put the 7 hit
            // first.
            private int identifyBestCategory(String lCategoryId, String rCategoryId) {
                //numeric category ids sort ascending, non-numeric ids go last
                Integer lCategoryIdInt = null;
                Integer rCategoryIdInt = null;

                try {
                    lCategoryIdInt = Integer.valueOf(lCategoryId);
                } catch (NumberFormatException e) {

                }
                try {
                    rCategoryIdInt = Integer.valueOf(rCategoryId);
                } catch (NumberFormatException e) {

                }
                return rCategoryIdInt == null ? -1 : lCategoryIdInt == null ? 1 : lCategoryIdInt.compareTo(rCategoryIdInt);
            }
        });

        // hits is empty when no word produced a qualifying hit, and then null is returned.
        if (hits.size() > 0) {
            //a category was found
            Hit<CategoryIndexable> bestCategoryHit = hits.get(0); //this should be the best category hit we can experience

            // Only a best hit whose firstMatchedWord is 0 is used; any other value makes the
            // method return null even though a category ranked first.
            if (bestCategoryHit.firstMatchedWord == 0) {
                //builds the query to search inside the matched category
                String newQueryString = queryString;
                String bestCategoryIdString = bestCategoryHit.userData.getTagID();
                Integer categoryIdInt = null;
                try {
                    // ocs.getCategory needs an integer id, so a non-numeric best id, or one with
                    // no offline category, leads to a null return.
                    categoryIdInt = Integer.valueOf(bestCategoryIdString);
                } catch (NumberFormatException e) {
                    //nop, it is not a valid category id
                }
                if (categoryIdInt != null) {
                    OfflineCategory category = ocs.getCategory(categoryIdInt);
                    if (category != null) {
                        String bestCategoryLocalizedName = category.getLocalizedName();

                        //clean the query string from categories with a Collator
                        Collator collator = Collator.getInstance(Locale.US);
                        collator.setStrength(Collator.PRIMARY);

                        newQueryString = StringHelper.removeAllUsingCollator(newQueryString, bestCategoryLocalizedName, collator);

                        // The matched prefix strings of every hit of the winning category are
                        // removed too, including those found through other words of the text.
                        for (Hit<CategoryIndexable> categoryHit : hits) {
                            String hitCategoryId = categoryHit.userData.getTagID();
                            if (hitCategoryId.equals(bestCategoryIdString)) {
                                //this category is the same as best category, so it's hit should be removed altogether from queryString
                                for (String matchedPrefix : categoryHit.matchedPrefixes) {
                                    newQueryString = StringHelper.removeAllUsingCollator(newQueryString, matchedPrefix, collator);
                                }

                            }
                        }

                        autoDetectedCategoryId = bestCategoryIdString;
                        newQueryString = newQueryString.trim();
                        // An empty string, or a lone '&' left over from text such as 'bar & pub'
                        // once both words are removed, becomes null so the filtered query searches
                        // by tag alone.
                        if (newQueryString.equals("&") || newQueryString.isEmpty()) {
                            newQueryString = null;
                        }

                        // The copy keeps geo limits, pagination, max hits and existing tags, so
                        // the filtered query pages in step with the plain one and only adds the
                        // category as a further tag filter.
                        SearchQuery algoliaQueryWithAutoDetectedCategory = copyAlgoliaQuery(query);
                        algoliaQueryWithAutoDetectedCategory.setQueryString(newQueryString);
                        algoliaQueryWithAutoDetectedCategory.addTagFilter(autoDetectedCategoryId);

                        return algoliaQueryWithAutoDetectedCategory;
                    }

                }
            }
        }

        return null;
    }

    /**
     * Reruns a copy of the query for page 0 with the same page size, leaving the caller's query
     * untouched; call() uses it to tell a filtered query that ran out of pages from one that never
     * matched.
     */
    private boolean hasNoHitsOnFirstPage(SearchQuery query) {
        SearchQuery firstPageQuery = copyAlgoliaQuery(query);
        firstPageQuery.setPagination(0, query.getNbHitsPerPage());
        SearchResult<PlaceIndexable> firstPageResult = this.algoliaIndex.search(firstPageQuery);
        return firstPageResult == null || firstPageResult.hits == null || firstPageResult.hits.isEmpty();
    }

    /**
     * Copies field by field so the filtered and first-page queries never alter the query they
     * start from. Geo types other than the three listed copy no geo constraint; BOTH sets the box
     * and then the circle on the same copy.
     */
    private SearchQuery copyAlgoliaQuery(SearchQuery query) {
        SearchQuery result = new SearchQuery();
        switch (query.getGeolocQueryType()) {
            case INSIDE_BOUNDING_BOX: {
                result.setGeolocQuery(query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude());
                break;
            }
            case AROUND_LOC: {
                result.setGeolocQuery(query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius());
                break;
            }
            case BOTH: {
                result.setGeolocQuery(query.getP1Latitude(), query.getP1Longitude(), query.getP2Latitude(), query.getP2Longitude())
                        .setGeolocQuery(query.getAroundLatitude(), query.getAroundLongitude(), query.getAroundRadius());
                break;
            }
        }
        // Query string type, max hits and pagination are copied as they stand, so a copy of a
        // page-3 query stays page 3 until setPagination changes it.
        result.setQueryString(query.getQueryString(), query.getQueryStringType())
                .setMaxHitsToRetrieve(query.getMaxHitsToRetrieve())
                .setPagination(query.getPageToRetrieve(), query.getNbHitsPerPage());
        if (query.getTags() != null) {
            for (String tag : query.getTags()) {
                result.addTagFilter(tag);
            }
        }
        // Each OR group is re-added as its own group, keeping the any-of meaning of the categories
        // chosen in getAlgoliaQuery.
        if (query.getORTags() != null) {
            for (List<String> orTags : query.getORTags()) {
                result.addORTagsFilter(orTags);
            }
        }

        return result;
    }

    /**
     * Appends address places built from house numbers to results. With no results it reads a
     * street and house number from the text with the country's address regex and searches the
     * index for that street; with one to nine results it expands up to three roads already found
     * into all their house numbers. Ten or more results get nothing added.
     */
    private void addAddressPlaces(String queryString) {

        List<Place> addressPlacesToInsert = new ArrayList<>();
        Country.AddressFormat addressFormat = Country.AddressFormat.defaultAddressFormat;
        MapManager mapManager = MapManager.getInstance();
        // The first country of the map sets the address format; a map with no country keeps the
        // default format.
        List<Country> countries = mapManager.getCountriesForAvailableMap(mapId);
        if (countries != null && !countries.isEmpty()) {
            addressFormat = countries.get(0).getAddressFormatObject();
        }

        if (results == null || results.isEmpty()) {
            Pattern addressPattern = Pattern.compile(addressFormat.addressRegex);
            Matcher addressMatcher = addressPattern.matcher(queryString);
            if (addressMatcher.find()) {
                // addressPosition 1 means the house number is regex group 1 and the street group
                // 2; any other value swaps them. For a pattern whose groups match '12' and 'Main
                // Street' in '12 Main Street', addressPosition 1 yields number '12' and street
                // 'Main Street'.
                String possibleStreet = addressMatcher.group(addressFormat.addressPosition == 1 ? 2 : 1);
                //hack: we take out the apostrophes from street names to have a look also for those places
                if (!StringHelper.isEmpty(possibleStreet)) {
                    possibleStreet = possibleStreet.replaceAll("'", "");
                }

                String possibleHouseNo = addressMatcher.group(addressFormat.addressPosition == 1 ? 1 : 2);
                if (!StringHelper.isEmpty(possibleStreet) && !StringHelper.isEmpty(possibleHouseNo)) {
                    // Streets of fewer than three characters, counted after apostrophes are
                    // removed, are not searched.
                    if (possibleStreet.length() >= 3) {
                        // This query has no geo filter or tags, so it searches the whole index of
                        // this map, 50 per page until a short page, with at most 1000 hits.
                        SearchQuery houseNumberQuery = new SearchQuery(possibleStreet).setMaxHitsToRetrieve(1000);
                        SearchResult<PlaceIndexable> houseNumberSearchResult = null;
                        int houseNumberPage = 0;
                        List<Hit<PlaceIndexable>> hits = null;
                        do {
                            houseNumberQuery.setPagination(houseNumberPage, DEFAULT_HITS_PER_PAGE);
                            houseNumberSearchResult = this.algoliaIndex.search(houseNumberQuery);
                            hits = houseNumberSearchResult.hits;

                            for (Hit<PlaceIndexable> hit : hits) {
                                Place mo = PlaceFactory.createFromAlgolia(hit.userData, cr, mapId);
                                if (mo != null) {


                                    // Every hit is offered, road or not; only places carrying
                                    // house numbers yield address places, and the number test is a
                                    // substring match, so '2' also matches '12' and '21'.
                                    List<Place> addressPlaces = createAddressPlacesFromPlace(mo, addressFormat, possibleHouseNo);
                                    if (addressPlaces != null && !addressPlaces.isEmpty()) {
                                        addressPlacesToInsert.addAll(addressPlaces);
                                    }

                                }
                            }
                            houseNumberPage++;

                        } while (hits != null && hits.size() >= DEFAULT_HITS_PER_PAGE);
                    }
                }
            }
        } else if (results.size() < 10) {
            //see if this query is repeated only once and only on a street
            List<Place> roads = new ArrayList<>();
            // When more than three results are roads nothing is added; otherwise every house
            // number of each road becomes an address place, since no number is passed.
            for (Place result : results) {
                if (result.getPrimaryCategory().isRoadCategory()) {
                    roads.add(result);
                }
            }

            if (roads.size() <= 3) {
                for (Place road : roads) {
                    List<Place> addressPlaces = createAddressPlacesFromPlace(road, addressFormat, null);
                    if (addressPlaces != null && !addressPlaces.isEmpty()) {
                        addressPlacesToInsert.addAll(addressPlaces);
                    }
                }
            }
        }

        // Address places go after the index hits, so they appear last in results.
        if (!addressPlacesToInsert.isEmpty()) {
            results.addAll(addressPlacesToInsert);
        }
    }

    /**
     * Returns null when the place is null or has no house-number list, and an empty list when no
     * entry matches. Each kept entry becomes an address place labelled by the format from the
     * number and the place's localized name, at the entry's own coordinates; a null
     * searchedHouseNo keeps every entry with a number.
     */
    private static List<Place> createAddressPlacesFromPlace(Place mo, Country.AddressFormat addressFormatObject, String searchedHouseNo) {
        List<Place> addressPlaces = null;
        if (mo != null) {
            List<Pair<String, GeoPoint>> houseNumbers = mo.getHouseNumbers();
            if (houseNumbers != null) {
                addressPlaces = new ArrayList<>();
                for (Pair<String, GeoPoint> houseNumber : houseNumbers) {
                    if (houseNumber.first != null) {
                        if (searchedHouseNo == null || houseNumber.first.contains(searchedHouseNo)) {
                            Place streetNumberMob = PlaceFactory.createAddressPlace(addressFormatObject.createLabel(houseNumber.first, mo.getLocalizedName()),
                                    houseNumber.second.getLatitude(), houseNumber.second.getLongitude());
                            addressPlaces.add(streetNumberMob);
                        }
                    }
                }
            }
        }
        return addressPlaces;
    }

    /**
     * Translates the app query into an Algolia query: text, pagination defaulting to page 0 with
     * 50 per page, max hits, the chosen categories as one OR tag group, and a geo limit that
     * depends on the search type. Distance searches need location and radius, region searches need
     * the visible area, and any other type gets no geo limit.
     */
    private static SearchQuery getAlgoliaQuery(ElbedorSearchQuery query) {

        //set the base input for the algolia query (query itself, pagination, maxhits to retrieve and tags)
        SearchQuery algoliaQuery = new SearchQuery();

        if (query.getQuery() != null) {
            algoliaQuery.setQueryString(query.getQuery());
        }

        algoliaQuery.setPagination(query.getPageOffset() != null ? query.getPageOffset() : 0,
                query.getHitsPerPage() != null ? query.getHitsPerPage() : DEFAULT_HITS_PER_PAGE);


        if (query.getMaxHitsToRetrieve() != null) {
            algoliaQuery.setMaxHitsToRetrieve(query.getMaxHitsToRetrieve());
        }

        List<String> tags = new ArrayList<>();
        // Predefined categories are mapped to their offline category ids; those without an offline
        // category are skipped, and if none remain no OR filter is added, so the search is not
        // limited by category.
        if (query.getCategoriesToInclude() != null) {
            OfflineCategorySingleton ocs = OfflineCategorySingleton.getInstance();
            for (final Category.PredefinedAbstractCategory abstractCategory : query.getCategoriesToInclude()) {
                Category cat = ocs.getPredefinedCategory(abstractCategory);
                if (cat != null) {
                    tags.add(cat.getCategoryIdString());
                }
            }
        }
        if (!tags.isEmpty()) {
            algoliaQuery.addORTagsFilter(tags);
        }

        switch (query.getSearchType()) {
            case SEARCH_TYPE_DISTANCE: {
                if (query.getLocation() == null || query.getRadius() == null) {
                    throw new IllegalArgumentException("on an offline distance search, both location and radius must be set!");
                }
                // Coordinates are narrowed to float for the Algolia query, while the radius is
                // passed as given.
                algoliaQuery.setGeolocQuery((float) query.getLocation().getLatitude(), (float) query.getLocation().getLongitude(), query.getRadius());
                break;
            }

            case SEARCH_TYPE_REGION: {

                VisibleMapAreaBBox loc = query.getVisibleMapAreaBBox();
                if (loc == null) {
                    throw new IllegalArgumentException("region searches must always set the visibleMapLatLngBox");
                }

                /*
                    the search box is centered on the visible map area; its half side is the shorter side
                    of the visible area, but at least 50km
                 */

                GeoPoint center = new GeoPoint(loc.getCenterLat(), loc.getCenterLng());

                // e takes the larger latitude and longitude of the two corners and s the smaller,
                // whatever order the box gives them; n sits at s's latitude and e's longitude, so
                // n to s spans the width and n to e the height.
                GeoPoint e = new GeoPoint(Math.max(loc.getP1Lat(), loc.getP2Lat()), Math.max(loc.getP1Lng(), loc.getP2Lng()));
                GeoPoint s = new GeoPoint(Math.min(loc.getP1Lat(), loc.getP2Lat()), Math.min(loc.getP1Lng(), loc.getP2Lng()));
                GeoPoint n = new GeoPoint(s.getLatitude(), e.getLongitude());

                double horizontalDistance = n.distanceToMeters(s);
                double verticalDistance = n.distanceToMeters(e);
                double minSide = Math.min(verticalDistance, horizontalDistance);
                // Example: a 20 km by 30 km view gives minSide 20000, raised to 50000, so the box
                // reaches 50 km from the centre each way, 100 km across; an 80 km by 120 km view
                // gives 80 km each way.
                double searchBoxSideLength = Math.max(50000, minSide);

                // Moving the centre by the same offset positively and negatively gives the
                // opposite corners nePoint and swPoint, passed to setGeolocQuery in that order.
                GeoPoint nePoint = GeographyHelper.translate(center, searchBoxSideLength, searchBoxSideLength);
                GeoPoint swPoint = GeographyHelper.translate(center, -searchBoxSideLength, -searchBoxSideLength);

                float northEastLatitude = (float) nePoint.getLatitude();
                float northEastLongitude = (float) nePoint.getLongitude();
                float southWestLatitude = (float) swPoint.getLatitude();
                float southWestLongitude = (float) swPoint.getLongitude();

                algoliaQuery.setGeolocQuery(northEastLatitude, northEastLongitude, southWestLatitude, southWestLongitude);
                break;
            }
        }

        return algoliaQuery;
    }


}
