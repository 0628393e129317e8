/*
 * Fetches the user's tags as a GET on "user/tag", typed as UserTagsResponse with the superclass's
 * default flags.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserTagsResponse;

public class SyncUserTagsRequest extends ElbedorHubRequest<UserTagsResponse> {

    public SyncUserTagsRequest(Response.Listener<UserTagsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/tag", UserTagsResponse.class, listener, errorListener);
    }
}
