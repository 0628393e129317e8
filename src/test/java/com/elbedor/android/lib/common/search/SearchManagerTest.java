/*
 * Drives SearchManager.getInstance().search end to end, once from a query and once from the
 * SearchCallable that a result hands back for its next page, and checks what reaches the listener.
 * Before each test, setUp resets the singletons, registers SearchStandIn and installs the Berlin
 * map, so every test starts from the same online and offline data. One test covers the online path
 * and one switches the service off to reach the offline index. Two more page through the food
 * category three hits at a time and rebuild the shown pages from a saved result.
 */
package com.elbedor.android.lib.common.search;

import static com.elbedor.android.lib.common.search.SearchTestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.lib.common.search.callables.SearchCallable;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The combined search as the search screen runs it: online first, offline when the service fails. */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {

    /**
     * Origin of the distance search; the single offline hit must lie within 2000 m of it.
     */
    private static final GeoPoint ALEXANDERPLATZ = new GeoPoint(52.5219, 13.4132);

    @Before
    public void setUp() throws Exception {
        // Must run first, because the managers are singletons and would otherwise keep the
        // previous test's Application, map and server.
        SearchTestSupport.setUp();
    }

    /**
     * Starts a search from a query and blocks until the listener has been given either a result or
     * an error; the returned Answer holds whichever one arrived.
     */
    private static SearchTestSupport.Answer run(final ElbedorSearchQuery query) throws Exception {
        return SearchTestSupport.search(new SearchTestSupport.SearchResultListenerCall() {
            @Override
            public void start(SearchResultListener listener) {
                SearchManager.getInstance().search(query, listener);
            }
        });
    }

    /**
     * Resumes from a callable such as the one from getNextSearchCallable, so the next page reuses
     * the earlier query and its page offset.
     */
    private static SearchTestSupport.Answer run(final SearchCallable callable) throws Exception {
        return SearchTestSupport.search(new SearchTestSupport.SearchResultListenerCall() {
            @Override
            public void start(SearchResultListener listener) {
                SearchManager.getInstance().search(callable, listener);
            }
        });
    }

    @Test
    public void worldwideSearchRunsOnline() throws Exception {
        SearchTestSupport.Answer answer = run(new ElbedorSearchQuery("pizza")
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE));
        assertNull(answer.error);
        assertTrue(answer.result.isOnlineSearch());
        assertEquals(Arrays.asList("Pizza Nostra", "Pizzeria Da Mario"), names(answer.result.getSearchResults()));
        // The request log proves that the answer came from the online index endpoint and not from
        // the downloaded map.
        assertTrue(SearchStandIn.requests().contains("POST /" + SearchStandIn.HOST + "/1/indexes/elbedor/query"));
    }

    @Test
    public void localAndRegionSearchFallBackToOffline() throws Exception {
        // With the online service unavailable, SearchManager answers from the offline index, and
        // isOnlineSearch then reads false.
        SearchStandIn.setAvailable(false);
        // the category is detected from the query, the place in another district lies outside the radius
        SearchTestSupport.Answer local = run(new ElbedorSearchQuery("pizzeria")
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                .setLocation(ALEXANDERPLATZ).setRadius(2000));
        assertFalse(local.result.isOnlineSearch());
        List<Place> places = local.result.getSearchResults();
        assertEquals(Collections.singletonList("Pizzeria Da Mario"), names(places));
        assertTrue(places.get(0).getDistance(ALEXANDERPLATZ) < 2000);

        // a region browse of one category; the subway entrance is left out
        VisibleMapAreaBBox box = new VisibleMapAreaBBox(52.53, 13.42, 52.51, 13.40, 52.52, 13.41);
        // A region search takes the visible box instead of a location and radius, so only places
        // inside that box can come back.
        SearchTestSupport.Answer region = run(new ElbedorSearchQuery("alexanderplatz")
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION).setVisibleMapAreaBBox(box));
        assertFalse(region.result.isOnlineSearch());
        assertEquals(Collections.singletonList("Alexanderplatz"), names(region.result.getSearchResults()));
        // The one hit must carry the subway station as its primary category.
        assertEquals("Subway station", region.result.getSearchResults().get(0).getPrimaryCategory().getLocalizedName());
    }

    /**
     * A query with no text, limited to FOOD, with three hits per page. The sample data holds four
     * such places, which gives a full first page and a second page with one place.
     */
    private static ElbedorSearchQuery foodInPagesOfThree() {
        return new ElbedorSearchQuery()
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE)
                .addCategoriesToInclude(Category.PredefinedAbstractCategory.FOOD)
                .setHitsPerPage(3);
    }

    @Test
    public void nextPagesAndRestoredResults() throws Exception {
        // The first page holds 3 of the 4 places, so it cannot be the last.
        ElbedorSearchResult first = run(foodInPagesOfThree()).result;
        assertEquals(3, first.getSearchResults().size());
        assertFalse(first.isLastPage());
        // The remaining 4 - 3 = 1 place fills the second page, which is therefore the last one and
        // offers no further callable.
        ElbedorSearchResult second = run(first.getNextSearchCallable()).result;
        assertEquals(1, second.getSearchResults().size());
        assertTrue(second.isLastPage());
        assertNull(second.getNextSearchCallable());

        // the result survives parcelling and rebuilds every page shown so far
        Parcel parcel = Parcel.obtain();
        // The position must go back to 0 after writing, or the read would start at the end of the
        // data.
        parcel.writeParcelable(second, 0);
        parcel.setDataPosition(0);
        // Needs a class loader that can resolve ElbedorSearchResult and the classes it holds.
        final ElbedorSearchResult restored = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();
        // restoreResults blocks on searches whose answers arrive through the main looper, so it
        // runs on another thread while offMain keeps the looper idling.
        List<Place> all = SearchTestSupport.offMain(new Callable<List<Place>>() {
            @Override
            public List<Place> call() throws Exception {
                return restored.restoreResults();
            }
        });
        // Both shown pages are rebuilt: 3 + 1 = 4 places.
        assertEquals(4, all.size());
        assertTrue(names(all).containsAll(Arrays.asList("Pizzeria Da Mario", "Restaurant Zur Linde", "Café Einstein", "Pizza Nostra")));
    }

    @Test
    public void restoreStopsAtAnEarlierLastPage() throws Exception {
        final ElbedorSearchResult saved = run(foodInPagesOfThree()).result;
        // the saved result showed a third page; the results have shrunk to two pages since
        saved.getSearchQuery().setPageOffset(2);
        // Restoring walks pages 0, 1 and 2, but page 1 is already the last. It stops there with 3
        // + 1 = 4 places and marks the result as being on its last page.
        List<Place> all = SearchTestSupport.offMain(new Callable<List<Place>>() {
            @Override
            public List<Place> call() throws Exception {
                return saved.restoreResults();
            }
        });
        assertEquals(4, all.size());
        assertTrue(saved.isLastPage());
    }
}
