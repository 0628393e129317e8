/*
 * Carries tags from a hub response together with the timestamp field inherited from
 * TimestampResponse. toString prints only the tags.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.ArrayList;

public class TagsResponse extends TimestampResponse {
  @Expose
  private ArrayList<HubTag> tags;

  public ArrayList<HubTag> getTags() {
    return tags;
  }

  public void setTags(ArrayList<HubTag> tags) {
    this.tags = tags;
  }

  @Override
  public String toString() {
    return "TagsResponse{" +
        "tags=" + tags +
        '}';
  }
}
