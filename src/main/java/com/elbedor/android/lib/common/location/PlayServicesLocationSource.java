/*
 * Supplies device locations through the Play Services fused location provider, mapping its
 * connection lifecycle onto the LocationSource start, stop and last-location calls. The
 * constructor starts connecting a GoogleApiClient at once. onConnected caches the last known fix
 * and, if startLocation has set isLocating, registers for periodic updates, which flow through
 * onLocationChanged to the listener. Threads asking for the last location with requestConnection
 * block on this object's monitor until a connection callback or stopLocation calls notifyAll.
 * Location permission is checked before each update registration and each last-location read.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

public class PlayServicesLocationSource extends LocationSource implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback {

    /**
     * Assigned in the constructor, which throws instead when Play Services is unavailable.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * Most recent fix, from getLastLocation on connect or refresh, or from onLocationChanged. It
     * is null until one arrives, and refreshLastLocation clears it before reading.
     */
    private Location lastLocation = null;

    private int priority;
    private int interval;
    private int fastestInterval;

    /**
     * Set by startLocation and cleared by stopLocation; onConnected reads it to decide whether a
     * connection that completes later should start updates.
     */
    private boolean isLocating;

    PlayServicesLocationSource(Context ctx, LocationUpdateListener listener, int priority) {
        super(ctx, listener);

        Logger.v("PlayServicesLocationSource.ctor", "priority = " + priority);

        // Priority 1 asks for no-power updates every 5 h (5*60*60*1000 = 18,000,000 ms). Any other
        // value gets high accuracy at 1000 ms, with 200 ms as the fastest accepted rate.
        switch (priority) {
            case 1:
                this.priority = LocationRequest.PRIORITY_NO_POWER;
                this.interval = 5 * 60 * 60 * 1000;  // 5 hours
                this.fastestInterval = 5 * 60 * 60 * 1000;
                break;
            default:
                this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                this.interval = 1000;           // 1 sec
                this.fastestInterval = 200;       // .2 sec
                break;
        }

        int googlePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (googlePlayServices == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Connecting starts here, so onConnected may run before startLocation; that case is
            // picked up there through isLocating.
            googleApiClient.connect();
        } else {
            //unable to connect to google play services.
            throw new InitializationException("Could not connect to Play Services");
        }
    }

    /**
     * Does nothing unless the client is connected and permission is granted. After registering, it
     * hands the cached lastLocation, possibly null, to the listener right away instead of waiting
     * for the first update.
     */
    private void registerForUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected() && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(fastestInterval);
            locationRequest.setPriority(priority);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            Logger.v("PlayServicesLocationSource.registerForUpdates", "locationRequest = " + locationRequest.toString());

            if (listener != null) {
                listener.onLocationUpdate(lastLocation);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // A client that is still connecting or already connected is disconnected when the object
        // is collected.
        if (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected())) {
            googleApiClient.disconnect();
        }
        super.finalize();
    }

    /**
     * onLocationLost is reported even when the client was not connected and nothing was removed.
     */
    private void unregisterFromUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        if (listener != null) {
            listener.onLocationLost();
        }
    }

    @Override
    boolean startLocation() {
        // The flag is set before connecting, so an onConnected that arrives later still registers
        // updates.
        isLocating = true;

        // Connect only from the idle state; a client that is already connecting will reach
        // onConnected, which registers.
        if (googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        if (googleApiClient != null && googleApiClient.isConnected()) {
            registerForUpdates();
        }

        // True means updates are active or pending a connection and permission is granted; false
        // when the client is idle or permission is missing.
        return (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected())
                && RuntimePermissionHelper.isLocationPermissionEnabled(ctx));
    }

    @Override
    boolean stopLocation() {
        // Cleared first, so a pending connection that completes afterwards does not register
        // updates.
        isLocating = false;

        if (googleApiClient != null && googleApiClient.isConnected()) {
            unregisterFromUpdates();
        }

        // Computed before disconnecting, so it reflects whether the client was live and permitted
        // when stop was called.
        boolean result = (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected())
                && RuntimePermissionHelper.isLocationPermissionEnabled(ctx));

        if (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected())) {
            // disconnect gives no callback, so threads waiting for the connection are woken here
            synchronized (this) {
                googleApiClient.disconnect();
                notifyAll();
            }
        }

        return result;
    }

    @Override
    Location refreshLastLocation(boolean requestConnection) {
        // With requestConnection, blocks while the client is still connecting. onConnected,
        // onConnectionSuspended, onConnectionFailed and stopLocation all call notifyAll.
        // Interruptions are swallowed and the wait resumes. Without permission it does not wait.
        if (requestConnection) {
            synchronized (this) {
                while (googleApiClient != null && googleApiClient.isConnecting() &&
                        !googleApiClient.isConnected()
                        && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        /* ignore interruptions */
                    }
                }
            }
        }

        // Cleared first, so a disconnected or unpermitted client yields null rather than a stale
        // fix.
        lastLocation = null;
        if (googleApiClient != null && googleApiClient.isConnected()
                && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        return lastLocation;
    }

    @Override
    Location getLastLocation(boolean requestConnection) {
        // Unlike refreshLastLocation, it waits only when nothing is cached and reads no fresh
        // value; the result is whatever onConnected or onLocationChanged stored.
        if (lastLocation == null && requestConnection) {
            synchronized (this) {
                while (googleApiClient != null && googleApiClient.isConnecting() &&
                        !googleApiClient.isConnected()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        /* ignore interruptions */
                    }
                }
            }
        }

        return lastLocation;
    }


    @Override
    public void onConnected(Bundle bundle) {
        synchronized (this) {
            // The last known fix is cached before waking waiters, so getLastLocation callers see
            // it once wait returns.
            if (googleApiClient != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
            notifyAll();
        }

        // Updates start here when startLocation ran before the connection finished.
        if (isLocating) {
            registerForUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The listener is told the location is lost, and waiters are woken to re-test the
        // connection state.
        synchronized (this) {
            if (listener != null) {
                listener.onLocationLost();
            }
            notifyAll();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        synchronized (this) {
            if (listener != null) {
                listener.onLocationLost();
            }
            notifyAll();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fused update replaces the cache and is forwarded unchanged.
        lastLocation = location;
        if (listener != null) {
            listener.onLocationUpdate(lastLocation);
        }
    }

    @Override
    public void onResult(@NonNull Result result) {
        // Results are only logged.
        Logger.d("GeofencingRequest", "geofence result: " + result);
    }
}
