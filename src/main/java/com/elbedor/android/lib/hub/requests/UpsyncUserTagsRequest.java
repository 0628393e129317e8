/*
 * Sends the user's tags as a POST to "user/tag" with the base-class defaults and an
 * EmptyHubResponse reply. Only the @Expose "tags" list is written, so the body is a single-key
 * JSON object.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.List;

public class UpsyncUserTagsRequest extends ElbedorHubRequest<EmptyHubResponse> {
	@Expose
	private List<HubUserTag> tags;
	
	public UpsyncUserTagsRequest(List<HubUserTag> tags, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/tag", EmptyHubResponse.class, listener, errorListener);
		this.tags = tags;
	}
}
