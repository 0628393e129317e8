/*
 * Robolectric tests that drive the location engine through shadowed Android services. Permissions
 * are granted, the GPS provider is enabled and both sensors are added on the shadow managers
 * before the engine singleton is fetched and started. Then a simulated fix and two sensor events
 * are pushed in, and the test polls until listener callbacks and local broadcasts have seen them.
 * A second test builds a native location source directly and checks that asking for the last
 * location, with no fix ever simulated, gives null and no callback.
 */
package com.elbedor.android.lib.common.location;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.maprenderergl.entities.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    @Before
    public void setUp() throws Exception {
        // Shared singletons are cleared before every test so that the null engine expected before
        // permissions are granted is not hidden by an engine left over from an earlier test.
        CommonTestSupport.resetSingletons();
    }

    @Test
    public void fixesAndCompassReadingsReachTheListenersAndTheLocalBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // without the permission there is no engine
        assertNull(LocationEngine.getInstance(app));

        // Both location permissions are granted here; the engine fetched further down is expected
        // to be non-null only because of this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        // The provider has to be enabled on the shadow before the engine starts, so the engine has
        // a provider to listen to and the simulated fix reaches it.
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Both receivers append their action to this one list, so the waits below tell location
        // and compass broadcasts apart by action name alone.
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("location_update"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("compass_update"));
        // The sensors are added before the engine is fetched and started, and isCompassAvailable
        // below depends on both being present.
        ShadowSensorManager ssm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        ssm.addSensor(accelerometer);
        ssm.addSensor(magnetometer);

        LocationEngine engine = LocationEngine.getInstance(app);
        assertNotNull(engine);
        final List<GeoPoint> fixes = new ArrayList<>();
        // Only location fixes are recorded here; the compass is checked through its broadcast and
        // getLastHeading instead.
        engine.registerLocationUpdateListener(new LocationEngine.LocationUpdateListener() {
            @Override
            public void onLocationUpdate(GeoPoint location, float accuracy) {
                fixes.add(location);
            }

            @Override
            public void onLocationClear() {
            }

            @Override
            public void onCompassUpdate(float heading) {
            }

            @Override
            public void onCompassClear() {
            }
        });
        assertTrue(engine.start());

        Location vienna = new Location(LocationManager.GPS_PROVIDER);
        vienna.setLatitude(48.2082);
        vienna.setLongitude(16.3738);
        vienna.setAccuracy(5f);
        // Stamped with the current time so the fix falls inside the 60000 ms window passed to
        // getRecentLocation below.
        vienna.setTime(System.currentTimeMillis());
        slm.simulateLocation(vienna);

        // Delivery can be asynchronous, so this polls until both the listener and the local
        // broadcast have seen the fix.
        CommonTestSupport.waitFor("the fix", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !fixes.isEmpty() && heard.contains("location_update");
            }
        });
        assertEquals(48.2082, fixes.get(0).getLat(), 1e-9);
        assertEquals(LocationEngine.STATUS_FIX, engine.getStatus());
        assertEquals(16.3738, engine.getRecentLocation(60000).getLongitude(), 1e-9);

        // the phone lies flat: gravity up the z axis, the magnetic field north along y and down
        assertTrue(engine.isCompassAvailable());
        // Both sensors get a reading before the wait, because the heading is derived from gravity
        // and the magnetic field together.
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, 22f, -40f}).build());
        CommonTestSupport.waitFor("the compass", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains("compass_update");
            }
        });
        // Only the presence of a heading is checked, not its value.
        assertNotNull(engine.getLastHeading());
    }

    @Test
    public void aProviderWithoutACachedFixSendsNoEmptyFix() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final List<Location> updates = new ArrayList<>();
        // The source is built directly, without the engine, at the general priority.
        NativeLocationSource source = new NativeLocationSource(app, new LocationSource.LocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                updates.add(location);
            }

            @Override
            public void onLocationLost() {
            }

            @Override
            public void onCompassUpdate(float heading) {
            }

            @Override
            public void onCompassLost() {
            }
        }, LocationEngine.LOCATION_PRIORITY_GENERAL);
        // GPS is enabled but no location was ever simulated, so there is no cached fix to return
        // and nothing may reach the listener.
        assertNull(source.refreshLastLocation(false));
        assertTrue(updates.isEmpty());
    }
}
