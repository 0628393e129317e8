/*
 * Holds the hub's device token answer as Gson fills it, and prints it in toString.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * Answer of device/get: the token that names this device at the hub.
 */
public class DeviceTokenResponse extends ElbedorHubResponse {
    /**
     * Null when the answer has no deviceToken field.
     */
    @Expose
    private String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public String toString() {
        return "DeviceTokenResponse{deviceToken='" + deviceToken + "'}";
    }
}
