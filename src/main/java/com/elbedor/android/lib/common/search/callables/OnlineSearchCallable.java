/*
 * Runs one page of a place search against an Algolia index and stores the converted places on
 * itself, so the callable doubles as its own result. call() checks the query, turns it into an
 * Algolia Query with getAlgoliaQuery, submits it through the OnlineAlgoliaManager singleton with a
 * future, and blocks on that future. It then converts each hit into a Place and decides isLastPage
 * from the hit count. getNextSearchCallable reads that flag to chain pages, so call() must run
 * first. The parcel support comes from SearchCallable, which saves only the query and the
 * last-page flag.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaSearchFuture;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

public class OnlineSearchCallable extends SearchCallable {

    /**
     * Used when the query sets no page size; the same number is the threshold for deciding whether
     * a page was the last one.
     */
    private static final int DEFAULT_HITS_PER_PAGE = 100;
    /**
     * Category filters are sent as tags made of this prefix plus the category id string, for
     * example id string 42 gives the tag c:42.
     */
    private static final String TAG_PREFIX_CATEGORY_ID = "c:";

    /**
     * Recreates instances through the private parcel constructor, so an unparcelled object stays
     * an OnlineSearchCallable and keeps its online behaviour.
     */
    public static final Parcelable.Creator<OnlineSearchCallable> CREATOR = new Parcelable.Creator<OnlineSearchCallable>() {
        @Override
        public OnlineSearchCallable createFromParcel(Parcel in) {
            return new OnlineSearchCallable(in);
        }

        @Override
        public OnlineSearchCallable[] newArray(int size) {
            return new OnlineSearchCallable[size];
        }
    };


    /**
     * Reads the fields in the order the superclass writes them; results are not restored and stay
     * null until call() runs again.
     */
    private OnlineSearchCallable(Parcel parcel) {
        super(parcel);
    }

    /**
     * package-private; creates an online search for the given query
     * @param query the query to run
     * @param cr used to build the resulting places
     */
    OnlineSearchCallable(ElbedorSearchQuery query, ContentResolver cr) {
        super(query, cr);
    }

    @Override
    public SearchCallable getNextSearchCallable() {
        // Before call() has run, isLastPage is still false, so this returns a callable for the
        // following page rather than null.
        return isLastPage?null:new OnlineSearchCallable(query.getQueryForNextPage(), cr);
    }

    @Override
    public boolean isOnlineSearch() {
        return true;
    }

    @Override
    public ElbedorSearchResult call() throws ExecutionException, TimeoutException {
        if (null == query) {
            throw new IllegalArgumentException("Cannot run a search with a null query");
        }
        if (null == query.getSearchType()) {
            throw new IllegalArgumentException("Cannot run a search on a query with a null searchType");
        }
        OnlineAlgoliaManager manager = OnlineAlgoliaManager.getInstance();

        OnlineAlgoliaSearchFuture future = new OnlineAlgoliaSearchFuture();

        // Can throw IllegalArgumentException for a distance search without a location, before any
        // request is sent.
        Query algoliaQuery = getAlgoliaQuery(this.query);
        manager.search(algoliaQuery, future);
        boolean answered = false;
        // Loops only to retry after an interrupt; the deadline is recomputed at the start of each
        // pass, so a retry gets the full time limit again.
        while (!answered) {
            Long onlineTimeLimit = query.getOnlineTimeLimit();
            Long waitUntil = null;
            if (null != onlineTimeLimit) {
                waitUntil = System.currentTimeMillis() + onlineTimeLimit;
            }
            List<OnlineAlgoliaPlace> onlineResults = null;
            try {
                if (null != waitUntil) {
                    long waitFor = waitUntil - System.currentTimeMillis();
                    // Only reached immediately with a limit of zero or below, for example a limit
                    // of 0 ms throws at once without waiting on the future.
                    if (waitFor <= 0) {
                        throw new TimeoutException("Online Search took too long");
                    }
                    onlineResults = future.get(waitFor, TimeUnit.MILLISECONDS);
                } else {
                    onlineResults = future.get();
                }
            } catch (InterruptedException e) {
                //just retry
                continue;
            }
            answered = true;
            if (null != onlineResults) {
                results = new ArrayList<>(onlineResults.size());
                // With 100 hits per page, 100 hits means more may follow, while 37 hits marks the
                // last page; a full final page therefore leads to one more call that returns
                // nothing.
                this.isLastPage = onlineResults.size() != algoliaQuery.getHitsPerPage();

                for (OnlineAlgoliaPlace oamo : onlineResults) {
                    // Places the factory rejects are dropped, so results can be shorter than the
                    // hit count, while isLastPage above still uses the raw count.
                    Place mo = PlaceFactory.createFromOnlineAlgolia(oamo, cr);
                    if (null != mo) {
                        results.add(mo);
                    }
                }
            } else {
                // A null list is treated as an empty last page, so paging stops instead of
                // failing.
                Logger.w("OnlineSearchCallable.call", "onlineResults null?!");
                results = new ArrayList<>();
                this.isLastPage = true;
            }
        }

        // Distance searches get each place's distance set from the query location, which
        // getAlgoliaQuery has already required to be non-null.
        if (null != this.results && ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE == this.query.getSearchType()) {
            for (Place result : this.results) {
                result.setDistance(this.query.getLocation());
            }
        }

        return this;
    }



    /**
     * Maps the app query onto Algolia parameters: text, searchable attributes, page, page size,
     * category tag filter and geographic constraints chosen by the search type.
     */
    private static Query getAlgoliaQuery(ElbedorSearchQuery query) {
        Query algoliaQuery = new Query();

        if (null != query.getQuery()) {
            algoliaQuery.setQuery(query.getQuery());
        }

        // Attribute restriction is applied only when there is text to match and the manager
        // supplies a non-empty list.
        if (null != query.getQuery()) {
            String[] searchableAttributes = OnlineAlgoliaManager.getInstance().getSearchableAttributes();
            if (null != searchableAttributes && searchableAttributes.length > 0) {
                algoliaQuery.setRestrictSearchableAttributes(searchableAttributes);
            }
        }

        algoliaQuery.setPage(query.getPageOffset() != null ? query.getPageOffset().intValue() : 0);
        algoliaQuery.setHitsPerPage(query.getHitsPerPage() != null ? query.getHitsPerPage().intValue() : DEFAULT_HITS_PER_PAGE);

        List<String> tags = new ArrayList<>();

        if (null != query.getCategoriesToInclude()) {
            OnlineCategorySingleton ocs = OnlineCategorySingleton.getInstance();
            for (Category.PredefinedAbstractCategory abstractCategory : query.getCategoriesToInclude()) {
                Category cat = ocs.getPredefinedCategory(abstractCategory);
                if (null != cat) {
                    tags.add(TAG_PREFIX_CATEGORY_ID+cat.getCategoryIdString());
                }
            }
        }
        // One inner array inside the outer array makes Algolia match places that carry any of the
        // category tags, rather than all of them.
        if (!tags.isEmpty()) {
            JSONArray inner = new JSONArray();
            for (String tag : tags) {
                inner.put(tag);
            }

            JSONArray outer = new JSONArray();
            outer.put(inner);
            algoliaQuery.setTagFilters(outer);
        }
        // Only distance and region searches add geographic parameters; other types search without
        // location constraints.
        switch (query.getSearchType()) {
            case SEARCH_TYPE_DISTANCE:
                if (null == query.getLocation()) {
                    throw new IllegalArgumentException("on a distance search, location must be set!");
                }
                addLocationToQuery(algoliaQuery, query);
                break;
            case SEARCH_TYPE_REGION:
                VisibleMapAreaBBox box = query.getVisibleMapAreaBBox();
                // The bounding box is used only for pure category browsing: a visible box is set,
                // there is no text and at least one category is included.
                if (null != box && StringHelper.isEmpty(query.getQuery()) && null != query.getCategoriesToInclude() && !query.getCategoriesToInclude().isEmpty() ) {
                    GeoPoint center = new GeoPoint(box.getCenterLat(), box.getCenterLng());
                    // The corner with the larger latitude and longitude is combined from both box
                    // points, so the radius is the distance from the centre to that corner.
                    GeoPoint matchingPoint = new GeoPoint(Math.max(box.getP1Lat(), box.getP2Lat()), Math.max(box.getP1Lng(), box.getP2Lng()));
                    double boxRadius = center.distanceToMeters(matchingPoint);
                    // The search box is at least 50 km; for example a 30 km box radius gives 90
                    // km, and the centre is shifted by plus and minus that value for the two
                    // corners.
                    double searchBoxSideLength = Math.max(50000.0, 3*boxRadius);
                    GeoPoint searchBoxNE = GeographyHelper.translate(center, searchBoxSideLength, searchBoxSideLength);
                    GeoPoint searchBoxSW = GeographyHelper.translate(center, -searchBoxSideLength, -searchBoxSideLength);
                    algoliaQuery.setInsideBoundingBox(new Query.GeoRect(
                            new AbstractQuery.LatLng(searchBoxNE.getLatitude(), searchBoxNE.getLongitude()),
                            new AbstractQuery.LatLng(searchBoxSW.getLatitude(), searchBoxSW.getLongitude())
                    ));
                }
                // The location, radius and precision are added for region searches too, whether or
                // not a bounding box was set.
                addLocationToQuery(algoliaQuery, query);
                break;
        }
        return algoliaQuery;
    }

    /**
     * Each parameter is set only when present; anything left null keeps Algolia's default.
     */
    private static void addLocationToQuery(Query algoliaQuery, ElbedorSearchQuery query) {
        if (null != query.getLocation()) {
            algoliaQuery.setAroundLatLng(new AbstractQuery.LatLng(query.getLocation().getLatitude(), query.getLocation().getLongitude()));
        }
        if (null != query.getRadius()) {
            algoliaQuery.setAroundRadius(query.getRadius());
        }
        if (null != query.getPrecision()) {
            algoliaQuery.setAroundPrecision(query.getPrecision());
        }
    }
}
