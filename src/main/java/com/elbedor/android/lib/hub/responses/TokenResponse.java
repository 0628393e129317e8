/*
 * Holds the tokens and user id that the hub returns after signing in or refreshing, as Gson fills
 * them.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * Answer of oauth/token and auth/signin: the access and refresh tokens and the hub user they belong to.
 */
public class TokenResponse extends ElbedorHubResponse {
    @Expose
    private String accessToken;
    @Expose
    private String refreshToken;
    /**
     * Boxed, so it stays null when the answer has no user id.
     */
    @Expose
    private Long userId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Prints only the user id, so the access and refresh tokens never appear in the string.
        return "TokenResponse{userId=" + userId + '}';
    }
}
