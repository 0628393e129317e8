/*
 * Every sighting is logged at verbose level and then sent as one "Beacon_sighting" event to the
 * hub only. With a location, the event also carries latitude, longitude and accuracy; without one,
 * it carries just the beacon id and signal strength.
 */
package com.elbedor.android.lib.common.helpers;

import android.location.Location;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.talnodor.android.beacon.detector.BISDetectorListener;

/**
 * Hears the beacon detector: each located beacon sighting goes to the hub's event store.
 */
public class TalnoDorListener implements BISDetectorListener {

    @Override
    public void onBeaconSighted(String beaconId, int rssi, Location location) {
        Logger.v("TalnoDorListener", "beacon " + beaconId + " rssi " + rssi + " at " + location);
        // A sighting without a location is still reported, not dropped.
        if (location != null) {
            TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Beacon_sighting",
                    "beacon_id", beaconId,
                    "rssi", rssi,
                    "lat", location.getLatitude(),
                    "lng", location.getLongitude(),
                    "accuracy", location.getAccuracy());
        } else {
            TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Beacon_sighting",
                    "beacon_id", beaconId,
                    "rssi", rssi);
        }
    }
}
