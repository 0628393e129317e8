/*
 * Static-only entry point: the private constructor blocks instances, and its synchronized static
 * methods set and read the shared fields. configure must run first, because isConfigured needs
 * both the context it saves and the API key it stores. The scan periods are plain settings here,
 * read back as one array.
 */
package com.talnodor.android.beacon.detector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.talnodor.android.beacon.detector.DeviceAtlas.DataCollector;
import com.talnodor.android.beacon.detector.DeviceAtlas.HandleDataCallback;

import org.json.JSONObject;

/**
 * Entry point of the beacon detector: configure() stores the API key and the app's listener and
 * starts detection; sightings then go through BISDetectorManager. The device metadata
 * (DeviceAtlas) is collected once, from the first activity the app shows, and kept in
 * BISPersistentStorage until it is sent.
 */
public class BISDetector {

    private static final String TAG = "BISDetector";

    /** The application context; BISPersistentStorage and BISLocationListener use it. */
    static Context appContext;

    private static BISDetectorListener listener;

    /**
     * Defaults in ms until setBeaconManagerScanPeriods replaces them.
     */
    private static long foregroundScanPeriod = 1100;
    private static long foregroundBetweenScanPeriod = 0;
    private static long backgroundScanPeriod = 10000;
    private static long backgroundBetweenScanPeriod = 300000;

    /**
     * Keeps repeated configure calls from registering a second lifecycle callback.
     */
    private static boolean metadataCollectorRegistered = false;

    private BISDetector() {
    }

    public static synchronized void configure(String apiKey, Context context, BISDetectorListener detectorListener) {
        // The application context is kept so that no activity is held in a static field. The
        // passed context is the fallback when that is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        listener = detectorListener;
        BISPersistentStorage.storeString(BISPersistentStorage.KEY_APIKEY, apiKey);
        BISLog.i(TAG, "configured");

        // Registers only when the saved context is an Application, since only that accepts
        // lifecycle callbacks, and only while no metadata is stored. Otherwise no collection
        // starts from here.
        if (!metadataCollectorRegistered && !BISPersistentStorage.isDeviceMetaDataCollected() && appContext instanceof Application) {
            metadataCollectorRegistered = true;
            ((Application) appContext).registerActivityLifecycleCallbacks(new MetadataCollectionTrigger());
        }
    }

    /**
     * Scan durations and pauses (ms) while the app is in the foreground and in the background.
     */
    public static synchronized void setBeaconManagerScanPeriods(long foregroundScan, long foregroundBetweenScan, long backgroundScan, long backgroundBetweenScan) {
        // No value is checked. Because the getter shares the class lock, a reader gets either all
        // four old values or all four new ones.
        foregroundScanPeriod = foregroundScan;
        foregroundBetweenScanPeriod = foregroundBetweenScan;
        backgroundScanPeriod = backgroundScan;
        backgroundBetweenScanPeriod = backgroundBetweenScan;
    }

    public static synchronized boolean isConfigured() {
        return appContext != null && BISPersistentStorage.getString(BISPersistentStorage.KEY_APIKEY) != null;
    }

    /** {foreground scan, foreground pause, background scan, background pause} in ms. */
    public static synchronized long[] getScanPeriods() {
        // A new array each call, so changing it leaves the stored periods as they are.
        return new long[]{foregroundScanPeriod, foregroundBetweenScanPeriod, backgroundScanPeriod, backgroundBetweenScanPeriod};
    }

    static synchronized BISDetectorListener getListener() {
        return listener;
    }

    /**
     * Collects the device metadata once, when the first activity has its content; the collector
     * needs an activity to attach its GL view to.
     */
    private static class MetadataCollectionTrigger implements Application.ActivityLifecycleCallbacks {
        /**
         * Set on the first resume that starts collection, so later resumes in the same process
         * never start a second collector, even while the first is still running.
         */
        private boolean started = false;

        @Override
        public void onActivityResumed(Activity activity) {
            if (started || BISPersistentStorage.isDeviceMetaDataCollected()) {
                return;
            }
            started = true;
            new DataCollector(activity, new HandleDataCallback() {
                @Override
                public void handleData(JSONObject all) {
                    // The data is stored before the flag is set, so the flag never reports
                    // metadata that was not saved.
                    BISPersistentStorage.storeDeviceMetaData(all.toString());
                    BISPersistentStorage.setDeviceMetaDataCollected(true);
                    BISLog.d(TAG, "device metadata collected");
                }
            });
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
