/*
 * Fetches the user's profile as a GET on "user/profile", typed as UserProfileResponse and using
 * the superclass's default flags.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

public class SyncUserProfileRequest extends ElbedorHubRequest<UserProfileResponse> {

    public SyncUserProfileRequest(Response.Listener<UserProfileResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/profile", UserProfileResponse.class, listener, errorListener);
    }
}
