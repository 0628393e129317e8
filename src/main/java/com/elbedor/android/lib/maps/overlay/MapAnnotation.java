/*
 * Holds a pin position and label data that cross process or activity boundaries as a Parcelable,
 * then turn into renderer overlays. The fields are final and written and read in one fixed order.
 */
package com.elbedor.android.lib.maps.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.maprenderergl.entities.Overlay;

/**
 * A pin to show on the map screen, handed over in an intent (for example search results shown on
 * the map).
 */
public class MapAnnotation implements Parcelable {

    private final long uniqueId;
    private final double lat;
    private final double lng;
    private final int type;
    private final String name;

    /**
     * @param type kind of pin; 1 is a search result pin
     */
    public MapAnnotation(long uniqueId, double lat, double lng, int type, String name) {
        this.uniqueId = uniqueId;
        this.lat = lat;
        this.lng = lng;
        this.type = type;
        this.name = name;
    }

    /**
     * The reads must follow writeToParcel's order exactly (long, two doubles, int, string); a
     * mismatch shifts every later field.
     */
    protected MapAnnotation(Parcel in) {
        uniqueId = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        type = in.readInt();
        name = in.readString();
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * A search result pin for this annotation on the given map, with a fresh label.
     */
    public Overlay toOverlay(int mapId) {
        // The type field is not used here, so every annotation becomes a POI pin. Each call draws
        // a new label, so two calls give two distinct pins.
        Overlay overlay = new Overlay();
        overlay.setId(uniqueId);
        overlay.setType(Overlay.Type.POIPIN);
        overlay.setMapID(mapId);
        overlay.setLabel(PinsLayer.getNewLabel());
        overlay.setName(name);
        overlay.setLat(lat);
        overlay.setLng(lng);
        return overlay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uniqueId);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(type);
        dest.writeString(name);
    }

    /**
     * Parcelable requires this field so Android can rebuild annotations from a Parcel.
     */
    public static final Creator<MapAnnotation> CREATOR = new Creator<MapAnnotation>() {
        @Override
        public MapAnnotation createFromParcel(Parcel in) {
            return new MapAnnotation(in);
        }

        @Override
        public MapAnnotation[] newArray(int size) {
            return new MapAnnotation[size];
        }
    };
}
