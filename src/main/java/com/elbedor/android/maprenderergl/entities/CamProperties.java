/*
 * Mutable holder for one camera state, with latitude and longitude as doubles and the three view
 * values as floats. Setters store values unchecked, and toString prints all five for logging.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * Camera of a map view: centre, zoom level, azimuth and elevation (radians, PI/2 looks straight
 * down).
 */
public class CamProperties {

    private double lat;
    private double lon;
    private float zoom;
    private float azimuth;
    private float elevation;

    /**
     * Arguments go straight into the fields in the order the getters list them. Nothing is
     * clamped, so an elevation above PI/2 or a negative zoom is kept as given.
     */
    public CamProperties(double lat, double lon, float zoom, float azimuth, float elevation) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    @Override
    public String toString() {
        return "CamProperties{lat=" + lat + ", lon=" + lon + ", zoom=" + zoom + ", azimuth=" + azimuth + ", elevation=" + elevation + "}";
    }
}
