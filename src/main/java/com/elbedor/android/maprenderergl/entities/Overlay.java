/*
 * Mutable description of one pin, filled through setters after the no-argument constructor. A new
 * overlay is a clickable POIPIN whose id, map id, label and coordinates are all zero, with no name
 * until one is set. Coordinates use lat and lng, not lon as in GeoPoint.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * A pin drawn on top of the map. The label identifies it when the renderer reports a touch on it.
 */
public class Overlay {

    /**
     * What the pin stands for; the renderer picks its icon from it.
     */
    public enum Type {
        POIPIN,
        USERPIN,
        POISAVE_CAT_01,
        POISAVE_CAT_02,
        POISAVE_CAT_03,
        POISAVE_CAT_04,
        POISAVE_CAT_05,
        POISAVE_CAT_06,
        POISAVE_CAT_07,
        POISAVE_CAT_08,
        POISAVE_CAT_09,
        POISAVE_CAT_10,
        POISAVE_CAT_14,
        POISAVE_CAT_15,
        POISAVE_CAT_16,
        POISAVE_CAT_20100
    }

    private long id;
    /**
     * Default type, so a pin whose type is never set still has one.
     */
    private Type type = Type.POIPIN;
    private int mapID;
    /**
     * Separate from id. The label is the int a touched pin is reported by
     * (TouchableItem.getPinLabel), while id is a long.
     */
    private int label;
    private String name;
    private double lat;
    private double lng;
    private boolean clickable = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getMapID() {
        return mapID;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public int getLabel() {
        return label;
    }

    /**
     * Labels are not checked for duplicates here. A touch report carries only the map id and the
     * label, so two pins with one label in the same map cannot be told apart.
     */
    public void setLabel(int label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public String toString() {
        return "Overlay{id=" + id + ", type=" + type + ", mapID=" + mapID + ", label=" + label + ", name=" + name + ", lat=" + lat + ", lng=" + lng + "}";
    }
}
