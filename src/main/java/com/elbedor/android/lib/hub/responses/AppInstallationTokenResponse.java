/*
 * Holds the app installation token parsed from a hub response. The field is marked with @Expose,
 * so Gson includes it, and toString prints the token in full.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class AppInstallationTokenResponse extends ElbedorHubResponse {
  @Expose
  private String appInstallationToken;

  public String getAppInstallationToken() {
    return appInstallationToken;
  }

  public void setAppInstallationToken(String appInstallationToken) {
    this.appInstallationToken = appInstallationToken;
  }

  @Override
  public String toString() {
    return "AppInstallationTokenResponse{" +
        "appInstallationToken='" + appInstallationToken + '\'' +
        '}';
  }
}
