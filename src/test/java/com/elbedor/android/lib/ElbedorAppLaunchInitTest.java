/*
 * Runs the app's launch init three ways: in the main process, with the beacon detector waiting for
 * the location permission, and as a background sync process. setUp drops the singletons of the
 * common and maps areas and then starts the hub, so everything binds to this test's Application.
 * runInit starts the init, pumps the main looper until its future is done, waits for the requested
 * sync and returns the init's boolean result.
 */
package com.elbedor.android.lib;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.host.HostSync;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.geofence.BackgroundTrackingGeofence;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.hub.HubTestSupport;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapsTestSupport;
import com.localytics.android.Localytics;
import com.talnodor.android.beacon.detector.BISDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch init with the Application Robolectric creates from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ElbedorAppLaunchInitTest {

    private CityMaps2GoApplication app;

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        MapsTestSupport.resetSingletons();
        HubTestSupport.startHub();
        app = CityMaps2GoApplication.get();
    }

    private boolean runInit() throws Exception {
        // init reports through this future, and get is read only after waitFor has seen isDone.
        final ElbedorAppLaunchInit.AppLaunchInitFuture done = new ElbedorAppLaunchInit.AppLaunchInitFuture();
        ElbedorAppLaunchInit.init(done);
        CommonTestSupport.waitFor("the launch init", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.isDone();
            }
        });
        // let the sync the launch asks for finish within this test
        HostSync.awaitIdle(60000);
        return done.get();
    }

    @Test
    public void launchInitCompletesInTheMainProcess() throws Exception {
        assertTrue(ElbedorRuntimeHelper.isMainProcess());
        // A/B decisions are wiped first, so the stored key checked below can only come from this
        // init.
        CommonTestSupport.resetABTests();

        assertTrue(runInit());

        // The counter shows exactly one start: this one.
        assertEquals(1, Crashlytics.getKeys().get("NUM_APP_STARTS"));
        assertTrue(Localytics.isIntegrated());
        assertTrue(CommonTestSupport.abTestPrefs().contains("ProInAppPriceNov16"));
        // the wiki articles' style sheet is in the wiki folder
        assertTrue(new File(MapManager.getInstance().getDownloadedWikiDirectory(), "article.css").isFile());
        // a later call answers at once
        assertTrue(ElbedorAppLaunchInit.init(null));
    }

    @Test
    public void beaconSdkWaitsForTheLocationPermission() throws Exception {
        Field appContext = BISDetector.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // A null app context leaves the detector unconfigured, as at a fresh start, and any
        // sighting reported meanwhile is dropped.
        appContext.set(null, null);

        assertTrue(runInit());
        // Without the location permission the init still succeeds but leaves the detector
        // unconfigured.
        assertFalse(BISDetector.isConfigured());

        // the screen that asked for the permission tells the app it was granted
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The detector becomes configured only after this broadcast is handled on the main looper,
        // which waitFor runs.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcast_permission_granted").putExtra("extra_request_code", 101));
        CommonTestSupport.waitFor("the beacon SDK", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 2 of the scan periods must be 1000 ms, the value the detector is set up
                // with after the grant.
                return BISDetector.isConfigured() && BISDetector.getScanPeriods()[2] == 1000L;
            }
        });
    }

    @Test
    public void backgroundStartInstallsTheGeofences() throws Exception {
        // the system starts the app for a sync, in its own process
        ActivityManager.RunningAppProcessInfo sync = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":sync", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(sync));
        ElbedorRuntimeHelper.init(app);
        assertFalse(ElbedorRuntimeHelper.isMainProcess());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        slm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        // A last-known fix on the enabled passive provider, stamped with the current time.
        Location last = new Location(LocationManager.PASSIVE_PROVIDER);
        last.setLatitude(48.2082);
        last.setLongitude(16.3738);
        last.setTime(System.currentTimeMillis());
        slm.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, last);

        assertTrue(runInit());

        // Even outside the main process, the init installs the tracking geofence, centred on that
        // fix within 1e-4 degrees, with a radius of 500 m.
        assertTrue(GeofenceManager.getInstance(app).getInstalledGeofenceIds().contains("location_tracking"));
        BackgroundTrackingGeofence fence = PreferenceHelper.getInstance(app).getLastBackgroundTrackingGeofence();
        assertNotNull(fence);
        assertEquals(48.2082, fence.getCenter().getLatitude(), 1e-4);
        assertEquals(500f, fence.getRadius(), 0f);
    }
}
