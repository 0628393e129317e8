/*
 * Holds each beacon sighting until BISLocationListener has a location for that beacon, then passes
 * the sighting, its RSSI and the location to the app's listener on the main looper. didRangeBeacon
 * stores the sighting and asks for a location. setBeaconGPSRssi is called from here or by the
 * location listener, and posts deliver, which takes the sighting out of the shared map. The map
 * and lastLocation are the only state, and both the reporting thread and the main looper use them.
 */
package com.talnodor.android.beacon.detector;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns beacon sightings into located sightings for the app's listener. A sighting waits for a
 * location from BISLocationListener: right away when a current fix exists, else until a fix
 * arrives (BISLocationListener then calls setBeaconGPSRssi). No radio scans here: the scanner
 * reports each ranged beacon through didRangeBeacon.
 */
class BISDetectorManager {

    private static final String TAG = "BISDetectorManager";

    /**
     * This handler is static and bound to the main looper, so every deliver runs there, whichever
     * thread reported the beacon.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** sightings waiting for a location, by beacon id: the RSSI */
    private static final Map<String, Integer> pendingSightings = new HashMap<>();

    /** the last location a sighting got, to know whether BISLocationListener has a current fix */
    private static Location lastLocation;

    private BISDetectorManager() {
    }

    /**
     * A beacon was ranged with the given signal strength.
     */
    static void didRangeBeacon(String beaconId, int rssi) {
        // With no app context the sighting is dropped before it is stored.
        if (BISDetector.appContext == null) {
            return;
        }
        synchronized (pendingSightings) {
            // A later sighting of the same beacon that comes before delivery replaces the RSSI, so
            // only the latest one reaches the listener.
            pendingSightings.put(beaconId, rssi);
        }
        BISLocationListener.assignLocationToBeaconId(beaconId);
        if (BISLocationListener.locationIsStillValid(lastLocation)) {
            // the listener still holds a current fix and has given it to this beacon
            setBeaconGPSRssi(beaconId);
        }
    }

    /**
     * A location is ready for the beacon. Called by BISLocationListener while it walks its beacons,
     * so the location is read afterwards, on the main looper.
     */
    static void setBeaconGPSRssi(final String beaconId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(beaconId);
            }
        });
    }

    private static void deliver(String beaconId) {
        final Integer rssi;
        synchronized (pendingSightings) {
            // Removing under the lock means each sighting is delivered once. If both this class
            // and the location listener post for the same beacon, the second run finds nothing and
            // returns.
            rssi = pendingSightings.remove(beaconId);
        }
        if (rssi == null) {
            return;
        }
        final Location location = BISLocationListener.getLocationByBeaconId(beaconId);
        if (location != null) {
            // A null location is still delivered below, but it never overwrites the last good one.
            lastLocation = location;
        }
        BISLog.d(TAG, "sighting of " + beaconId + " at " + location);
        final BISDetectorListener listener = BISDetector.getListener();
        if (listener != null) {
            listener.onBeaconSighted(beaconId, rssi, location);
        }
    }
}
