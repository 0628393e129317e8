package com.talnodor.android.beacon.detector;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BISDetectorTest {

    @Test
    public void aSightingGetsTheLocationTheLocationListenerFinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        final List<String> sightings = new ArrayList<>();
        BISDetector.configure("key-1", app, new BISDetectorListener() {
            @Override
            public void onBeaconSighted(String beaconId, int rssi, Location location) {
                sightings.add(beaconId + " " + rssi + " " + (location != null ? location.getLatitude() : null));
            }
        });
        BISDetector.setBeaconManagerScanPeriods(500, 20000, 1000, 600000);
        assertTrue(BISDetector.isConfigured());
        assertEquals("key-1", BISPersistentStorage.getString(BISPersistentStorage.KEY_APIKEY));
        assertEquals(600000L, BISDetector.getScanPeriods()[3]);

        // the scanner ranges a beacon: no fix yet, so the location listener starts monitoring
        BISDetectorManager.didRangeBeacon("beacon-7", -71);
        long end = System.currentTimeMillis() + 10000;
        while (slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("no location monitoring started");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7484);
        fix.setLongitude(-73.9857);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        slm.simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        assertEquals(1, sightings.size());
        assertEquals("beacon-7 -71 40.7484", sightings.get(0));
    }
}
