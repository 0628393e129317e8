/*
 * Immutable result of a hit test, built through one of three public constructors that all delegate
 * to the private one. At most one of hasID and hasPinLabel is true, and the fields of the other
 * kind stay zero.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * What a tap on the map hit: a map object with an id, a pin with a label, or nothing.
 */
public class TouchableItem {

    private final boolean hasID;
    private final int mapID;
    private final long id;
    private final boolean hasPinLabel;
    private final int pinLabel;

    /**
     * Nothing was touched.
     */
    public TouchableItem() {
        this(false, 0, 0, false, 0);
    }

    /**
     * A map object with its id in the given map.
     */
    public TouchableItem(int mapID, long id) {
        // The overloads differ only in the type of the second argument. new TouchableItem(3, 42L)
        // is map object 42, while new TouchableItem(3, 42) picks the int constructor and makes a
        // pin with label 42.
        this(true, mapID, id, false, 0);
    }

    /**
     * A pin with the given overlay label.
     */
    public TouchableItem(int mapID, int pinLabel) {
        this(false, mapID, 0, true, pinLabel);
    }

    private TouchableItem(boolean hasID, int mapID, long id, boolean hasPinLabel, int pinLabel) {
        this.hasID = hasID;
        this.mapID = mapID;
        this.id = id;
        this.hasPinLabel = hasPinLabel;
        this.pinLabel = pinLabel;
    }

    public boolean hasID() {
        return hasID;
    }

    public int getMapID() {
        return mapID;
    }

    public long getId() {
        return id;
    }

    public boolean hasPinLabel() {
        return hasPinLabel;
    }

    public int getPinLabel() {
        return pinLabel;
    }

    @Override
    public String toString() {
        return "TouchableItem{hasID=" + hasID + ", mapID=" + mapID + ", id=" + id + ", hasPinLabel=" + hasPinLabel + ", pinLabel=" + pinLabel + "}";
    }
}
