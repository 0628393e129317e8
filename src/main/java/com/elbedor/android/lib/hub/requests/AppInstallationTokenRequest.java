package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;

public class AppInstallationTokenRequest extends ElbedorHubRequest<AppInstallationTokenResponse> {

    public AppInstallationTokenRequest(Response.Listener<AppInstallationTokenResponse> listener, Response.ErrorListener errorListener) {
        // Issues a GET to "appinstallation/get"; the three trailing flags are passed as true,
        // true, false, and their meaning is defined by ElbedorHubRequest.
        super(Method.GET, "appinstallation/get", AppInstallationTokenResponse.class, listener, errorListener, true,  true, false);
    }
}
