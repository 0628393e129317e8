/*
 * Records two user agent strings: the web view's default and the JVM's http.agent system property.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

class WebProperties {
    private static final String TAG = WebProperties.class.getName();

    /**
     * The web view's default user agent. Read without creating a WebView, as the collector runs on
     * the GL thread.
     */
    public static JSONObject getProperties(Activity activity) throws JSONException {
        JSONObject props = new JSONObject();
        try {
            // If this throws, the userAgent key is left out and httpAgent is still added.
            props.put("userAgent", WebSettings.getDefaultUserAgent(activity));
        } catch (RuntimeException e) {
            // no web view implementation on the device
            Log.d(TAG, "Could not read the user agent: " + e);
        }
        // When the property is unset, asString gives null, and org.json's put with a null value
        // removes the key, so httpAgent is absent.
        props.put("httpAgent", StrUtil.asString(System.getProperty("http.agent")));
        return props;
    }
}
