/*
 * Measures internal storage, and external storage when it is mounted, with StatFs, and stores the
 * byte counts under prefixed keys such as internalTotalBytes.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class StorageProperties {
    private static final String TAG = StorageProperties.class.getName();

    /**
     * Total and free bytes of internal (data) and external storage; a volume that cannot be read
     * is left out.
     */
    public static JSONObject getProperties() throws JSONException {
        JSONObject props = new JSONObject();
        putSizes(props, "internal", Environment.getDataDirectory());
        props.put("externalState", Environment.getExternalStorageState());
        // Only the exact MEDIA_MOUNTED state counts, so a read-only or absent volume keeps just
        // externalState.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            putSizes(props, "external", Environment.getExternalStorageDirectory());
        }
        return props;
    }

    private static void putSizes(JSONObject props, String prefix, File path) throws JSONException {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. The catch drops
            // that volume's two keys and lets the other volume still be measured.
            StatFs stat = new StatFs(path.getPath());
            props.put(prefix + "TotalBytes", stat.getTotalBytes());
            props.put(prefix + "AvailableBytes", stat.getAvailableBytes());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Could not stat " + path);
        }
    }
}
