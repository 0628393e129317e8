/*
 * Result type of PopularImageRequest. It holds the image objects Gson parses from the image
 * service reply, offers only a getter, and lists them in toString.
 */
package com.elbedor.android.lib.hub.responses.image;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import java.util.List;

public class PopularImageResponse extends ElbedorHubResponse {
	@Expose
	private List<ImageObject> images;

	public List<ImageObject> getImages() {
		return images;
	}

	@Override
	public String toString() {
		return "PopularImageResponse{" +
				"images=" + images +
				'}';
	}
}
