package com.foursquare.pilgrim;

import android.content.Context;

/**
 * Stand-in for the Foursquare Pilgrim SDK's notification-handler base type
 * (com.foursquare.pilgrim.PilgrimNotificationHandler): the SDK calls it when the device arrives
 * at a place.
 */
public abstract class PilgrimNotificationHandler {

    /** A visit as the SDK reports it. */
    public static class Visit {
        private final String venueName;
        private final double latitude;
        private final double longitude;
        private final long arrivalTime;

        public Visit(String venueName, double latitude, double longitude, long arrivalTime) {
            this.venueName = venueName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.arrivalTime = arrivalTime;
        }

        public String getVenueName() {
            return venueName;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getArrivalTime() {
            return arrivalTime;
        }
    }

    public abstract void handleVisit(Context context, Visit visit);
}
