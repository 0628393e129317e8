package com.elbedor.android.lib.poi.entities.onlinealgolia;

import com.google.gson.annotations.Expose;

/**
 * The "_geoloc" object of an online index record.
 */
public class GeoLocation {

    @Expose private double lat;
    @Expose private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
