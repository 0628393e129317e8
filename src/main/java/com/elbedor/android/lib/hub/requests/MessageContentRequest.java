/*
 * Requests the content of one message as a GET on "message/<id>/content" typed as
 * MessageContentResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.MessageContentResponse;

public class MessageContentRequest extends ElbedorHubRequest<MessageContentResponse> {

    public MessageContentRequest(Response.Listener<MessageContentResponse> listener, Response.ErrorListener errorListener, Long messageId) {
        // The id is formatted into the path, so 42 gives "message/42/content"; a null messageId
        // throws NullPointerException here.
        super(Method.GET, "message/"+messageId.toString()+"/content", MessageContentResponse.class, listener, errorListener);
    }
}
