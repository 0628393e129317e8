/*
 * Attaches a device location to beacon ids, reusing the shared best fix while it is under 20
 * seconds old and otherwise starting a location-gathering AsyncTask when no run is active.
 * doInBackground registers this instance for satellite updates, or network ones if satellite is
 * off, waits 15 seconds, may add network updates for another 15, then waits until the run ends.
 * Fixes arrive through onLocationChanged on the main looper and replace the best fix when
 * isBetterLocation prefers them. onPostExecute fills beacons still holding a null entry, and
 * getLocationByBeaconId hands each stored location out once. All state is static and shared.
 */
package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * BISLocationListener
 *
 * This class is used to poll the Android Location Service for the current GPS location.
 * The first param is used to pass in the beaconId that is to be assigned the location
 */
class BISLocationListener extends AsyncTask<String, String, Location> implements LocationListener {

    private static final String TAG = "BIS_LOCATION_LISTENER";
    /**
     * Best fix of the current or last run, shared by every instance; it is cleared before a new
     * run starts and returned by getLocationByBeaconId as a fallback.
     */
    private static Location currentBestLocation;

    /**
     * Length in milliseconds of each waiting phase in monitorLocationUpdates; a satellite phase
     * may be followed by one network phase, so a run waits about 15 or 30 seconds.
     */
    private static final long MAX_MONITORING_PERIOD = 15000;
    /**
     * Age limit in milliseconds used twice: a fix younger than this is reused by
     * locationIsStillValid, and a new fix more than this much older than the best one is rejected
     * by isBetterLocation.
     */
    private static final int LOCATION_HALF_LIFE = 20000;

    /**
     * After the first phase, a best fix whose accuracy in metres is below 12 ends the run without
     * trying the network provider.
     */
    private static final int GPS_PROVIDER_UPPER_ACCURACY_BOUND = 12;
    /**
     * A satellite fix at or under 8 metres ends the run at once in makeUseOfNewLocation; the next
     * constant applies the same limit to network fixes.
     */
    private static final int GPS_PROVIDER_LOWER_ACCURACY_BOUND = 8;
    private static final int NETWORK_PROVIDER_LOWER_ACCURACY_BOUND = 8;

    private LocationManager locationManager;
    private Context context;

    /**
     * Beacon id to location; a null value marks a beacon still waiting for a fix, which
     * makeUseOfNewLocation and onPostExecute look for.
     */
    private static final HashMap<String, Location> beaconLocations = new HashMap<>();

    /**
     * True from the start of a run until endLocationMonitoring succeeds; assignLocationToBeaconId
     * checks it before starting another task, and doInBackground waits on it.
     */
    private static boolean isCurrentlyMonitoring = false;
    /**
     * Which providers this run registered with; monitorLocationUpdates reads the network flag to
     * decide whether a second phase is still possible.
     */
    private static boolean isMonitoringSatelliteGPS = false;
    private static boolean isMonitoringNetworkGPS = false;

    /**
     * Use constructor to pass in application context
     *
     * @param ctx The application Context
     */
    BISLocationListener(Context ctx) {
        this.context = ctx;
    }


    /**
     * assignLocationToBeaconId
     *
     * Use the beaconId and Application Context to retrieve the phone's current
     * location.
     */
    public static void assignLocationToBeaconId(String beaconId) {

        // Example: a best fix taken 5000 ms ago is still valid and is stored directly, while one
        // 25000 ms old falls to the else branch.
        if (BISLocationListener.locationIsStillValid(currentBestLocation)){
            BISLocationListener.setBeaconIdLocation(beaconId, BISLocationListener.currentBestLocation);
        } else {
            // The null entry marks the beacon as pending so a later fix or onPostExecute can fill
            // it.
            BISLocationListener.setBeaconIdLocation(beaconId, null);
            if (!BISLocationListener.isCurrentlyMonitoring){
                // Clearing the stale fix makes isBetterLocation accept the first fix of the new
                // run whatever its accuracy.
                currentBestLocation = null;
                // The method is static and has no instance context, so the detector's application
                // context is used.
                BISLocationListener bl = new BISLocationListener(BISDetector.appContext);
                bl.execute(beaconId);
            }
        }
    }

    /**
     * Hands out a beacon's location once: the entry is removed, and if it was absent or still
     * pending the current best fix, which may itself be null, is returned instead.
     */
    public static Location getLocationByBeaconId(String beaconId) {
        Location location = BISLocationListener.beaconLocations.get(beaconId);
        BISLocationListener.beaconLocations.remove(beaconId);

        if (location == null && currentBestLocation != null){
            location = currentBestLocation;
        }

        return location;
    }

    private static void setBeaconIdLocation(String beaconId, Location location){
        BISLocationListener.beaconLocations.put(beaconId, location);
    }

    /**
     * doInBackground()
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Location doInBackground(String... args) {
        // Registers for updates and blocks this background thread through the waiting phases of
        // monitorLocationUpdates before returning here.
        beginLocationMonitoring();

        // Spins until isCurrentlyMonitoring is false, which endLocationMonitoring sets on this
        // thread or from a provider callback; if no provider was enabled the run has already ended
        // and the loop is skipped.
        while (isCurrentlyMonitoring) {
            //lock monitoring execution
        }
        if (currentBestLocation != null){
            currentBestLocation.toString();
        }
        // Passed to onPostExecute; null when no fix arrived during the run.
        return currentBestLocation;
    }

    @Override
    protected void onPostExecute(Location result) {
        try {
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // setting entries while iterating does not break the iteration.
            for (Map.Entry<String, Location> entry : BISLocationListener.beaconLocations.entrySet()) {
                String beaconId = entry.getKey();
                Location location = entry.getValue();

                // Only pending beacons receive the run's result; beacons that already hold a
                // location keep it.
                if (location == null){
                    BISLocationListener.setBeaconIdLocation(beaconId, result);
                }
            }
            super.onPostExecute(result);
        } catch (Exception e) {
            Log.e(TAG, "ERROR " + e.getMessage());
        }
    }

    /**
     * Example: a fix timed 19999 ms before now is valid, one exactly 20000 ms old is not, and null
     * is never valid.
     */
    static boolean locationIsStillValid(Location loc) {
        boolean result = false;

        if (loc != null) {
            long locTime = loc.getTime();
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - locTime;

            if (elapsed < LOCATION_HALF_LIFE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Needs the context from the constructor. Each provider check is wrapped on its own so a
     * failure in one still lets the other be used; satellite updates are preferred and network is
     * the fallback.
     */
    void beginLocationMonitoring() {
        try {
            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            boolean isStatelliteEnabled = false;
            boolean isNetworkEnabled  = false;

            try {
                isStatelliteEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception ex) {}

            try {
                isNetworkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch (Exception ex) {}

            // With neither provider enabled the run ends at once, leaving isCurrentlyMonitoring
            // false so doInBackground returns without waiting.
            if (!isStatelliteEnabled && !isNetworkEnabled) {
                // no location provider is enabled
                endLocationMonitoring();
            } else {
                // Set before the wait so monitorLocationUpdates can tell afterwards whether a
                // callback has already ended the run.
                isCurrentlyMonitoring = true;
                if (isStatelliteEnabled){
                    beginSatelliteGPSMonitoring();
                } else {
                    beginNetworkGPSMonitoring();
                }

                monitorLocationUpdates();
            }
        } catch (SecurityException se) {
            Log.e(TAG, "LOCATION EXCEPTION" + se.getMessage());
            endLocationMonitoring();
        } catch (Exception e){
            Log.e(TAG, "EXCEPTION " + e.getMessage());
        }
    }

    void beginSatelliteGPSMonitoring(){
        try {
            // Zero minimum time and distance ask for every update; callbacks are delivered on the
            // main looper, not on the background thread that registered them.
            this.locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0,
                    this,
                    Looper.getMainLooper());
            // Set only when registration did not throw.
            isMonitoringSatelliteGPS = true;
        } catch (SecurityException se) {
            Log.e(TAG, "Failed to monitor satellite GPS: " + se.getMessage());
        } catch (Exception e){
            Log.e(TAG, "EXCEPTION " + e.getMessage());
        }
    }


    void beginNetworkGPSMonitoring() {
        try {
            this.locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0,
                    this,
                    Looper.getMainLooper());
            // Set only when registration did not throw; monitorLocationUpdates reads it to choose
            // between a second phase and ending the run.
            isMonitoringNetworkGPS = true;
        } catch (SecurityException se) {
            Log.e(TAG, "Failed to monitor network GPS: " + se.getMessage());
        } catch (Exception e){
            Log.e(TAG, "EXCEPTION " + e.getMessage());
        }
    }

    /**
     * Blocks the calling thread for MAX_MONITORING_PERIOD by starting and joining a sleeping
     * thread, then picks the next step. Example: after the satellite phase a best accuracy of 10 m
     * ends the run; 20 m or no fix adds network updates and recurses for one more 15-second phase,
     * after which the set network flag ends the run.
     */
    void monitorLocationUpdates(){

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(MAX_MONITORING_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };

        t.start();

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // It's critical that we stop this thread from doing anything if
        //   it was stopped by some other process
        if (isCurrentlyMonitoring) {
            if (!isMonitoringNetworkGPS){
                if (currentBestLocation != null && currentBestLocation.getAccuracy() < GPS_PROVIDER_UPPER_ACCURACY_BOUND){

                    endLocationMonitoring();
                } else {
                    beginNetworkGPSMonitoring();
                    if (isMonitoringNetworkGPS) {
                        monitorLocationUpdates();
                    } else {
                        endLocationMonitoring();
                    }
                }
            } else {
                endLocationMonitoring();
            }
        }
    }

    /**
     * Unregisters this listener from every provider and clears all three flags, which releases the
     * wait loop in doInBackground; if removeUpdates throws, the flags stay set.
     */
    void endLocationMonitoring() {
        try {
            locationManager.removeUpdates(this);
            isMonitoringNetworkGPS = false;
            isMonitoringSatelliteGPS = false;
            isCurrentlyMonitoring = false;
        }catch (SecurityException se) {
            Log.e(TAG, "FAILED TO END LOCATION MONITORING" + se.getMessage());
        } catch (Exception e){
            Log.e(TAG, "EXCEPTION " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Called when a new location is found by a location provider.
        makeUseOfNewLocation(loc);
    }

    /**
     * Runs on the main looper for each fix. A fix that isBetterLocation prefers becomes the shared
     * best fix, each pending beacon is reported through BISDetectorManager.setBeaconGPSRssi, and a
     * fix of 8 metres or better from either provider ends the run early.
     */
    void makeUseOfNewLocation(Location location) {
        if ( isBetterLocation(location, currentBestLocation) ){
            currentBestLocation = location;

            for (Map.Entry<String, Location> entry : beaconLocations.entrySet()) {
                String beaconId = entry.getKey();
                Location loc = entry.getValue();

                if (loc == null){
                    BISDetectorManager.setBeaconGPSRssi(beaconId);
                }
            }

            if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.getAccuracy() <= GPS_PROVIDER_LOWER_ACCURACY_BOUND){
                endLocationMonitoring();
            } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && location.getAccuracy() <= NETWORK_PROVIDER_LOWER_ACCURACY_BOUND) {
                endLocationMonitoring();
            }
        }
    }

    /**
     * isBetterLocation(Location location, Location currentBestLocation)
     *
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: with a best fix at time 100000 ms, a new fix at 70000 ms gives a delta of
            // -30000, below -20000, so it is rejected whatever its accuracy.
            boolean isSignificantlyOlder = timeDelta < -LOCATION_HALF_LIFE;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyOlder) {
                // If the new location is significantly older, it must be worse
                result = false;
            }else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The float difference is truncated toward zero, so accuracies of 15.6 and 15.2
                // give 0 and count as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;

                // Example: a fix 5000 ms older but 5 m more accurate wins; a newer fix of equal
                // accuracy wins; a newer but less accurate fix loses.
                if (isMoreAccurate || (isNewer && !isLessAccurate)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-enabling a provider registers it with the current run on this same instance.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            beginSatelliteGPSMonitoring();
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            beginNetworkGPSMonitoring();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        // Disabling any provider, even one this run did not register with, ends the whole run.
        endLocationMonitoring();
    }
}
