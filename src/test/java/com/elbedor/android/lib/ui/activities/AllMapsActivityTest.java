/*
 * Tests AllMapsActivity in three ways of opening it: browsing the catalogue, searching by name,
 * and picking a search suggestion. The browse test clicks the first catalogue row and checks that
 * the next level is started for a result. It then drives a search activity until "Vienna" shows in
 * a list, clicks that row and checks the result intent. Finally it feeds that result into the
 * browse activity to check that a level passes the choice up and finishes. Views are found by
 * walking the decor view, and waiting is done through CommonTestSupport.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllMapsActivityTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
    }

    /** Browse: a continent opens its countries; search: a found map is chosen, and the choice goes back down the levels. */
    @Test
    public void browsesSearchesAndHandsTheChosenMapBack() throws Exception {
        Intent browseIntent = new Intent(RuntimeEnvironment.getApplication(), AllMapsActivity.class);
        browseIntent.putExtra("download_map.discover_channel", "country_list");
        AllMapsActivity browse = Robolectric.buildActivity(AllMapsActivity.class, browseIntent).setup().get();
        ListView continents = waitForRows(browse.getWindow().getDecorView());
        // Clicks row 0 with its adapter id; the asserts below expect it to open a country list.
        continents.performItemClick(continents.getChildAt(0), 0, continents.getAdapter().getItemId(0));
        ShadowActivity.IntentForResult countries = shadowOf(browse).getNextStartedActivityForResult();
        // The test pins request code 111 for the next level; the same started intent is handed
        // back later through receiveResult.
        assertEquals(111, countries.requestCode);
        assertEquals("LISTCOUNTRIES", countries.intent.getStringExtra("mode"));

        Intent searchIntent = new Intent(RuntimeEnvironment.getApplication(), AllMapsActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.ACTION_KEY, Intent.ACTION_SEARCH);
        // The search starts with an empty query; the real query is typed into the SearchView
        // below.
        searchIntent.putExtra(SearchManager.QUERY, "");
        searchIntent.putExtra("download_map.discover_channel", "search_map_name");
        AllMapsActivity search = Robolectric.buildActivity(AllMapsActivity.class, searchIntent).setup().get();
        // the device has room for the download: 1 GB free
        ShadowStatFs.registerStats(search.getExternalFilesDir(null), 262144, 262144, 262144);
        View root = search.getWindow().getDecorView();
        findSearchView(root).setQuery("Vienna", false);
        final View searchRoot = root;
        // A one-element array lets the anonymous Callable hand the found view back out.
        final TextView[] hit = new TextView[1];
        CommonTestSupport.waitWithClock("Vienna found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The text can also match views outside the results; only a TextView inside a
                // ListView counts as a result row.
                for (TextView tv : UiTestSupport.findTexts(searchRoot, "Vienna")) {
                    if (parentList(tv) != null) {
                        hit[0] = tv;
                        return true;
                    }
                }
                return false;
            }
        });
        ListView maps = parentList(hit[0]);
        // getPositionForView gives the adapter position, while getChildAt counts only laid-out
        // children, so the first visible position is subtracted: position 5 with 3 first visible
        // is child 2.
        int position = maps.getPositionForView(hit[0]);
        maps.performItemClick(maps.getChildAt(position - maps.getFirstVisiblePosition()), position, maps.getAdapter().getItemId(position));
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent chosen = shadowOf(search).getResultIntent();
        assertEquals(1, chosen.getIntExtra("map_id", 0));
        assertEquals("search_map_name", chosen.getStringExtra("download_map.discover_channel"));

        // a deeper level's choice closes this level with the same answer
        shadowOf(browse).receiveResult(countries.intent, Activity.RESULT_OK, chosen);
        assertTrue(browse.isFinishing());
        assertEquals(1, shadowOf(browse).getResultIntent().getIntExtra("map_id", 0));
    }

    /** A map picked from the search suggestions is chosen at once, before any row is shown. */
    @Test
    public void suggestedMapIsChosenAtOnce() throws Exception {
        // The same 262144 free blocks as in the search test, registered before the activity is
        // built because the choice is made during setup().
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 262144, 262144);
        Intent suggestion = new Intent(RuntimeEnvironment.getApplication(), AllMapsActivity.class);
        suggestion.setAction("com.elbedor.availablemapssuggestionclick");
        suggestion.putExtra("contentUri", AvailableMapsContract.AvailableMaps.buildUri(1));
        // The suggestion is handled inside setup(), so the activity is already finishing when it
        // returns.
        AllMapsActivity activity = Robolectric.buildActivity(AllMapsActivity.class, suggestion).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("map_id", 0));
    }

    /**
     * Polls until android.R.id.list exists and has at least one laid-out row, then returns that
     * list.
     */
    private static ListView waitForRows(final View root) throws Exception {
        final ListView[] list = new ListView[1];
        CommonTestSupport.waitWithClock("catalogue rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0] = (ListView) root.findViewById(android.R.id.list);
                return list[0] != null && list[0].getChildCount() > 0;
            }
        });
        return list[0];
    }

    /** The list the view is a row of, or null. */
    private static ListView parentList(View v) {
        // Climbs the parents up to the first ListView; returns null at the top when the view isn't
        // inside a list.
        while (v != null && !(v instanceof ListView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return (ListView) v;
    }

    /**
     * Depth-first search of the tree that returns the first SearchView found, or null.
     */
    private static SearchView findSearchView(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
