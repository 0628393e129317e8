/*
 * Holds one immutable circular fence: its center, its radius in meters, and its creation time and
 * lifetime, both in milliseconds. isExpired compares against time plus lifetime. For example, a
 * fence made at 1,000 with a lifetime of 500 counts as expired from 1,500 on, inclusive.
 */
package com.elbedor.android.lib.geofence;

import com.elbedor.android.lib.poi.GeoPoint;

/**
 * The moving geofence of the background location tracking: a circle around where the device was
 * at time (ms), valid for expirationDuration (ms).
 */
public class BackgroundTrackingGeofence {

    private final GeoPoint center;
    private final float radius;
    private final long time;
    private final long expirationDuration;

    public BackgroundTrackingGeofence(GeoPoint center, float radius, long time, long expirationDuration) {
        this.center = center;
        this.radius = radius;
        this.time = time;
        this.expirationDuration = expirationDuration;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }

    public long getTime() {
        return time;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public boolean isExpired(long nowMillis) {
        return nowMillis >= time + expirationDuration;
    }
}
