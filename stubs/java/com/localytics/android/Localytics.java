package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (com.localytics.android.Localytics).
 * The analytics service is not rebuilt: this records what the app hands it (integration, customer
 * id, push sender, tagged events and screens) so a test or the start can read it back, tells the
 * registered AnalyticsListener about a session and each tagged event, and sends nothing anywhere.
 */
public class Localytics {

    /** One tagged event as handed to the SDK. */
    public static class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;
        public final long customerValueIncrease;

        TaggedEvent(String name, Map<String, String> attributes, long customerValueIncrease) {
            this.name = name;
            this.attributes = attributes == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, String>(attributes));
            this.customerValueIncrease = customerValueIncrease;
        }
    }

    private static Context integratedContext;
    private static boolean loggingEnabled;
    private static AnalyticsListener analyticsListener;
    private static String pushSenderId;
    private static String customerId;
    private static final List<TaggedEvent> events = new ArrayList<TaggedEvent>();
    private static final List<String> screens = new ArrayList<String>();

    private Localytics() {
    }

    public static void integrate(Context context) {
        AnalyticsListener listener;
        synchronized (Localytics.class) {
            integratedContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            listener = analyticsListener;
        }
        if (listener != null) {
            listener.localyticsSessionWillOpen(true, false, false);
            listener.localyticsSessionDidOpen(true, false, false);
        }
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
    }

    public static synchronized void registerPush(String senderId) {
        pushSenderId = senderId;
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        tagEvent(eventName, attributes, 0L);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        AnalyticsListener listener;
        TaggedEvent event = new TaggedEvent(eventName, attributes, customerValueIncrease);
        synchronized (Localytics.class) {
            if (integratedContext == null) {
                // The SDK drops what it is handed before integrate().
                return;
            }
            events.add(event);
            listener = analyticsListener;
        }
        if (listener != null) {
            listener.localyticsDidTagEvent(event.name, event.attributes, event.customerValueIncrease);
        }
    }

    public static synchronized void tagScreen(String screenName) {
        if (integratedContext != null) {
            screens.add(screenName);
        }
    }

    // ---- read-back for tests and the start ----

    public static synchronized boolean isIntegrated() {
        return integratedContext != null;
    }

    public static synchronized boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static synchronized String getPushSenderId() {
        return pushSenderId;
    }

    public static synchronized String getCustomerId() {
        return customerId;
    }

    public static synchronized List<TaggedEvent> getTaggedEvents() {
        return new ArrayList<TaggedEvent>(events);
    }

    public static synchronized List<String> getTaggedScreens() {
        return new ArrayList<String>(screens);
    }
}
