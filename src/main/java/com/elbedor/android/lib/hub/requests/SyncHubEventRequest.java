/*
 * Uploads one HubEventRequestBody as a POST to "upload/bin" and expects a TimestampResponse. The
 * constructor serializes the event with the inherited gson, encrypts it through CryptorHelper and
 * keeps the Base64 text. getBody then sends that text as UTF-8 bytes instead of any body the
 * superclass would build.
 */
package com.elbedor.android.lib.hub.requests;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.CryptorHelper;
import com.elbedor.android.lib.hub.entities.HubEventRequestBody;
import com.elbedor.android.lib.hub.responses.TimestampResponse;

import java.nio.charset.Charset;

public class SyncHubEventRequest extends ElbedorHubRequest<TimestampResponse> {

    private String encryptedString;

    public SyncHubEventRequest(HubEventRequestBody hubEvent, Response.Listener<TimestampResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "upload/bin", TimestampResponse.class, listener, errorListener);
        // Relies on the superclass constructor having made gson ready, since it runs right after
        // super returns.
        String json = gson.toJson(hubEvent);
        // Encryption happens once here, so every retry sends the same bytes; trim drops the line
        // break Base64.DEFAULT appends.
        encryptedString = Base64.encodeToString(CryptorHelper.encrypt(json), Base64.DEFAULT).trim();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return encryptedString.getBytes(Charset.forName("UTF-8"));
    }
}
