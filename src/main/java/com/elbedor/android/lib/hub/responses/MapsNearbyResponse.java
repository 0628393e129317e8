/*
 * Holds the list of nearby maps that the hub returns for a maps/nearby request, as Gson fills it.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;

import java.util.ArrayList;

/**
 * Answer of maps/nearby: the maps near the asked location.
 */
public class MapsNearbyResponse extends ElbedorHubResponse {
    /**
     * Null, not empty, when the answer carries no nearbyMaps field, since Gson leaves absent
     * fields unset.
     */
    @Expose
    private ArrayList<HubNearbyMap> nearbyMaps;

    public ArrayList<HubNearbyMap> getNearbyMaps() {
        return nearbyMaps;
    }

    @Override
    public String toString() {
        return "MapsNearbyResponse{nearbyMaps=" + nearbyMaps + '}';
    }
}
