/*
 * Read-only holder for the tips parsed from a hub response. It has no setter, so only
 * deserialization fills the list.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.util.ArrayList;

public class PoiExtraResponse extends ElbedorHubResponse {
  @Expose
  private ArrayList<HubTip> tips;

  public ArrayList<HubTip> getTips() {
    return tips;
  }

  @Override
  public String toString() {
    return "PoiExtraResponse{" +
        "tips=" + tips +
        '}';
  }
}
