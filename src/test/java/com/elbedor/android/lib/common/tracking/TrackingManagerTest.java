/*
 * Checks that TrackingManager writes tagged events into the hub's events provider and also
 * forwards them to Localytics unless the target is HUB_ONLY. It also checks that nothing more is
 * stored once user tracking is off, and that formatDoubleWithPattern ignores the default locale.
 * storedEvents reads the provider back into a map keyed by event name for the assertions.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.database.EventsContract.Events;
import com.localytics.android.Localytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
    }

    /** event name -> its attributes, as the events provider returns them */
    static Map<String, Map<String, String>> storedEvents(ContentResolver cr) {
        // A LinkedHashMap keeps the events in the cursor's order.
        Map<String, Map<String, String>> events = new LinkedHashMap<>();
        Cursor c = cr.query(Events.buildAttributesUri(), Events.ProjectionWithAttributes.projection, null, null, null);
        try {
            while (c.moveToNext()) {
                String name = c.getString(Events.ProjectionWithAttributes.EVENT_NAME);
                // Rows with the same event name merge into one attribute map. This means two
                // taggings of the same name cannot be told apart here.
                if (!events.containsKey(name)) {
                    events.put(name, new HashMap<String, String>());
                }
                // Column 9 holds the attribute name and column 10 its value. A row with no
                // attribute still records the event, but with an empty map.
                if (!c.isNull(9)) {
                    events.get(name).put(c.getString(9), c.getString(10));
                }
            }
        } finally {
            c.close();
        }
        return events;
    }

    @Test
    public void taggedEventsBecomeHubEventRowsAndGoToLocalyticsUnlessHubOnly() {
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        TrackingManager tm = TrackingManager.getInstance();
        tm.localyticsInitialized(app);
        Localytics.integrate(app);
        // Localytics may already hold events tagged earlier, so later counts are measured from
        // this baseline.
        int localyticsBefore = Localytics.getTaggedEvents().size();

        // Attributes are given as name and value pairs. The number 42 is stored as the text "42",
        // and the pair whose value is null is not stored at all.
        tm.tagEvent("Map_download_attempt", "success_status", "failure", "map_id", 42, "reason", null);
        // HUB_ONLY events are written to the provider but never passed to Localytics.
        tm.tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Fsq_pilgrim_initialized");

        Map<String, Map<String, String>> stored = storedEvents(app.getContentResolver());
        Map<String, String> attrs = stored.get("Map_download_attempt");
        assertEquals("failure", attrs.get("success_status"));
        assertEquals("42", attrs.get("map_id"));
        assertFalse(attrs.containsKey("reason"));
        assertTrue(stored.containsKey("Fsq_pilgrim_initialized"));

        // only the first went to Localytics
        assertEquals(localyticsBefore + 1, Localytics.getTaggedEvents().size());
        // The entry at the baseline index is the first one tagged after the count was taken.
        assertEquals("Map_download_attempt", Localytics.getTaggedEvents().get(localyticsBefore).name);

        // the user turns tracking off: nothing more is stored
        PreferenceHelper.getInstance(app).setUserTracking(false);
        tm.tagEvent("rate_button_clicked");
        assertFalse(storedEvents(app.getContentResolver()).containsKey("rate_button_clicked"));
    }

    @Test
    public void formatsDoublesWithADotWhateverTheLocale() {
        java.util.Locale saved = java.util.Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so a locale-dependent format
        // would give "1,5".
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            // The pattern "0.#" keeps at most one decimal: 1.54 becomes 1.5, and 2.0 drops its
            // zero fraction to give "2".
            assertEquals("1.5", TrackingManager.formatDoubleWithPattern(1.54, "0.#"));
            assertEquals("2", TrackingManager.formatDoubleWithPattern(2.0, "0.#"));
        } finally {
            java.util.Locale.setDefault(saved);
        }
    }
}
