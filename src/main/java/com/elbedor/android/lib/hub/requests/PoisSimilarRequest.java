/*
 * Fetches POIs similar to one POI as a GET on "poi/<uniqueId>/similar", with all three trailing
 * flags false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PoisSimilarResponse;

public class PoisSimilarRequest extends ElbedorHubRequest<PoisSimilarResponse> {
    public PoisSimilarRequest(long uniqueId, Response.Listener<PoisSimilarResponse> listener, Response.ErrorListener errorListener) {
        // The long is appended in decimal, so uniqueId 7 builds "poi/7/similar".
        super(Method.GET, "poi/"+uniqueId+"/similar", PoisSimilarResponse.class, listener, errorListener, false, false, false);
    }
}
