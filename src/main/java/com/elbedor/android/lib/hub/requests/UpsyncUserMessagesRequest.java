/*
 * Sends a list of user messages as a POST to "user/messages/update" using every base-class
 * default. The list is the only @Expose field, so the JSON body holds just a "messages" array, and
 * the reply is parsed as an EmptyHubResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.List;

public class UpsyncUserMessagesRequest extends ElbedorHubRequest<EmptyHubResponse> {
	@Expose
	private List<HubUserMessage> messages;
	
	public UpsyncUserMessagesRequest(List<HubUserMessage> messages, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/messages/update", EmptyHubResponse.class, listener, errorListener);
		this.messages = messages;
	}
}
