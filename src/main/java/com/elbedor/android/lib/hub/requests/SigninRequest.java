/*
 * Signs in with a POST to "auth/signin" that yields a TokenResponse. Each credentials subclass
 * sets a numeric type taken from a HubUser.Type ordinal and adds its own exposed fields. When a
 * SigninRequest is serialized, GsonPostProcessor copies the credentials' JSON properties onto the
 * request's top-level object, so they appear flat rather than nested. On deserialization it
 * rebuilds the credentials from that same JSON.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import io.gsonfire.PostProcessor;

import java.util.Map;

public class SigninRequest extends ElbedorHubRequest<TokenResponse> {

    private Credentials credentials;

    public SigninRequest(Credentials credentials, Response.Listener<TokenResponse> listener, Response.ErrorListener errorListener) {
        // Unlike most requests here, the trailing flags are false, true, true; their meaning is
        // defined by ElbedorHubRequest.
        super(Method.POST, "auth/signin", TokenResponse.class, listener, errorListener, false, true, true);
        this.credentials = credentials;
    }

    public static abstract class  Credentials {

        @Expose
        private int type;

        /**
         * Being private, this constructor can be called only from classes nested in SigninRequest,
         * so the three subclasses below are the only credential kinds.
         */
        private Credentials(int type) {
            this.type = type;
        }
    }

    public static class AnonymousCredentials extends Credentials {
        public AnonymousCredentials() {
            // The type code is the enum's ordinal position, so reordering HubUser.Type changes the
            // number sent for every credential kind.
            super(HubUser.Type.ANONYMOUS.ordinal());
        }
    }

    public static class EmailCredentials extends Credentials {

        @Expose
        private String email;

        /**
         * Written under the JSON key "password" although it holds an already hashed value; callers
         * must hash before constructing.
         */
        @Expose
        @SerializedName("password")
        private String hashedPassword;

        public EmailCredentials(String email, String hashedPassword) {
            super(HubUser.Type.EMAIL.ordinal());
            this.email = email;
            this.hashedPassword = hashedPassword;
        }
    }

    public static class FacebookCredentials extends Credentials {

        @Expose
        private String facebookAccessToken;

        public FacebookCredentials(String facebookAccessToken) {
            super(HubUser.Type.FACEBOOK.ordinal());
            this.facebookAccessToken = facebookAccessToken;
        }
    }

    /**
     * Flattens the serialized credentials' fields into the request's JSON object and reads them back on deserialization.
     */
    static class GsonPostProcessor implements PostProcessor<SigninRequest> {

        @Override
        public void postDeserialize(SigninRequest result, JsonElement src, Gson gson) {
            // Reads the same flat JSON back as Credentials, since postSerialize placed the
            // credential fields beside the request's own.
            result.credentials = gson.fromJson(src, Credentials.class);
        }

        @Override
        public void postSerialize(JsonElement result, SigninRequest src, Gson gson) {
            // Non-object results are left untouched, and so are credentials that do not serialize
            // to an object.
            if (result.isJsonObject()) {
                JsonObject resultObject = result.getAsJsonObject();
                JsonElement signinRequest = gson.toJsonTree(src.credentials);
                if (signinRequest.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : signinRequest.getAsJsonObject().entrySet()) {
                        // JsonObject.add replaces an existing key, so a credential field sharing a
                        // request field's name overwrites it; EmailCredentials adds type, email
                        // and password.
                        resultObject.add(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
