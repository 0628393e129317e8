/*
 * Pulls tags changed since a given moment as a GET on "tag/get", with all three trailing flags
 * false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TagsResponse;

import java.util.Date;

public class SyncTagsRequest extends ElbedorHubRequest<TagsResponse> {

    public SyncTagsRequest(Date sinceTimestamp, Response.Listener<TagsResponse> listener, Response.ErrorListener errorListener) {
        // Integer division truncates to seconds, so 1999 ms sends sinceTimestamp=1; a null Date
        // throws NullPointerException.
        super(Method.GET, "tag/get?sinceTimestamp="+sinceTimestamp.getTime()/1000, TagsResponse.class, listener, errorListener, false, false, false);
    }
}
