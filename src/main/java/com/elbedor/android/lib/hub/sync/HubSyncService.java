/*
 * Android service that hands out the binder of the hub sync adapter. The adapter is static and
 * built at most once per process, in onCreate, so every bind shares one instance.
 */
package com.elbedor.android.lib.hub.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the sync adapter of the hub data (authority <appId>.hub).
 */
public class HubSyncService extends Service {
    private static final Object LOCK = new Object();
    private static HubSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and null check keep a second onCreate from building another adapter; the
        // application context stops the adapter from holding this service.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new HubSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first, which sets syncAdapter.
        return syncAdapter.getSyncAdapterBinder();
    }
}
