/*
 * Turns each geofence broadcast into calls to GeofenceManager.onGeofenceTransition, one per
 * crossed fence. Each call passes the fence id, whether the crossing was an entry, and a position
 * when one is known.
 */
package com.elbedor.android.lib.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Gets the geofence transitions, from Play services (a GeofencingEvent) or from a platform
 * proximity alert (KEY_PROXIMITY_ENTERING), and hands them to the GeofenceManager.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    static final String EXTRA_GEOFENCE_ID = "geofence_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofenceManager manager = GeofenceManager.getInstance(context);
        // Proximity alerts are recognized by this extra. They carry no position, so the background
        // LocationEngine's last location is used, or null if there is none.
        if (intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            final boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            final LocationEngine engine = LocationEngine.getBackgroundInstance(context);
            final Location location = engine != null ? engine.refreshLastLocation(true) : null;
            manager.onGeofenceTransition(intent.getStringExtra(EXTRA_GEOFENCE_ID), entering, location);
            return;
        }

        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            // A logged -1 stands for an intent that produced no event.
            Logger.e("GeofenceTransitionReceiver", "geofencing error " + (event != null ? event.getErrorCode() : -1));
            return;
        }
        // Every transition other than ENTER is passed on as a departure.
        final boolean entering = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        if (event.getTriggeringGeofences() != null) {
            for (Geofence geofence : event.getTriggeringGeofences()) {
                // All fences of one event share the event's triggering location.
                manager.onGeofenceTransition(geofence.getRequestId(), entering, event.getTriggeringLocation());
            }
        }
    }
}
