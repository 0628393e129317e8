/*
 * Immutable box of the visible area that can travel in a Bundle or Intent through Parcelable.
 * writeToParcel writes its six doubles and the Parcel constructor reads them back in one fixed
 * order, which CREATOR uses to rebuild it.
 */
package com.elbedor.android.maprenderergl.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The visible part of the map: two opposite corners in any order, and the centre.
 */
public class VisibleMapAreaBBox implements Parcelable {

    private final double p1Lat;
    private final double p1Lng;
    private final double p2Lat;
    private final double p2Lng;
    private final double centerLat;
    private final double centerLng;

    public VisibleMapAreaBBox(double p1Lat, double p1Lng, double p2Lat, double p2Lng, double centerLat, double centerLng) {
        this.p1Lat = p1Lat;
        this.p1Lng = p1Lng;
        this.p2Lat = p2Lat;
        this.p2Lng = p2Lng;
        this.centerLat = centerLat;
        this.centerLng = centerLng;
    }

    protected VisibleMapAreaBBox(Parcel in) {
        // Java evaluates arguments left to right, so the six reads land in p1Lat, p1Lng, p2Lat,
        // p2Lng, centerLat and centerLng, the order writeToParcel uses. A field that is added or
        // moved must change both places, or every later value shifts.
        this(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    public double getP1Lat() {
        return p1Lat;
    }

    public double getP1Lng() {
        return p1Lng;
    }

    public double getP2Lat() {
        return p2Lat;
    }

    public double getP2Lng() {
        return p2Lng;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLng() {
        return centerLng;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(p1Lat);
        dest.writeDouble(p1Lng);
        dest.writeDouble(p2Lat);
        dest.writeDouble(p2Lng);
        dest.writeDouble(centerLat);
        dest.writeDouble(centerLng);
    }

    /**
     * Android finds this field by its name CREATOR when unparcelling; newArray only sizes an empty
     * array.
     */
    public static final Creator<VisibleMapAreaBBox> CREATOR = new Creator<VisibleMapAreaBBox>() {
        @Override
        public VisibleMapAreaBBox createFromParcel(Parcel in) {
            return new VisibleMapAreaBBox(in);
        }

        @Override
        public VisibleMapAreaBBox[] newArray(int size) {
            return new VisibleMapAreaBBox[size];
        }
    };

    @Override
    public String toString() {
        return "VisibleMapAreaBBox{p1=" + p1Lat + "," + p1Lng + ", p2=" + p2Lat + "," + p2Lng + ", center=" + centerLat + "," + centerLng + "}";
    }
}
