/*
 * Builds the hub request for maps near a point. It carries the location as two exposed fields and
 * hands the parsed MapsNearbyResponse to the listener, or a failure to the error listener.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.MapsNearbyResponse;

/**
 * Asks the hub which maps lie near a location (POST maps/nearby with {lat, lon}); needs no user tokens.
 */
public class MapsNearbyRequest extends ElbedorHubRequest<MapsNearbyResponse> {

    @Expose
    private double lat;

    @Expose
    private double lon;

    /**
     * The three false flags go to ElbedorHubRequest unchanged; the coordinates are stored after
     * super returns.
     */
    public MapsNearbyRequest(double lat, double lon, Response.Listener<MapsNearbyResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "maps/nearby", MapsNearbyResponse.class, listener, errorListener, false, false, false);
        this.lat = lat;
        this.lon = lon;
    }
}
