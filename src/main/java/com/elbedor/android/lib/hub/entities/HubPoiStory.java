/*
 * Holds one POI of a story message, as Gson fills it from the hub's answer: only its unique id.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

/**
 * One POI of a POI story message (message/<id>/content), named by its unique id.
 */
public class HubPoiStory {
    @Expose
    private long uniqueId;

    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "HubPoiStory{uniqueId=" + uniqueId + '}';
    }
}
