package com.talnodor.android.beacon.detector;

import android.location.Location;

/**
 * What the app hears from the detector.
 */
public interface BISDetectorListener {

    /**
     * A beacon was sighted.
     * @param beaconId the beacon's id
     * @param rssi signal strength of the sighting in dBm
     * @param location where the device was at the sighting, null when no fix could be had
     */
    void onBeaconSighted(String beaconId, int rssi, Location location);
}
