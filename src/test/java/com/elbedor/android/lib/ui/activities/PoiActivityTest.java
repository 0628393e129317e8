/*
 * Exercises the place page across several screens. Each screen a test starts is built by hand from
 * the intent the previous screen recorded, and any result is passed back with receiveResult. One
 * test follows a saved place through a note and unsaving it. Another follows an online search hit
 * to its details and booking link. Two use sightPage, which installs map 4 with its English wiki,
 * resets the offline search and category singletons, and opens the page of place 1001. From that
 * page they check its recommendations and the article's table of contents.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.algolia.search.Index;
import com.elbedor.android.host.HostWebView;
import com.elbedor.android.host.MapsStandIn;
import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapsTestSupport;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoiActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test here starts from the shared UI test state. The servers are registered only by
        // the tests that need them.
        UiTestSupport.setUp();
    }

    /** Saves list -> place page: see it, write a note, unsave it; the saves list then drops it. */
    @Test
    public void opensASavedPlaceWritesANoteAndUnsavesIt() throws Exception {
        // Place 501 is persisted with the saved flag set, so the saves list has something to load.
        Place pin = UiTestSupport.hubPlace(501, "Corner cafe", 48.137, 11.575, "elb_cafes");
        pin.setSaved(true);
        pin.persist(RuntimeEnvironment.getApplication().getContentResolver());

        final SavesActivity saves = Robolectric.buildActivity(SavesActivity.class,
                SavesActivity.getShowSavesIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
        CommonTestSupport.waitFor("the saved place", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
                // Polls for more than one child, not just one, under the list view.
                return list != null && list.getChildCount() > 1;
            }
        });
        ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
        // Clicks the first row. The place page is started for a result with request code 222,
        // which the test then reads back.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(saves).getNextStartedActivityForResult();
        assertEquals(222, opened.requestCode);

        // The place page is built from the exact intent the saves list started, so its extras
        // reach the page just as they were sent.
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, opened.intent).setup().get();
        View page = poi.getWindow().getDecorView();
        assertFalse(UiTestSupport.findTexts(page, "Corner cafe").isEmpty());
        // The came-from value set by the saves list is read back through the page.
        assertEquals("saved places", poi.getCameFrom());

        // the note screen, for a result
        UiTestSupport.clickText(page, "Note");
        ShadowActivity.IntentForResult noteRequest = shadowOf(poi).getNextStartedActivityForResult();
        UserNoteActivity note = Robolectric.buildActivity(UserNoteActivity.class, noteRequest.intent).setup().get();
        ((EditText) note.findViewById(R.id.et_user_note)).setText("Best espresso");
        Toolbar toolbar = (Toolbar) note.findViewById(R.id.toolbar);
        // Clicks every toolbar child that has a click listener, which reaches the toolbar's action
        // without knowing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).hasOnClickListeners()) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Saving the note must set RESULT_OK on the note screen before its result intent is
        // forwarded to the page.
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        // Sends the note's result back under the same request intent, so the page shows the note
        // and stores it.
        shadowOf(poi).receiveResult(noteRequest.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertFalse(UiTestSupport.findTexts(page, "Best espresso").isEmpty());
        // Exactly one note is stored across all places.
        assertEquals(1, PlaceFactory.queryGlobalNoteCount(poi.getContentResolver()));

        UiTestSupport.clickText(page, "Saved");
        // Clicking "Saved" a second time unsaves the place, so no saved places remain.
        assertTrue(PlaceFactory.querySaved(poi.getContentResolver()).isEmpty());

        // back on the saves list, the unsaved place is dropped and the empty list closes the screen
        shadowOf(saves).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
        assertTrue(saves.isFinishing());
    }

    /** A place found online: its details list the record's rows and "Check availability" opens its booking page. */
    @Test
    public void onlinePlaceShowsItsDetailsAndBookingLink() throws Exception {
        // Only this test needs the search server, so it is registered here rather than in setUp.
        SearchStandIn.register(StandInServer.start());
        final List<Place> found = new ArrayList<>();
        // A worldwide search for "Adlon" whose results are collected into found. Errors are
        // ignored, so a failed search shows up only as a timeout in the wait below.
        SearchManager.getInstance().search(new ElbedorSearchQuery("Adlon")
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE), new SearchResultListener() {
            @Override
            public void onResult(ElbedorSearchResult result) {
                found.addAll(result.getSearchResults());
            }

            @Override
            public void onError(Exception e) {
            }
        });
        CommonTestSupport.waitFor("the online hotel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiActivity.class);
        // The first hit goes in as the focused place, the same extra sightPage uses.
        intent.putExtra("EXTRA_FOCUS_POI_POI", found.get(0));
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
        UiTestSupport.clickText(poi.getWindow().getDecorView(), "Details");
        PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class,
                shadowOf(poi).getNextStartedActivity()).setup().get();
        View page = details.getWindow().getDecorView();
        // The details page must show the record's address and phone rows.
        assertFalse(UiTestSupport.findTexts(page, "Unter den Linden 77").isEmpty());
        assertFalse(UiTestSupport.findTexts(page, "+49 30 22610").isEmpty());

        UiTestSupport.clickText(page, "Check availability");
        // Clicking "Check availability" must start a view intent with this exact URL, query
        // parameters included.
        assertEquals("http://m.booking.com/hotel/de/adlon-kempinski-berlin.html?aid=YOUR_AFFILIATE_ID&label=Android_Phone",
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    /** The page of a sight of the downloaded Berlin map and its articles, from its offline index (the app has no licence key: the test gives one). */
    private static PoiActivity sightPage() throws Exception {
        // Map 4 must be installed and its English wiki unpacked into the downloaded wiki directory
        // before the singletons are built again.
        MapsTestSupport.installMap(4);
        FileHelper.unzip(MapsStandIn.wikiZip(4, "en"), MapManager.getInstance().getDownloadedWikiDirectory());
        // the offline search and category singletons of earlier tests are dropped
        for (Class<?> c : new Class<?>[]{OfflineAlgoliaManager.class, OfflineCategorySingleton.class}) {
            // Needs a static field named exactly "instance" on each class. Otherwise
            // getDeclaredField throws NoSuchFieldException and the test fails here.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Builds the new search singleton, now that map 4 and its wiki are in place, before the
        // library is initialised.
        OfflineAlgoliaManager.getInstance();
        Index.initLibrary("test-licence");
        // Place 1001 of map 4 is read from the offline index and becomes the page's focused place.
        Place gate = OfflinePlaceHelper.getPlace(RuntimeEnvironment.getApplication(), 4, 1001L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiActivity.class).putExtra("EXTRA_FOCUS_POI_POI", gate);
        return Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
    }

    /** A sight's page lists its recommendations from its map's database; they open the ratings screen, by author. */
    @Test
    public void placePageOfADownloadedMapListsItsRecommendations() throws Exception {
        PoiActivity poi = sightPage();
        TextView recommendation = (TextView) poi.findViewById(R.id.view_poi_recommendation_tv_text);
        // The recommendation text view must mention "Brandenburg Gate", and that text is then used
        // to find and click the view.
        assertTrue(recommendation.getText().toString().contains("Brandenburg Gate"));

        UiTestSupport.clickText(poi.getWindow().getDecorView(), recommendation.getText());
        Intent opened = shadowOf(poi).getNextStartedActivity();
        ViewRatingsActivity ratings = Robolectric.buildActivity(ViewRatingsActivity.class, opened).setup().get();
        LinearLayout rows = (LinearLayout) ratings.findViewById(R.id.viewratings_fragment_users);
        // One row per recommendation passed in the intent's "recommendations" list, and one row
        // shows the clicked text.
        assertEquals(opened.getParcelableArrayListExtra("recommendations").size(), rows.getChildCount());
        assertFalse(UiTestSupport.findTexts(rows, recommendation.getText()).isEmpty());
    }

    /** The sight's article: its contents list the sections, choosing one shows it. */
    @Test
    public void articleContentsListItsSectionsAndJumpToOne() throws Exception {
        PoiActivity poi = sightPage();
        UiTestSupport.clickText(poi.getWindow().getDecorView(), "Wiki");
        ViewWikiActivity wiki = Robolectric.buildActivity(ViewWikiActivity.class, shadowOf(poi).getNextStartedActivity()).setup().get();
        WebView page = (WebView) wiki.findViewById(R.id.fragment_viewwiki_web);
        // HostWebView.load is called on the web view before the contents menu is used, and again
        // after the chosen section comes back.
        HostWebView.load(page);

        shadowOf(wiki).clickMenuItem(R.id.menu_frag_toc);
        ShadowActivity.IntentForResult contents = shadowOf(wiki).getNextStartedActivityForResult();
        // The contents screen must be started for a result with ViewWikiActivity.INTENT_SHOWTOC.
        assertEquals(ViewWikiActivity.INTENT_SHOWTOC, contents.requestCode);
        ViewTocActivity toc = Robolectric.buildActivity(ViewTocActivity.class, contents.intent).setup().get();
        ListView sections = (ListView) toc.findViewById(R.id.listsettings_list);
        // The article has four sections in the contents list.
        assertEquals(4, sections.getCount());
        View interior = UiTestSupport.findTexts(sections, "Interior").get(0);
        // The adapter position of the "Interior" row comes from getPositionForView, so the click
        // hits the right item wherever it sits.
        sections.performItemClick(interior, sections.getPositionForView(interior), 0);
        // Whatever the contents screen set, code and intent, is passed back to the article
        // unchanged.
        shadowOf(wiki).receiveResult(contents.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        HostWebView.load(page);
        // After the section is chosen, the page URL points at the article with the #Interior
        // anchor.
        assertTrue(page.getUrl().endsWith("/Brandenburg_Gate.html#Interior"));
    }
}
