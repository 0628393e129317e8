/*
 * Keeps an in-memory map from key to HubUserProperty that mirrors the rows under the properties
 * content URI, and lets callers read, upsert and delete entries. A ContentObserver registered in
 * the constructor calls refresh, which reloads every row and sends a local broadcast. Every method
 * that touches the map is synchronized on the single instance, so a reload and a read or write
 * never interleave.
 */
package com.elbedor.android.lib.common.userproperties;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.db.ContentObserverHandlerThread;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.HashMap;
import java.util.Map;

public class UserPropertyManager {

    static private UserPropertyManager instance = null;

    /**
     * The first call builds the instance, which registers the observer and does the first load on
     * the calling thread.
     */
    static public UserPropertyManager getInstance() {

        if (instance == null) {
            instance = new UserPropertyManager();
        }
        return instance;

    }

    public static final String BROADCAST_USER_PROPERTIES_UPDATED = "user_properties_updated";

    private ContentResolver resolver;
    private LocalBroadcastManager localBroadcastManager;
    private Map<String, HubUserProperty> features;

    private UserPropertyManager() {

        CityMaps2GoApplication app = CityMaps2GoApplication.get();

        this.resolver = app.getContentResolver();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(app);

        // With true, changes to URIs below the properties URI are reported too, and onChange then
        // runs on the shared observer handler thread, not the caller's thread.
        this.resolver.registerContentObserver(HubContract.Properties.getContentUri(), true, new ContentObserver(ContentObserverHandlerThread.getInstance().getHandler()) {

            @Override
            public void onChange(boolean selfChange) {

                refresh();

            }

        });

        this.features = new HashMap<>();

        refresh();

    }

    private synchronized void refresh() {

        // The map is rebuilt from scratch, so a row removed from the provider disappears from the
        // cache; if two rows share a key, the later row wins.
        features.clear();

        for (HubUserProperty property : HubUserProperty.query(resolver, null, null, null)) {

            features.put(property.getKey(), property);

        }

        // broadcast
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_USER_PROPERTIES_UPDATED));

    }

    /**
     * An existing cached object is updated in place before persisting, so references callers
     * already hold see the new values. A new key caches the given object itself.
     */
    public synchronized void insertOrUpdate(HubUserProperty property) {

        HubUserProperty existingProperty = features.get(property.getKey());

        if (existingProperty != null) {

            existingProperty.updateFrom(property);

        }
        else {

            existingProperty = property;
            features.put(existingProperty.getKey(), existingProperty);

        }

        existingProperty.persist(resolver);

    }

    public synchronized void delete(String key) {

        // Only keys present in the cache are deleted from the provider; an unknown key does
        // nothing.
        HubUserProperty f = features.remove(key);

        if (f != null) {
            f.delete(resolver);
        }

    }

    public synchronized HubUserProperty get(String key) {

        return features.get(key);

    }

    public synchronized boolean has(String key) {

        return features.containsKey(key);

    }

}
