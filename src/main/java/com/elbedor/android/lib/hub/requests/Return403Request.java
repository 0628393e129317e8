/*
 * Sends a GET to "oauth/return403" with the superclass's default flags, typed as EmptyHubResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class Return403Request extends ElbedorHubRequest<EmptyHubResponse> {

    public Return403Request(Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "oauth/return403", EmptyHubResponse.class, listener, errorListener);
    }
}
