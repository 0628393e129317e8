/*
 * Immutable latitude/longitude pair whose final fields are set only in the constructor. Its getter
 * is getLon, while Overlay uses getLng.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * A position as the renderer reports it.
 */
public class GeoPoint {

    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return "GeoPoint{lat=" + lat + ", lon=" + lon + "}";
    }
}
