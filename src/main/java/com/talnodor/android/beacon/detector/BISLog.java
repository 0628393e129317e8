package com.talnodor.android.beacon.detector;

import android.util.Log;

/**
 * BISLog
 *
 * The BISLog class is a simple wrapper for the Android SDK logging
 * mechanism. If logging is enabled, it will wrap the Android Log.d & Log.i classes.
 */
public class BISLog {

    /**
     * Compile-time false, so d and i never write anything.
     */
    private static final boolean LOGGING_ENABLED = false;

    public static void d(String className, String message){
        if (LOGGING_ENABLED) {
            // Debug messages carry a prefix so they can be told apart from info messages.
            Log.d(className, "***DEBUGGING*** " + message);
        }
    }

    public static void i(String className, String message){
        if (LOGGING_ENABLED) {
            Log.i(className, message);
        }
    }
}
