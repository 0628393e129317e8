package com.elbedor.android.lib.hub.responses;

import com.google.gson.Gson;

/**
 * Base of all hub responses; subclasses override the hook for extra parsing.
 */
public class ElbedorHubResponse {
  public void postProcessParsing(Gson gson) {
      //do nothing at this level
  }
}
