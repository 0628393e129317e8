/*
 * Holds a list of similar places from a hub response. Unlike PoiDataResponse, it does not override
 * postProcessParsing, so the places' meta data is not parsed here.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.List;

public class PoisSimilarResponse extends ElbedorHubResponse{
  @Expose
  List<HubPlace> pois;

  public List<HubPlace> getPois() {
    return pois;
  }

  public void setPois(List<HubPlace> pois) {
    this.pois = pois;
  }

  @Override
  public String toString() {
    return "PoisSimilarResponse{" +
        "pois=" + pois +
        '}';
  }
}
