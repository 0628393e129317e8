/*
 * GET request to the image service for the popular images of one place, parsed into a
 * PopularImageResponse.
 */
package com.elbedor.android.lib.hub.requests.image;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.image.PopularImageResponse;

public class PopularImageRequest extends ElbedorImageServiceRequest<PopularImageResponse> {
  public PopularImageRequest(long uniqueid, Response.Listener<PopularImageResponse> listener, Response.ErrorListener errorListener) {
    // With uniqueid 42 the path becomes poi/42/image/popular. The base class's default timeout
    // applies.
    super(Method.GET, "poi/" + uniqueid + "/image/popular", PopularImageResponse.class, listener, errorListener);
  }
}
