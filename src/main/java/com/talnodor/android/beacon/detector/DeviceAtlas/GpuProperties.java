/*
 * Captures the GL vendor and renderer strings from a GL10 interface once and exposes them as a
 * two-key JSON object.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

class GpuProperties {
    private static final String TAG = GpuProperties.class.getName();

    public static final String VENDOR = "vendor";
    public static final String RENDERER = "renderer";

    private final String vendor;
    private final String renderer;

    /**
     * glGetString needs a current GL context, so this must be constructed on the GL thread, such
     * as inside a renderer callback.
     */
    public GpuProperties(GL10 gl) {
        vendor = gl.glGetString(javax.microedition.khronos.opengles.GL10.GL_VENDOR);
        renderer = gl.glGetString(javax.microedition.khronos.opengles.GL10.GL_RENDERER);
    }

    public JSONObject getProperties() throws JSONException {
        JSONObject props = new JSONObject();

        // A null string from the driver removes the key rather than storing null.
        props.put(VENDOR, vendor);
        props.put(RENDERER, renderer);

        return props;
    }

}
