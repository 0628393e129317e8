/*
 * Every public tagEvent form funnels into the private tagEventWithTarget. That method drops the
 * event when there is no application context, no event name, or tracking is turned off. Otherwise
 * it turns the attributes into strings, stores a HubEvent, and forwards the event to Localytics
 * when the target and initialization allow. Screens go only to Localytics, never to the event
 * store. The singleton also acts as a Localytics AnalyticsListener whose callbacks only log.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Single entry point for tracking. Every event is stored as a HubEvent in the events provider,
 * from where EventSyncAdapter uploads it to the hub; unless the target is HUB_ONLY it is also
 * handed to Localytics once Localytics is initialized. Nothing is tracked when the user has
 * turned tracking off.
 */
public class TrackingManager implements AnalyticsListener {

    private static final String TAG = "TrackingManager";

    public enum TrackingTarget {
        /** the hub's event store and Localytics */
        ALL,
        /** only the hub's event store */
        HUB_ONLY
    }

    private static TrackingManager instance;

    /**
     * Volatile because it is set by whoever finishes the Localytics setup and read by every thread
     * that tags. Events tagged before it turns true are stored for the hub only and are never sent
     * to Localytics later.
     */
    private volatile boolean localyticsInitialized = false;

    /**
     * Lazily creates the only instance; synchronized so two first calls cannot create two.
     */
    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    private TrackingManager() {
    }

    /**
     * Formats with '.' as decimal separator whatever the user's locale, so tracked values compare.
     */
    public static String formatDoubleWithPattern(double value, String pattern) {
        // For example 1234.5 with pattern "0.00" gives "1234.50" even where the locale would write
        // "1234,50".
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * The context is not used; the call only opens the gate for Localytics.
     */
    public void localyticsInitialized(Context app) {
        localyticsInitialized = true;
        Logger.d(TAG, "Localytics initialized");
    }

    /**
     * Goes through the varargs form with an empty array, so the event has no attributes.
     */
    public void tagEvent(String eventName) {
        tagEventWithTarget(TrackingTarget.ALL, eventName);
    }

    /**
     * @param keyValuePairs attribute name, value, name, value... ; a null value is left out.
     */
    public void tagEvent(String eventName, Object... keyValuePairs) {
        tagEventWithTarget(TrackingTarget.ALL, eventName, keyValuePairs);
    }

    /**
     * A Map argument selects this overload rather than the varargs one.
     */
    public void tagEvent(String eventName, Map<String, ?> attributes) {
        tagEventWithTarget(TrackingTarget.ALL, eventName, attributes, 0L);
    }

    /**
     * Tags an event that raises the customer's lifetime value by customerValueIncrease (cents).
     */
    public void tagEvent(String eventName, Map<String, ?> attributes, long customerValueIncrease) {
        tagEventWithTarget(TrackingTarget.ALL, eventName, attributes, customerValueIncrease);
    }

    /**
     * Pairs are read in order into a LinkedHashMap, keeping argument order. Keys go through
     * String.valueOf, so a null key becomes "null". For example ("a", 1, "b") logs a warning and
     * keeps only a=1.
     */
    public void tagEventWithTarget(TrackingTarget target, String eventName, Object... keyValuePairs) {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        if (keyValuePairs != null) {
            if (keyValuePairs.length % 2 != 0) {
                Logger.w(TAG, "odd number of key/value arguments for event " + eventName + ", last one ignored");
            }
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                attributes.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
            }
        }
        tagEventWithTarget(target, eventName, attributes, 0L);
    }

    /**
     * Entries with a null key or value are left out, and the other values become their toString
     * text. customerValueIncrease reaches only Localytics, because the HubEvent has no field for
     * it.
     */
    private void tagEventWithTarget(TrackingTarget target, String eventName, Map<String, ?> attributes, long customerValueIncrease) {
        final Context ctx = CityMaps2GoApplication.get();
        if (ctx == null || eventName == null) {
            return;
        }
        if (!PreferenceHelper.getInstance(ctx).isUserTrackingEnabled()) {
            return;
        }

        final Map<String, String> stringAttributes = new LinkedHashMap<>();
        if (attributes != null) {
            for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
                if (attribute.getKey() != null && attribute.getValue() != null) {
                    stringAttributes.put(attribute.getKey(), attribute.getValue().toString());
                }
            }
        }

        Logger.v(TAG, "tagEvent " + eventName + " " + stringAttributes);

        // A failure to store the event is only logged, so the event still reaches Localytics.
        try {
            new HubEvent(eventName, stringAttributes).persist(ctx.getContentResolver());
        } catch (RuntimeException e) {
            Logger.e(TAG, "could not store event " + eventName, e);
        }

        if (target != TrackingTarget.HUB_ONLY && localyticsInitialized) {
            Localytics.tagEvent(eventName, stringAttributes, customerValueIncrease);
        }
    }

    /**
     * Subject to the same context and opt-out checks as events. A screen tagged before Localytics
     * is initialized is simply dropped.
     */
    public void tagScreen(String screenName) {
        final Context ctx = CityMaps2GoApplication.get();
        if (ctx == null || screenName == null || !PreferenceHelper.getInstance(ctx).isUserTrackingEnabled()) {
            return;
        }
        if (localyticsInitialized) {
            Localytics.tagScreen(screenName);
        }
    }

    // ---- AnalyticsListener ----

    @Override
    public void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
    }

    /**
     * These callbacks only log; the two "will" callbacks do nothing.
     */
    @Override
    public void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
        Logger.v(TAG, "Localytics session opened (first: " + isFirst + ", upgrade: " + isUpgrade + ", resume: " + isResume + ")");
    }

    @Override
    public void localyticsSessionWillClose() {
    }

    @Override
    public void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        Logger.v(TAG, "Localytics tagged " + eventName);
    }
}
