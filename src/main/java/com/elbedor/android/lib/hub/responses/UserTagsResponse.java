/*
 * Read-only holder for the user tags parsed from a hub response. It has no setter, and toString
 * prints the list.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserTag;

import java.util.ArrayList;

public class UserTagsResponse extends ElbedorHubResponse {

  @Expose
  private ArrayList<HubUserTag> tags;

  public ArrayList<HubUserTag> getTags() {
    return tags;
  }

  @Override
  public String toString() {
    return "UserTagsResponse{" +
        "tags=" + tags +
        '}';
  }
}
