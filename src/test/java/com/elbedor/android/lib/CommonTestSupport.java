/*
 * Reflection helpers for Robolectric tests of the common library. resetSingletons nulls or empties
 * static state by class and field name, waitFor pumps the main looper until a condition holds or
 * 20 s pass, and the A/B test helpers wipe stored decisions. Tests call resetSingletons in setUp,
 * before anything builds new singletons. clear skips fields missing from the build, but field,
 * when used directly, does not.
 */
package com.elbedor.android.lib;

import android.content.SharedPreferences;
import android.os.Looper;

import com.elbedor.android.lib.common.abtests.ABTest;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives every test a new Application but keeps static fields: the singletons of the
 * common area (and those they hold) are dropped before each test so they bind to the current one.
 */
public final class CommonTestSupport {

    private CommonTestSupport() {
    }

    public static void resetSingletons() throws Exception {
        // receivers of earlier tests' objects would still hear this test's broadcasts: they go deaf
        Object lbm = field("android.support.v4.content.LocalBroadcastManager", "mInstance").get(null);
        if (lbm != null) {
            // Cleared while holding the lock that LocalBroadcastManager itself takes on this
            // receivers map, so no registration or dispatch is caught halfway through.
            synchronized (((Map<?, ?>) field("android.support.v4.content.LocalBroadcastManager", "mReceivers").get(lbm))) {
                ((Map<?, ?>) field("android.support.v4.content.LocalBroadcastManager", "mReceivers").get(lbm)).clear();
                ((Map<?, ?>) field("android.support.v4.content.LocalBroadcastManager", "mActions").get(lbm)).clear();
            }
        }
        // Dropped after the clearing, so getInstance builds a new manager for this test's
        // Application.
        clear("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        clear("com.elbedor.android.lib.common.helpers.PreferenceHelper", "instance", null);
        clear("com.elbedor.android.lib.common.userproperties.UserPropertyManager", "instance", null);
        clear("com.elbedor.android.lib.appfeatures.AppFeatureManager", "instance", null);
        clear("com.elbedor.android.lib.common.tracking.TrackingManager", "instance", null);
        clear("com.elbedor.android.lib.common.tracking.AdjustListener", "instance", null);
        clear("com.elbedor.android.lib.common.location.LocationEngine", "instance", null);
        clear("com.elbedor.android.lib.common.location.LocationEngine", "backgroundInstance", null);
        clear("com.elbedor.android.lib.geofence.GeofenceManager", "instance", null);
        clear("com.elbedor.android.lib.hub.ElbedorHub", "instance", null);
        clear("com.elbedor.android.lib.ui.fragments.DiscoverListFragment", "sFirstMessagesPending", false);
        clear("com.elbedor.android.lib.common.iap.ElbedorIAPHandler", "instance", null);
        clear("com.elbedor.android.lib.common.iap.ElbedorIAPHandler", "hasInstance", false);
        clear("com.elbedor.android.lib.common.iap.ElbedorIAPHandler", "listener", null);
        // These three are emptied in place rather than set. Each must be a non-null Map or
        // Collection, and because field is called directly, a missing class or field fails the
        // reset.
        for (String name : new String[]{"PRODUCT_FOR_SKU", "SKU_FOR_PRODUCT", "ALL_KNOWN_SKUS"}) {
            Object o = field("com.elbedor.android.lib.common.iap.ElbedorIAPHandler", name).get(null);
            if (o instanceof Map) {
                ((Map<?, ?>) o).clear();
            } else {
                ((Collection<?>) o).clear();
            }
        }
        // Flags go back to false, and the listener list to a new empty list rather than null.
        clear("com.elbedor.android.lib.ElbedorAppLaunchInit", "initialized", false);
        clear("com.elbedor.android.lib.ElbedorAppLaunchInit", "initializing", false);
        clear("com.elbedor.android.lib.ElbedorAppLaunchInit", "initResult", false);
        clear("com.elbedor.android.lib.ElbedorAppLaunchInit", "listeners", new ArrayList<>());
        // the products' own property objects remember the row they were stored in last time
        for (ElbedorProduct product : ElbedorProduct.values()) {
            // Each enum constant gets new HubUserProperty objects that carry only the old keys,
            // dropping anything else the old objects held.
            Field properties = ElbedorProduct.class.getDeclaredField("properties");
            properties.setAccessible(true);
            List<HubUserProperty> fresh = new ArrayList<>();
            for (Object p : (Collection<?>) properties.get(product)) {
                fresh.add(new HubUserProperty(((HubUserProperty) p).getKey()));
            }
            product.setProperties(fresh);
        }
    }

    /**
     * Runs the main looper (where broadcasts, Volley answers and store callbacks arrive) until the
     * condition holds; background threads get the time to work.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // With a clock of 0, each round runs only what is already due and moves no time forward.
        waitFor(what, condition, 0);
    }

    /** As waitFor, with the main looper's clock moving (20 ms a round), so frames and animations happen. */
    public static void waitWithClock(String what, Callable<Boolean> condition) throws Exception {
        // For example, 1 s of looper time takes 50 rounds, and so at least 0.5 s of real time from
        // the 10 ms sleeps.
        waitFor(what, condition, 20);
    }

    /**
     * Repeats rounds until the condition is true or 20 s of wall time pass: idle the main looper
     * by clockMillis, check the condition, sleep 10 ms. The condition is checked after the looper
     * runs, so work the looper did is seen in the same round, and any exception from the condition
     * ends the wait.
     */
    private static void waitFor(String what, Callable<Boolean> condition, long clockMillis) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        StringBuilder errors = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log levels rise from VERBOSE to ASSERT, so this keeps the WARN, ERROR and ASSERT
            // entries to explain the timeout.
            if (item.type >= android.util.Log.WARN) {
                errors.append('\n').append(item.tag).append(": ").append(item.msg).append(' ').append(item.throwable);
            }
        }
        fail("timed out waiting for " + what + "; logged warnings and errors:" + errors);
    }

    /** Forgets the decisions of all A/B tests, in memory and in their store. */
    public static SharedPreferences resetABTests() throws Exception {
        for (ABTest test : ABTest.values()) {
            Field decision = ABTest.class.getDeclaredField("decision");
            decision.setAccessible(true);
            decision.set(test, null);
        }
        SharedPreferences prefs = abTestPrefs();
        // commit writes synchronously, so the store is empty on disk and in memory before the
        // caller goes on.
        prefs.edit().clear().commit();
        return prefs;
    }

    /** The store ABTest persists its decisions in. */
    public static SharedPreferences abTestPrefs() throws Exception {
        Field prefs = ABTest.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // The store must already be set on ABTest; if this is null, resetABTests fails at edit().
        return (SharedPreferences) prefs.get(null);
    }

    private static Field field(String className, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void clear(String className, String name, Object value) throws Exception {
        try {
            // A null receiver works only for static fields, and a value of the wrong type throws
            // IllegalArgumentException, which is not caught.
            field(className, name).set(null, value);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // not in this build
        }
    }
}
