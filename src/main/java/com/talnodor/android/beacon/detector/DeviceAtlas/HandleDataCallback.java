/*
 * A single callback method, so a caller can pass an anonymous class or a lambda.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import org.json.JSONObject;

/**
 * Receives the collected device payload ({"info": {...}, "data": {...}}) once collection is done.
 */
public interface HandleDataCallback {

    void handleData(JSONObject all);
}
