package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.maps.MapsTestSupport;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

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
        UiTestSupport.setUp();
    }

    /** Saves list -> place page: see it, write a note, unsave it; the saves list then drops it. */
    @Test
    public void opensASavedPlaceWritesANoteAndUnsavesIt() throws Exception {
        Place pin = UiTestSupport.hubPlace(501, "Corner cafe", 48.137, 11.575, "elb_cafes");
        pin.setSaved(true);
        pin.persist(RuntimeEnvironment.getApplication().getContentResolver());

        final SavesActivity saves = Robolectric.buildActivity(SavesActivity.class,
                SavesActivity.getShowSavesIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
        CommonTestSupport.waitFor("the saved place", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
                return list != null && list.getChildCount() > 1;
            }
        });
        ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(saves).getNextStartedActivityForResult();
        assertEquals(222, opened.requestCode);

        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, opened.intent).setup().get();
        View page = poi.getWindow().getDecorView();
        assertFalse(UiTestSupport.findTexts(page, "Corner cafe").isEmpty());
        assertEquals("saved places", poi.getCameFrom());

        // the note screen, for a result
        UiTestSupport.clickText(page, "Note");
        ShadowActivity.IntentForResult noteRequest = shadowOf(poi).getNextStartedActivityForResult();
        UserNoteActivity note = Robolectric.buildActivity(UserNoteActivity.class, noteRequest.intent).setup().get();
        ((EditText) note.findViewById(R.id.et_user_note)).setText("Best espresso");
        Toolbar toolbar = (Toolbar) note.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).hasOnClickListeners()) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        shadowOf(poi).receiveResult(noteRequest.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertFalse(UiTestSupport.findTexts(page, "Best espresso").isEmpty());
        assertEquals(1, PlaceFactory.queryGlobalNoteCount(poi.getContentResolver()));

        UiTestSupport.clickText(page, "Saved");
        assertTrue(PlaceFactory.querySaved(poi.getContentResolver()).isEmpty());

        // back on the saves list, the unsaved place is dropped and the empty list closes the screen
        shadowOf(saves).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
        assertTrue(saves.isFinishing());
    }

    /** A place found online: its details list the record's rows and "Check availability" opens its booking page. */
    @Test
    public void onlinePlaceShowsItsDetailsAndBookingLink() throws Exception {
        SearchStandIn.register(StandInServer.start());
        final List<Place> found = new ArrayList<>();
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
        intent.putExtra("EXTRA_FOCUS_POI_POI", found.get(0));
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
        UiTestSupport.clickText(poi.getWindow().getDecorView(), "Details");
        PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class,
                shadowOf(poi).getNextStartedActivity()).setup().get();
        View page = details.getWindow().getDecorView();
        assertFalse(UiTestSupport.findTexts(page, "Unter den Linden 77").isEmpty());
        assertFalse(UiTestSupport.findTexts(page, "+49 30 22610").isEmpty());

        UiTestSupport.clickText(page, "Check availability");
        assertEquals("http://m.booking.com/hotel/de/adlon-kempinski-berlin.html?aid=YOUR_AFFILIATE_ID&label=Android_Phone",
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    /** A place page's recommendations (from its map's database) open the ratings screen, grouped by author. */
    @Test
    public void recommendationsOpenTheRatingsScreenGroupedByAuthor() throws Exception {
        DownloadedMap berlin = MapsTestSupport.installMap(4);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(berlin.getUlmdbFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE IF NOT EXISTS recommendation (r_id INTEGER, author_id INTEGER, date INTEGER, message TEXT,"
                + " rating REAL, r_uniqueid INTEGER, languageDetected TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS user (user_hub_id INTEGER, u_name TEXT, standardPicture INTEGER)");
        db.execSQL("INSERT INTO user (user_hub_id, u_name, standardPicture) VALUES (?, ?, ?), (?, ?, ?)",
                new Object[]{71, "Ann", 1, 72, "Bob", 2});
        String insert = "INSERT INTO recommendation (r_id, author_id, date, message, rating, r_uniqueid, languageDetected)"
                + " VALUES (?, ?, 0, ?, ?, 502, 'en')";
        db.execSQL(insert, new Object[]{1, 71, "Great coffee", 1});
        db.execSQL(insert, new Object[]{2, 72, "Nice terrace", 2});
        db.execSQL(insert, new Object[]{3, 71, "Try the cake", 3});
        db.close();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        UiTestSupport.hubPlace(502, "Corner cafe", 52.52, 13.405, "elb_cafes").persist(cr);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FrameworkHelper.startViewPoiActivity(caller, PlaceFactory.queryByUniqueId(cr, 502, 4), "map");
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        UiTestSupport.clickText(poi.getWindow().getDecorView(), "Nice terrace");
        Intent opened = shadowOf(poi).getNextStartedActivity();
        ViewRatingsActivity ratings = Robolectric.buildActivity(ViewRatingsActivity.class, opened).setup().get();
        LinearLayout rows = (LinearLayout) ratings.findViewById(R.id.viewratings_fragment_users);
        assertEquals(3, rows.getChildCount());
        int coffee = -1;
        int cake = -1;
        for (int i = 0; i < rows.getChildCount(); i++) {
            coffee = UiTestSupport.findTexts(rows.getChildAt(i), "Great coffee").isEmpty() ? coffee : i;
            cake = UiTestSupport.findTexts(rows.getChildAt(i), "Try the cake").isEmpty() ? cake : i;
        }
        // Ann's two rows side by side, in their order
        assertEquals(coffee + 1, cake);
    }
}
