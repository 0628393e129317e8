package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics).
 * The crash-reporting service is not rebuilt: this records what the app hands it (keys, user id,
 * log lines, logged exceptions) so a test can read it back, and sends nothing anywhere.
 */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    private static final Map<String, Object> keys = new LinkedHashMap<String, Object>();
    private static final List<String> logs = new ArrayList<String>();
    private static final List<Throwable> exceptions = new ArrayList<Throwable>();
    private static String userIdentifier;

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void log(String msg) {
        logs.add(msg);
    }

    public static synchronized void log(int priority, String tag, String msg) {
        logs.add(priority + "/" + tag + ": " + msg);
    }

    public static synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** The debug "crash now" button: throws like the SDK's test crash. */
    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    // ---- read-back for tests and the start ----

    public static synchronized Map<String, Object> getKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(keys));
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<String>(logs);
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<Throwable>(exceptions);
    }
}
