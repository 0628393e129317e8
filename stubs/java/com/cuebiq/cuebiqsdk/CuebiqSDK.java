package com.cuebiq.cuebiqsdk;

import android.content.Context;

/**
 * Stand-in for the Cuebiq location-data SDK (com.cuebiq.cuebiqsdk.CuebiqSDK).
 * The location-marketing service is not rebuilt: this records the app key it is started with and
 * whether logging was enabled, so a test or the start can read it back; nothing is collected or sent.
 */
public class CuebiqSDK {

    private static String appKey;
    private static boolean loggingEnabled;

    private CuebiqSDK() {
    }

    public static synchronized void initialize(Context context, String key) {
        appKey = key;
    }

    public static synchronized void enableLogging() {
        loggingEnabled = true;
    }

    public static synchronized String getInitializedAppKey() {
        return appKey;
    }

    public static synchronized boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
