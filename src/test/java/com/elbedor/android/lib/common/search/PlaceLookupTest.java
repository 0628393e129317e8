/*
 * Covers place lookups over the map that SearchTestSupport.setUp prepares under MAP_ID. This
 * includes offline places by unique id or wiki page name, boundary descriptions, the category
 * index update with the OfflineCategorySingleton tree, house numbers in offline search results,
 * and online objects from OnlineAlgoliaManager, including the failure path. Blocking online calls
 * run through SearchTestSupport.offMain, and SearchStandIn.setAvailable(false) takes the online
 * side away to force the offline branch. SearchStandIn.requests logs the requests seen, which is
 * how the test tells an online refresh was attempted.
 */
package com.elbedor.android.lib.common.search;

import static com.elbedor.android.lib.common.search.SearchTestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.algolia.search.Hit;
import com.algolia.search.SearchQuery;
import com.algolia.search.saas.AlgoliaException;
import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/** Places looked up by id or wiki page, their boundaries, the category index, the online object. */
@RunWith(RobolectricTestRunner.class)
public class PlaceLookupTest {

    private Application app;
    private DownloadedMap map;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // setUp returns the downloaded map the lookups run against; its boundaries are read
        // directly below.
        map = SearchTestSupport.setUp();
    }

    @Test
    public void offlinePlaceByUniqueIdAndByWikiPage() throws Exception {
        Place museum = OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, 1010L);
        assertEquals("Pergamonmuseum", museum.getName());
        assertEquals(52.5212, museum.getLat(), 1e-5);
        // An unknown id yields null rather than throwing.
        assertNull(OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, 999L));
        // the page title is a tag of the place; a title that is no tag falls back to a text search
        assertEquals("Pergamonmuseum", OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, "Pergamon_Museum.html").getName());
        assertEquals("Bar Tausend", OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, "Bar_Tausend.html").getName());
    }

    @Test
    public void boundaryDescriptionOfAPlace() throws Exception {
        // The description joins a boundary with its parent, as in Tiergarten, Berlin; the unknown
        // id 77 gives null.
        assertEquals("Tiergarten, Berlin", map.getBoundaryHierarchy(2).getBoundaryDescription());
        assertNull(map.getBoundaryHierarchy(77));
        Place museum = OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, 1010L);
        // A place's description comes from the boundary it lies in, here Mitte within Berlin.
        assertEquals("Mitte, Berlin", museum.getLocalizedLocationDescription());
    }

    @Test
    public void categoryIndexUpdateAndOfflineCategoryTree() throws Exception {
        // The update writes one category_names.idx per language directory under the files dir, for
        // en, de, fr, es and it.
        assertTrue(OfflineAlgoliaManager.getInstance().updateCategoryIndices(app));
        for (String lang : new String[]{"en", "de", "fr", "es", "it"}) {
            assertTrue(new File(new File(app.getFilesDir(), lang), "category_names.idx").isFile());
        }
        // The installed version is recorded in the default shared preferences; the default 0 would
        // mean the update wrote nothing.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("catnamesversionalgolia", 0));

        OfflineCategorySingleton categories = OfflineCategorySingleton.getInstance();
        // Category 2012 sits two levels below category 2, with 201 as its direct parent, as the
        // search hit below shows.
        assertEquals(2, categories.getCategory(2012).getParentCategory().getParentCategory().getCategoryId());
        assertEquals("Pizzeria", categories.getCategory(2012).getLocalizedName());
        assertTrue(categories.getCategory(1954).isSubwayEntranceCategory());
        assertTrue(categories.getCategory(1275).isRoadCategory());
        // The prefix pizz ranks Pizzeria first; its hit carries the tag id as a string and the
        // parent id as an int.
        List<Hit<CategoryIndexable>> hits = categories.searchForCategory(new SearchQuery("pizz"));
        assertEquals("2012", hits.get(0).userData.getTagID());
        assertEquals(201, hits.get(0).userData.getParentID());
    }

    @Test
    public void houseNumbersBecomeAddressPlaces() throws Exception {
        // Online search is switched off so only offline results are returned.
        SearchStandIn.setAvailable(false);
        // nothing matches the whole query: the street is searched and its number 12 becomes an address
        assertEquals(Arrays.asList("Friedrichstraße 12"), names(offline("Friedrichstraße 12")));
        // few results with one road among them: all its house numbers are added
        List<String> street = names(offline("Friedrichstraße"));
        assertTrue(street.containsAll(Arrays.asList("Friedrichstraße", "Friedrichstraße 10", "Friedrichstraße 12", "Friedrichstraße 21")));
    }

    /**
     * Runs a distance search with radius 3000 around a point in Berlin and returns the places from
     * the listener's answer collected by SearchTestSupport.search.
     */
    private static List<Place> offline(final String text) throws Exception {
        return SearchTestSupport.search(new SearchTestSupport.SearchResultListenerCall() {
            @Override
            public void start(SearchResultListener listener) {
                SearchManager.getInstance().search(new ElbedorSearchQuery(text)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                        .setLocation(new GeoPoint(52.515, 13.389)).setRadius(3000), listener);
            }
        }).result.getSearchResults();
    }

    @Test
    public void onlineObjectByIdAndItsFailure() throws Exception {
        // The blocking future.get happens inside offMain.
        OnlineAlgoliaPlace hotel = SearchTestSupport.offMain(new Callable<OnlineAlgoliaPlace>() {
            @Override
            public OnlineAlgoliaPlace call() throws Exception {
                OnlineAlgoliaGetObjectFuture future = new OnlineAlgoliaGetObjectFuture();
                OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(1005, future);
                return future.get();
            }
        });
        // Converts the online object into a Place, whose primary category is then checked to be a
        // hotel.
        Place place = PlaceFactory.createFromOnlineAlgolia(hotel, app.getContentResolver());
        assertEquals("Hotel Adlon", place.getName());
        assertTrue(place.getPrimaryCategory().isHotelCategory());
        // The unknown id 999 makes the future fail, and offMain wraps that failure again, so the
        // AlgoliaException sits two causes deep below two ExecutionExceptions.
        try {
            SearchTestSupport.offMain(new Callable<OnlineAlgoliaPlace>() {
                @Override
                public OnlineAlgoliaPlace call() throws Exception {
                    OnlineAlgoliaGetObjectFuture future = new OnlineAlgoliaGetObjectFuture();
                    OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(999, future);
                    return future.get();
                }
            });
            fail("an unknown object must fail");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof ExecutionException);
            assertTrue(e.getCause().getCause() instanceof AlgoliaException);
        }
    }

    @Test
    public void placeRefreshFromTheOnlineIndexOrOfflineWhenItFails() throws Exception {
        final Place gate = OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, 1001L);
        assertTrue(SearchTestSupport.offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gate.loadFromAlgolia();
            }
        }));
        // The request log shows the refresh went online: a GET for object 1001 in the elbedor
        // index on the SearchStandIn host.
        assertTrue(SearchStandIn.requests().contains("GET /" + SearchStandIn.HOST + "/1/indexes/elbedor/1001"));
        // The name now comes from the online object: Brandenburg Gate.
        assertEquals("Brandenburg Gate", gate.getLocalizedName());

        // With the online side off, the refresh still answers true and the place keeps its offline
        // name, Tiergarten.
        SearchStandIn.setAvailable(false);
        final Place park = OfflinePlaceHelper.getPlace(app, SearchTestSupport.MAP_ID, 1009L);
        assertTrue(SearchTestSupport.offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return park.loadFromAlgolia();
            }
        }));
        assertFalse(SearchStandIn.requests().isEmpty());
        assertEquals("Tiergarten", park.getName());
    }
}
