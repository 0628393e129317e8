/*
 * Sends the device's GMT offset as a POST to "user/timezone" with all base-class defaults. The
 * body is just {"gmtOffset": value}, and the reply is parsed as an EmptyHubResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class UpsyncUserTimezoneRequest extends ElbedorHubRequest<EmptyHubResponse> {
	@Expose
	private double gmtOffset;
	
	public UpsyncUserTimezoneRequest(double gmtOffset, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/timezone", EmptyHubResponse.class, listener, errorListener);
		this.gmtOffset = gmtOffset;
	}
}
