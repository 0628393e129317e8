/*
 * Sends a GET to "user/getfirstmessages" with the superclass's default flags and no body fields,
 * typed as EmptyHubResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class ScheduleFirstMessagesRequest extends ElbedorHubRequest<EmptyHubResponse> {

    public ScheduleFirstMessagesRequest(Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/getfirstmessages", EmptyHubResponse.class, listener, errorListener);
    }
}
