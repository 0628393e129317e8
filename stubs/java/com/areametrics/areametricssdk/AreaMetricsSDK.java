package com.areametrics.areametricssdk;

import android.app.Application;

/**
 * Stand-in for the AreaMetrics beacon/location SDK (com.areametrics.areametricssdk.AreaMetricsSDK).
 * The location-marketing service is not rebuilt: this records the app id and key it is started
 * with, so a test or the start can read them back; nothing is scanned or sent.
 */
public class AreaMetricsSDK {

    public static final AreaMetricsSDK INSTANCE = new AreaMetricsSDK();

    private String appId;
    private String appKey;
    private boolean started;

    private AreaMetricsSDK() {
    }

    public synchronized void startService(Application application, String id, String key) {
        appId = id;
        appKey = key;
        started = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized String getAppKey() {
        return appKey;
    }
}
