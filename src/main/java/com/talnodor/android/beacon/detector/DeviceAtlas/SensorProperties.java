/*
 * Lists every sensor the SensorManager reports as JSON, one object per sensor in the manager's
 * order, with a count alongside.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SensorProperties {

    /**
     * Every sensor of the device: {"count": n, "list": [{name, vendor, type, version, maximumRange,
     * resolution, power}, ...]}.
     */
    public static JSONObject getProperties(Activity activity) throws JSONException {
        JSONObject props = new JSONObject();
        JSONArray list = new JSONArray();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service the result is still valid: a count of 0 and an empty list.
        if (sm != null) {
            for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
                JSONObject s = new JSONObject();
                s.put("name", sensor.getName());
                s.put("vendor", sensor.getVendor());
                // The Sensor.TYPE_* int, for example 1 for an accelerometer.
                s.put("type", sensor.getType());
                s.put("version", sensor.getVersion());
                // A NaN or infinite float here makes put throw JSONException, which ends the whole
                // listing.
                s.put("maximumRange", (double) sensor.getMaximumRange());
                s.put("resolution", (double) sensor.getResolution());
                s.put("power", (double) sensor.getPower());
                list.put(s);
            }
        }
        // Taken from the built array, so it always matches the list's length.
        props.put("count", list.length());
        props.put("list", list);
        return props;
    }
}
