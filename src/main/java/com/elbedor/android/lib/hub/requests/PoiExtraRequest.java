/*
 * Fetches extra data for one POI as a GET on "poi/<uniqueId>/extra", with all three trailing flags
 * false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PoiExtraResponse;

public class PoiExtraRequest extends ElbedorHubRequest<PoiExtraResponse> {
    public PoiExtraRequest(long uniqueId, Response.Listener<PoiExtraResponse> listener, Response.ErrorListener errorListener) {
        // The long is appended in decimal, so uniqueId 7 builds the path "poi/7/extra".
        super(Method.GET, "poi/"+uniqueId+"/extra", PoiExtraResponse.class, listener, errorListener, false, false, false);
    }
}
