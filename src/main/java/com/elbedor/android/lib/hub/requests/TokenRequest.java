/*
 * Asks "oauth/token" for a TokenResponse using a refresh token instead of the usual authorization.
 * It overrides the superclass's addAuthorizationHeader hook so the header reads "Refresh <token>",
 * and adds nothing when StringHelper reports the token empty.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.Map;

public class TokenRequest extends ElbedorHubRequest<TokenResponse> {

    private String refreshToken;

    public TokenRequest(String refreshToken, Response.Listener<TokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "oauth/token", TokenResponse.class, listener, errorListener, true, false, false);
        this.refreshToken = refreshToken;
    }

    /**
     * Does not call the superclass version, so whatever header that version would add is never set
     * for this request.
     */
    @Override
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
        if(!StringHelper.isEmpty(refreshToken)) {
            // A token "abc" yields the header value "Refresh abc"; put replaces any Authorization
            // entry already in the map.
            headers.put("Authorization", String.format("Refresh %1$s", refreshToken));
        }
    }
}
