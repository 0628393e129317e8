/*
 * Extracts the total memory line from /proc/meminfo into a JSON object with the single key
 * memTotal.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MemoryProperties {
    private static final String MEM_INFO_PATH = "/proc/meminfo";
    private static final String MEM_TOTAL = "memTotal";

    public static JSONObject getProperties() throws JSONException {
        JSONObject props = new JSONObject();

        List<String> lines = FileUtil.loadLines(MEM_INFO_PATH);
        for (String s : lines) {
            // Splits at the first colon only: a line MemTotal: 3801420 kB gives key MemTotal,
            // matched case-insensitively, and value 3801420 kB; the loop stops at the first match
            // and a missing file gives an empty object.
            String[] keyVal = s.split(":", 2);
            if (keyVal.length != 2) continue;
            String key = keyVal[0].trim();
            if (key.toLowerCase().equals(MEM_TOTAL.toLowerCase())) {
                props.put(MEM_TOTAL, keyVal[1].trim());
                break;
            }
        }

        return props;
    }
}
