/*
 * Base class for requests to the hub's image service. Both constructors pass the image service,
 * HTTP method, API path, response class and listeners up to ElbedorHubRequest, and always set the
 * three trailing boolean flags to false.
 */
package com.elbedor.android.lib.hub.requests.image;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

public abstract class ElbedorImageServiceRequest<ResponseType extends ElbedorHubResponse> extends ElbedorHubRequest<ResponseType> {
  protected ElbedorImageServiceRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
    // Uses a fixed default timeout of 60000. Subclasses that need a different value call the
    // second constructor.
    super(ElbedorHub.Service.IMAGE, method, apicall, responseTypeClass, listener, errorListener, 60000, false, false, false);
  }

  protected ElbedorImageServiceRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int initialRequestTimeout) {
    super(ElbedorHub.Service.IMAGE, method, apicall, responseTypeClass, listener, errorListener, initialRequestTimeout, false, false, false);
  }
}
