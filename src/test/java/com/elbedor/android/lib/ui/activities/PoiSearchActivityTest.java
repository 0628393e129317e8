/*
 * Checks the place search screen, opened for map 4 with a visible-area box, against a search
 * server registered before each test. The first test covers the category shortcuts shown with no
 * query, a typed query, opening a result for a result code, sending all of a tab's results to the
 * map, and a shortcut turned into a query. The second turns the server off and waits until a
 * request has been made and no progress bar is visible. The helpers walk the view tree to find the
 * search view, the list around a row, a visible ProgressBar, or a text.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.UiTestSupport;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoiSearchActivityTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
        // The search server is registered before the screen is built, so the first query can reach
        // it.
        SearchStandIn.register(StandInServer.start());
    }

    /** From the map screen: shortcuts first, a query fills the region tab, a result opens its page, pins go to the map. */
    @Test
    public void searchesOpensAResultAndShowsResultsOnTheMap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiSearchActivity.class);
        intent.putExtra(PoiSearchActivity.EXTRA_MAP_ID, 4);
        // Map id and visible-area box, the extras the screen is opened with.
        intent.putExtra(PoiSearchActivity.EXTRA_VISIBLE_MAP_AABB, new VisibleMapAreaBBox(52.49, 13.35, 52.54, 13.43, 52.517, 13.39));
        final PoiSearchActivity search = Robolectric.buildActivity(PoiSearchActivity.class, intent).setup().get();
        final View root = search.getWindow().getDecorView();

        // no query: the category shortcuts
        ListView shortcuts = (ListView) root.findViewById(R.id.list);
        // With an empty query, the list shows the category shortcuts and must not be empty.
        assertFalse(shortcuts.getAdapter().isEmpty());

        // The query is set without submitting it, so results must follow from the text change
        // alone.
        findSearchView(root).setQuery("Pizza", false);
        waitForText(root, "Pizzeria Da Mario");

        // open the result
        TextView result = UiTestSupport.findTexts(root, "Pizzeria Da Mario").get(0);
        ListView results = parentList(result);
        // getPositionForView gives the adapter position. Subtracting the first visible position
        // turns it into the child index, so with first visible 0 and position 2, child 2 is
        // clicked.
        int position = results.getPositionForView(result);
        results.performItemClick(results.getChildAt(position - results.getFirstVisiblePosition()), position, 0);
        ShadowActivity.IntentForResult opened = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(PoiActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Same request code as the saves list uses, with "search" as the came-from extra.
        assertEquals(222, opened.requestCode);
        assertEquals("search", opened.intent.getStringExtra("EXTRA_CAME_FROM"));

        // all results of the tab as pins on the map
        root.findViewById(R.id.btnShowOnMap).performClick();
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // One pin per row in the results list, so every result of the tab reaches the map.
        assertEquals(results.getAdapter().getCount(), map.getParcelableArrayListExtra("EXTRA_SHOW_POI_PINS_ANNOTATIONS").size());

        // a shortcut searches for its category's name and finds the places of its subcategories
        findSearchView(root).setQuery("", false);
        shortcuts.performItemClick(shortcuts.getChildAt(1), 1, 0);
        // The query must become the text of that shortcut's category label.
        assertEquals(((TextView) shortcuts.getChildAt(1).findViewById(R.id.poi_category_tv)).getText().toString(),
                findSearchView(root).getQuery().toString());
        waitForText(root, "Restaurant Zur Linde");
    }

    /** The search service is down and no map is downloaded: the failed search ends its loading with no results. */
    @Test
    public void failedSearchStopsLoading() throws Exception {
        // The server is turned off before the screen is built, so every online search fails.
        SearchStandIn.setAvailable(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiSearchActivity.class);
        intent.putExtra(PoiSearchActivity.EXTRA_MAP_ID, 4);
        intent.putExtra(PoiSearchActivity.EXTRA_VISIBLE_MAP_AABB, new VisibleMapAreaBBox(52.49, 13.35, 52.54, 13.43, 52.517, 13.39));
        final View root = Robolectric.buildActivity(PoiSearchActivity.class, intent).setup().get().getWindow().getDecorView();

        findSearchView(root).setQuery("Pizza", false);
        CommonTestSupport.waitWithClock("the online search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least one request must reach the server before the progress check. Otherwise
                // an idle screen, one that has not searched yet, would pass.
                return !SearchStandIn.requests().isEmpty();
            }
        });
        CommonTestSupport.waitWithClock("the loading to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !showsProgress(root);
            }
        });
    }

    /**
     * True if a visible ProgressBar lies under v through only visible ancestors. Any INVISIBLE or
     * GONE view stops the search of its whole subtree.
     */
    private static boolean showsProgress(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof ProgressBar) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (showsProgress(((android.view.ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks up from v to the nearest ListView ancestor. If there is none, the walk reaches the
     * root, whose parent is not a View, and the cast fails.
     */
    private static ListView parentList(View v) {
        while (!(v instanceof ListView)) {
            v = (View) v.getParent();
        }
        return (ListView) v;
    }

    /**
     * Depth-first: returns the first SearchView found, or null if the tree has none.
     */
    private static SearchView findSearchView(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SearchView found = findSearchView(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitForText(final View root, final String text) throws Exception {
        // The text doubles as the label of the wait.
        CommonTestSupport.waitWithClock(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UiTestSupport.findTexts(root, text).isEmpty();
            }
        });
    }
}
