/*
 * Forwards every visit the Pilgrim SDK reports to TrackingManager as one event with the venue
 * name, position and arrival time.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;

import com.elbedor.android.lib.Logger;
import com.foursquare.pilgrim.PilgrimNotificationHandler;

/**
 * Hears the Pilgrim SDK: each visit it detects goes to the hub's event store.
 */
public class FoursquarePilgrimListener extends PilgrimNotificationHandler {

    @Override
    public void handleVisit(Context context, Visit visit) {
        Logger.v("FoursquarePilgrimListener", "visit at " + visit.getVenueName());
        // HUB_ONLY keeps visits out of Localytics. Numbers are stored as their text, and a null
        // venue name is dropped from the attributes.
        TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Fsq_pilgrim_visit",
                "venue_name", visit.getVenueName(),
                "lat", visit.getLatitude(),
                "lng", visit.getLongitude(),
                "arrival_time", visit.getArrivalTime());
    }
}
