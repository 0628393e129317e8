/*
 * Sends a POST to "device/set" carrying one Google Play advertising id token and expecting an
 * EmptyHubResponse. The shorter superclass constructor is used, so the trailing flags take
 * ElbedorHubRequest's defaults.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class GoogleAdIdRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    private String googlePlayAdIdToken;

    public GoogleAdIdRequest(String googlePlayAdIdToken, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "device/set", EmptyHubResponse.class, listener, errorListener);
        this.googlePlayAdIdToken = googlePlayAdIdToken;
    }
}
