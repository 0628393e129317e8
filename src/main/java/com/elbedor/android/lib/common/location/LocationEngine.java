/*
 * Keeps one shared engine for normal use and a second one limited to passive updates. Each engine
 * wraps a LocationSource chosen at construction: PlayServicesLocationSource is tried first, and
 * NativeLocationSource is used if that throws. The source reports back through the
 * LocationSource.LocationUpdateListener methods. Those store the latest fix and heading, move a
 * status through OFF, LOCATING and FIX, and pass the result on to registered listeners and local
 * broadcasts. A fix is forwarded only while the status is FIX, which start() must first make
 * reachable.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.maprenderergl.entities.GeoPoint;

import java.util.HashSet;

public class LocationEngine implements LocationSource.LocationUpdateListener {

    public static final int LOCATION_PRIORITY_GENERAL = 0;
    public static final int LOCATION_PRIORITY_PASSIVE_ONLY = 1;

    public static final int STATUS_OFF = 0;
    public static final int STATUS_LOCATING = 1;
    public static final int STATUS_FIX = 2;

    public interface LocationUpdateListener {
        void onLocationUpdate(GeoPoint location, float accuracy);

        void onLocationClear();

        void onCompassUpdate(float heading);

        void onCompassClear();
    }

    public interface LocationStatusListener {
        void onLocationStatusChanged(int status);
    }

    /**
     * Moves from OFF to LOCATING on start, from LOCATING to FIX on the first non-null location,
     * back to LOCATING when the location is lost, and to OFF on a successful stop.
     */
    private int status = STATUS_OFF;

    private static LocationEngine instance;
    private static LocationEngine backgroundInstance;

    /**
     * These are HashSets, so registering the same listener twice has no effect and notification
     * order is unspecified.
     */
    private HashSet<LocationUpdateListener> updateListeners = new HashSet<>();
    private HashSet<LocationStatusListener> statusListeners = new HashSet<>();
    private Context ctx;
    private LocationSource locationSource;
    private LocalBroadcastManager localBroadcastManager;
    private LocationManager locationManager;

    Location lastLocation = null;
    Float lastHeading = null;
    int priority = LOCATION_PRIORITY_GENERAL;

    /**
     * Returns null whenever the permission check fails, even if an instance already exists, so
     * callers must handle null on every call.
     */
    public static LocationEngine getInstance(Context ctx) {
        if (!RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            return null;
        }
        if(instance == null) {
            instance = new LocationEngine(ctx, LOCATION_PRIORITY_GENERAL);
        }

        return instance;
    }

    public static LocationEngine getBackgroundInstance(Context ctx) {
        if (!RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            return null;
        }
        if(backgroundInstance == null) {
            backgroundInstance = new LocationEngine(ctx, LOCATION_PRIORITY_PASSIVE_ONLY);
        }

        return backgroundInstance;
    }

    /**
     * This only drops the static reference and does not call stop on the engine; the next
     * getBackgroundInstance builds a fresh engine.
     */
    public static void destroyBackgroundLocationEngine() {
        backgroundInstance = null;
    }

    public static LocationEngine getPreviouslyCreatedInstance() {
        return instance;
    }

    private LocationEngine(Context ctx, int priority) {
        Logger.v("LocationEngine.ctor","priority = " + priority);
        // The application context is kept so that the static singleton does not hold on to an
        // Activity.
        this.ctx = ctx.getApplicationContext();
        this.locationSource = getLocationSource(priority);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.ctx);
        this.locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        this.priority = priority;
    }

    public void registerLocationUpdateListener(LocationUpdateListener v) {
        updateListeners.add(v);
    }

    public void unregisterLocationUpdateListener(LocationUpdateListener v) {
        updateListeners.remove(v);
    }

    public void registerLocationStatusListener(LocationStatusListener v) {
        statusListeners.add(v);
    }

    public void unregisterLocationStatusListener(LocationStatusListener v) {
        statusListeners.remove(v);
    }

    public int getStatus() {
        return status;
    }

    public boolean start() {
        // locationSource is null when neither source could be constructed; start then reports
        // false and the status stays OFF.
        boolean result = locationSource != null && locationSource.start();
        if(result) {
            // The status must be LOCATING before setLastLocation runs, so that a recent fix
            // promotes it to FIX and is forwarded. If no fix is younger than five seconds,
            // setLastLocation(null) clears the listeners and leaves the status at LOCATING.
            setStatus(STATUS_LOCATING);

            //Rely on cached location if it is younger than 5 seconds
            setLastLocation(getRecentLocation(1000 * 5));
        }
        return result;
    }

    public boolean stop() {
        boolean result = locationSource != null && locationSource.stop();
        if(result) {
            for(LocationUpdateListener listener : updateListeners) {
                listener.onLocationClear();
                listener.onCompassClear();
            }
            setStatus(STATUS_OFF);
        }

        return result;
    }

    public boolean isStarted() {
        return status > STATUS_OFF;
    }

    public Location refreshLastLocation() {
        return refreshLastLocation(false);
    }

    public Location refreshLastLocation(boolean forceRefresh) {
        return locationSource != null ? locationSource.refreshLastLocation(forceRefresh) : null;
    }

    public Location getLastLocation() {
        return getLastLocation(false);
    }

    public Location getLastLocation(boolean blocking) {
        // Prefers the engine's own stored fix and asks the source only when none has been stored,
        // passing blocking through as the source's flag.
        return lastLocation != null ? lastLocation :
                locationSource != null ? locationSource.getLastLocation(blocking) : null;
    }

    /**
     * Age is measured against the wall clock using the fix's getTime. For maxAge_ms 5000, a fix
     * taken 7000 ms ago gives 7000 > 5000 and null is returned; a fix exactly 5000 ms old is kept.
     */
    public Location getRecentLocation(long maxAge_ms){
        Location location = getLastLocation();

        if (location != null) {
            if ( ( System.currentTimeMillis() - location.getTime()) > maxAge_ms) {
                location = null;
            }
        }
        return location;
    }

    public Float getLastHeading() {
        return lastHeading;
    }

    /**
     * True only when the device lists a provider named "gps", the same string as
     * LocationManager.GPS_PROVIDER, and that provider is switched off. A device without GPS gives
     * false.
     */
    public boolean isGpsAvailableButDisabled() {
        boolean result = false;
        if(locationManager != null) {
            boolean hasGPS = false;
            for(String provider : locationManager.getAllProviders()) {
                if("gps".equals(provider)) {
                    hasGPS = true;
                    break;
                }
            }

            if(hasGPS && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isNetworkServiceAvailableButDisabled() {
        boolean result = false;
        if(locationManager != null) {
            boolean hasProvider = false;
            for(String provider : locationManager.getAllProviders()) {
                if(LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    hasProvider = true;
                    break;
                }
            }

            if(hasProvider && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isCompassAvailable() {
        return locationSource != null && locationSource.isCompassAvailable();
    }

    private void sendLocationUpdate() {
        // A fix stored while the status is OFF or LOCATING is not forwarded; only FIX lets
        // listeners and the "location_update" broadcast see it. The broadcast Intent carries only
        // an action and no location data.
        if(lastLocation != null && status == STATUS_FIX) {
            GeoPoint loc = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            float acc = lastLocation.getAccuracy();

            for(LocationUpdateListener listener : updateListeners) {
                listener.onLocationUpdate(loc, acc);
            }

            localBroadcastManager.sendBroadcast(new Intent("location_update"));
        }
    }

    private void sendCompassUpdate() {
        // Compass updates are forwarded in any status. lastHeading is unboxed for each listener,
        // so this runs only while it is non-null, which setLastHeading ensures.
        for(LocationUpdateListener listener : updateListeners) {
            listener.onCompassUpdate(lastHeading);
        }

        localBroadcastManager.sendBroadcast(new Intent("compass_update"));
    }

    /**
     * Both constructors throw when location permission is missing, because LocationSource's
     * constructor checks it. If both throw, null is returned, and start, stop and
     * refreshLastLocation then report false or null.
     */
    private LocationSource getLocationSource(int priority) {
        LocationSource locationSource = null;
        try {
            locationSource = new PlayServicesLocationSource(ctx, this, priority);
            Logger.v("LocationEngine.getLocationSource", "Got a Play Services Location Source");
        }catch (Exception e) {
            /*fall back to the native source below*/
        }

        if(locationSource == null) {
            try {
                locationSource = new NativeLocationSource(ctx, this, priority);
                Logger.v("LocationEngine.getLocationSource", "Got a Native Location Source");
            }catch (Exception e) {
                /*no location source available*/
            }
        }

        return locationSource;
    }

    /**
     * Listeners are notified even when the status does not change, as happens when start() finds
     * no recent fix and LOCATING is set again.
     */
    private void setStatus(int status) {
        this.status = status;
        for(LocationStatusListener listener : statusListeners) {
            listener.onLocationStatusChanged(status);
        }
        localBroadcastManager.sendBroadcast(new Intent("location_status_update"));
    }

    private void setLastLocation(Location location) {
        // A null location keeps the previously stored lastLocation. Unless the engine is off, it
        // clears the listeners and drops the status back to LOCATING.
        if (location == null){
            if (status != STATUS_OFF) {
                for (LocationUpdateListener listener : updateListeners) {
                    listener.onLocationClear();
                    listener.onCompassClear();
                }
                setStatus(STATUS_LOCATING);
            }
        }
        else {
            // The location is stored even while off, but the status is promoted only from
            // LOCATING, so a fix arriving after stop leaves the status at OFF.
            lastLocation = location;
            if(status == STATUS_LOCATING) {
                setStatus(STATUS_FIX);
            }
            sendLocationUpdate();
        }
    }

    private void clearLastLocation() {
        setLastLocation(null);
    }

    private void setLastHeading(Float heading) {
        lastHeading = heading;
        if(lastHeading == null) {
            for(LocationUpdateListener listener : updateListeners) {
                listener.onCompassClear();
            }
        }else {
            sendCompassUpdate();
        }
    }

    private void clearLastHeading() {
        setLastHeading(null);
    }

    @Override
    public void onLocationUpdate(final Location location) {
        setLastLocation(location);
    }

    @Override
    public void onLocationLost() {
        // The heading is cleared before the location, so listeners get onCompassClear first;
        // clearLastLocation then sends onLocationClear together with another onCompassClear.
        clearLastHeading();
        clearLastLocation();
    }

    @Override
    public void onCompassUpdate(final float heading) {
        setLastHeading(heading);
    }

    @Override
    public void onCompassLost() {
        clearLastHeading();
    }
}
