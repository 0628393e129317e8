/*
 * Holds the places parsed from a hub response. After Gson has finished, the postProcessParsing
 * hook lets each place parse its own meta data.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.ArrayList;

public class PoiDataResponse extends ElbedorHubResponse {
  @Expose
  private ArrayList<HubPlace> pois;

  public ArrayList<HubPlace> getPois() {
    return pois;
  }

  public void setPois(ArrayList<HubPlace> pois) {
    this.pois = pois;
  }

  @Override
  public void postProcessParsing(Gson gson) {
    // A missing list is skipped. Each place's parseMeta receives the same Gson instance.
    if (pois != null) for (HubPlace poi : pois) poi.parseMeta(gson);
  }

  @Override
  public String toString() {
    return "MessageContentResponse{" +
        "pois=" + pois +
        '}';
  }
}
