/*
 * Builds a GET to the hub's "device/get" path typed as DeviceTokenResponse, passing the trailing
 * flags true, false, false whose meaning ElbedorHubRequest defines.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;

public class DeviceTokenRequest extends ElbedorHubRequest<DeviceTokenResponse> {

    public DeviceTokenRequest(Response.Listener<DeviceTokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "device/get", DeviceTokenResponse.class, listener, errorListener, true, false, false);
    }
}
