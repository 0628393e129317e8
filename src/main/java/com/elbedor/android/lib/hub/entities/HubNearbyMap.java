/*
 * Holds one entry of the hub's nearby-maps answer, as Gson fills it: a map id and an optional
 * distance.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

/**
 * One map near a location, as the hub names it: the map's id and its distance, if the hub knows one.
 */
public class HubNearbyMap {
    @Expose
    private int mapId;
    /**
     * Boxed, so it stays null when the hub sends no distance for this map.
     */
    @Expose
    private Double distance;

    public int getMapId() {
        return mapId;
    }

    public Double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "HubNearbyMap{mapId=" + mapId + ", distance=" + distance + '}';
    }
}
