/*
 * Supplies fixes from the platform LocationManager. The constructor picks an interval and minimum
 * distance by priority and collects the enabled providers, taking only the passive one for
 * passive-only priority. Every fix, whether from a provider callback or a cache lookup, passes
 * through isBetterLocation and reaches the listener only if it replaces the stored fix. Providers
 * enabled or disabled later are added to or removed from the set.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

import java.util.HashSet;
import java.util.Set;

public class NativeLocationSource extends LocationSource implements LocationListener {
    private LocationManager locationManager;
    private Set<String> enabledProviders;

    private Location lastLocation = null;

    private static final int TWO_MINUTES = 1000 * 60 * 2;


    private int priority;
    private int interval;
    private int minDistance;

    NativeLocationSource(Context ctx, LocationUpdateListener listener, int priority) {
        super(ctx, listener);

        Logger.v("NativeLocationSource.ctor","priority = " + priority);

        locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        enabledProviders = new HashSet<>();
        this.priority = priority;
        switch (priority) {
            case LocationEngine.LOCATION_PRIORITY_PASSIVE_ONLY: {
                interval = LOCATION_PASSIVE_INTERVAL_MS;
                minDistance = LOCATION_PASSIVE_MIN_CHANGE_DISTANCE;
                break;
            }
            default: {
                interval = LOCATION_INTERVAL_MS;
                minDistance = LOCATION_MIN_CHANGE_DISTANCE;
                break;
            }
        }
        loadProviders();
    }


    /**
     * Decides by time first and accuracy second. A fix more than two minutes newer wins, and one
     * more than two minutes older loses. Otherwise, a more accurate fix wins; a newer fix wins if
     * it is not less accurate; and a newer fix from the same provider wins if it is at most 200 m
     * less accurate. Example: a fix 5 s newer from the same provider at 100 m against 20 m gives a
     * delta of 80 and is accepted, while 250 m gives 230 and is rejected.
     */
    private boolean isBetterLocation(Location newLocation, Location oldLocation) {
        // If it's the first call, new location is best.
        if (oldLocation == null) {
            return newLocation != null;
        }
        if (newLocation == null) {
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - oldLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                oldLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        return (provider1 == null ? provider2 == null : provider1.equals(provider2));
    }

    /**
     * A fix with the same time and accuracy as the stored one is neither newer nor more accurate,
     * so it is not forwarded again.
     */
    private void setLastLocation(Location location) {
        if(isBetterLocation(location,lastLocation)) {
            lastLocation = location;
            if(listener != null)
                listener.onLocationUpdate(lastLocation);
        }
    }

    @Override
    boolean startLocation() {
        if (locationManager != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            for(String provider : enabledProviders) {
                Logger.v("NativeLocationSource.startLocation","registering updates for provider " +  provider + " with an interval of " + interval +"ms and a minimum distance of " +  minDistance + "m.");
                locationManager.requestLocationUpdates(provider, interval, minDistance, this);
            }
        }
        refreshLastLocation(false);
        return enabledProviders.size() > 0;
    }

    private void loadProviders() {
        if (locationManager != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            for (String provider : locationManager.getAllProviders()) {
                // Without passive-only priority, every enabled provider is taken. Each provider's
                // last known location is offered at once, so a fix can reach the listener during
                // construction, before start.
                if (locationManager.isProviderEnabled(provider) && (priority != LocationEngine.LOCATION_PRIORITY_PASSIVE_ONLY || LocationManager.PASSIVE_PROVIDER.equals(provider))) {
                    enabledProviders.add(provider);
                    setLastLocation(locationManager.getLastKnownLocation(provider));
                }
            }
        }
    }

    @Override
    boolean stopLocation() {
        boolean result = false;
        if (locationManager != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            locationManager.removeUpdates(this);
            result = true;
        }
        return result;
    }

    @Override
    Location refreshLastLocation(boolean fromCache) {
        if (locationManager != null && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            // Offers each enabled provider's last known location through isBetterLocation and
            // returns whatever is stored afterwards. The result stays null if no fix was ever
            // accepted.
            for (String provider : enabledProviders) {
                setLastLocation(locationManager.getLastKnownLocation(provider));
            }
        }
        return lastLocation;
    }

    @Override
    Location getLastLocation(boolean fromCache) {
        return this.lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Applies the same passive-only filter as loadProviders and skips providers already in the
        // set, so updates are not requested twice for one provider.
        if(!enabledProviders.contains(provider)
                && (priority != LocationEngine.LOCATION_PRIORITY_PASSIVE_ONLY
                  || LocationManager.PASSIVE_PROVIDER.equals(provider))
                && RuntimePermissionHelper.isLocationPermissionEnabled(ctx)
                ) {
            enabledProviders.add(provider);
            locationManager.requestLocationUpdates(provider, interval, minDistance, this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // onLocationLost is sent only when the last provider goes away; losing one of several
        // providers produces no callback.
        if(enabledProviders.contains(provider)) {
            enabledProviders.remove(provider);
            if(enabledProviders.size() == 0) {
                if(listener != null)
                listener.onLocationLost();
            }
        }
    }

}
