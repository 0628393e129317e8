/*
 * Reads the metrics and mode of an activity window's default display into a flat JSON object for
 * the device payload, storing the float metrics as doubles.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import org.json.JSONException;
import org.json.JSONObject;

class DisplayProperties {

    /**
     * Size and density of the default display, including system decorations.
     */
    public static JSONObject getProperties(Activity activity) throws JSONException {
        JSONObject props = new JSONObject();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        props.put("widthPixels", metrics.widthPixels);
        props.put("heightPixels", metrics.heightPixels);
        // put rejects a NaN or infinite double with JSONException, which then ends the whole
        // method.
        props.put("density", (double) metrics.density);
        props.put("densityDpi", metrics.densityDpi);
        props.put("scaledDensity", (double) metrics.scaledDensity);
        props.put("xdpi", (double) metrics.xdpi);
        props.put("ydpi", (double) metrics.ydpi);
        props.put("refreshRate", (double) display.getRefreshRate());
        // This is one of Surface.ROTATION_0 to ROTATION_270, stored as the constant's int value, 0
        // to 3.
        props.put("rotation", display.getRotation());
        return props;
    }
}
