package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * this class is for server calls that need to return the timestamp but might not return any other information
 */
public class TimestampResponse extends ElbedorHubResponse {
  /**
   * Stays null if the server sends no timestamp.
   */
  @Expose
  private Date timestamp;

  public Date getTimestamp() {
    return timestamp;
  }
}
