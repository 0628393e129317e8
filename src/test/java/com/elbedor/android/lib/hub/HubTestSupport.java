package com.elbedor.android.lib.hub;

import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.host.StandInServer;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: the hub singletons are dropped so
 * they bind to the current one; the hub stand-in is started (and with it the host's sync runner).
 */
public final class HubTestSupport {

    private HubTestSupport() {
    }

    public static HubStandIn startHub() throws Exception {
        clear(ElbedorHub.class, "instance");
        clear(ElbedorImageLoader.class, "instance");
        HubStandIn.register(StandInServer.start());
        return HubStandIn.get();
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
