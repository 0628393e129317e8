package com.elbedor.android.lib.hub;

import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.hub.sync.EventSyncService;
import com.elbedor.android.lib.hub.sync.HubSyncService;
import com.elbedor.android.host.StandInServer;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: the hub singletons, the sync services'
 * adapters (one per process, as on the device) and the singletons those use (PreferenceHelper would keep an
 * earlier test's prefs, e.g. the timezone already sent) are dropped so they bind to the current one; the hub
 * stand-in is started (and with it the host's sync runner).
 */
public final class HubTestSupport {

    private HubTestSupport() {
    }

    public static HubStandIn startHub() throws Exception {
        CommonTestSupport.resetSingletons();
        clear(ElbedorImageLoader.class, "instance");
        clear(HubSyncService.class, "syncAdapter");
        clear(EventSyncService.class, "syncAdapter");
        HubStandIn.register(StandInServer.start());
        return HubStandIn.get();
    }

    /**
     * Nulls a static field by reflection so that the next getter builds a new object; a renamed
     * field makes getDeclaredField throw NoSuchFieldException, which fails the setup.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
