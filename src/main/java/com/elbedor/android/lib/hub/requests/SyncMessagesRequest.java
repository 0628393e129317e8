/*
 * Pulls messages changed since a given moment as a GET on "user/messages", typed as
 * MessagesResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.MessagesResponse;

import java.util.Date;

public class SyncMessagesRequest extends ElbedorHubRequest<MessagesResponse> {

    public SyncMessagesRequest(Date sinceTimestamp, Response.Listener<MessagesResponse> listener, Response.ErrorListener errorListener) {
        // Milliseconds become whole seconds by integer division, so getTime() 1234567 sends
        // sinceTimestamp=1234; a null Date throws NullPointerException.
        super(Method.GET, "user/messages?sinceTimestamp="+sinceTimestamp.getTime()/1000, MessagesResponse.class, listener, errorListener);
    }
}
