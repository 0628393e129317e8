/*
 * Reports a position to the hub as a POST to "user/iamonlocation" holding the exposed lat and lon
 * values, with an EmptyHubResponse expected. The superclass's default flags apply.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class IAmOnLocationRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    private double lat;

    @Expose
    private double lon;

    /**
     * The coordinates are stored as given, with no range check on latitude or longitude.
     */
    public IAmOnLocationRequest(double lat, double lon, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/iamonlocation", EmptyHubResponse.class, listener, errorListener);
        this.lat = lat;
        this.lon = lon;
    }
}
