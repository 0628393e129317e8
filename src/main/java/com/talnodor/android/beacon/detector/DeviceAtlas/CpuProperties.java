/*
 * Builds a JSON object of CPU facts from the Java runtime, a core count from sysfs, /proc/cpuinfo
 * and the first core's frequency limits, reading the files through FileUtil.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class CpuProperties {
    private static final String TAG = CpuProperties.class.getName();

    public static JSONObject getProperties() throws JSONException {
        JSONObject props = new JSONObject();

        props.put("availableProcessors", Runtime.getRuntime().availableProcessors());
        props.put("numCores", getNumCores());
        props.put("cpuInfo", FileUtil.loadAsString("/proc/cpuinfo"));
        // An unreadable cpuinfo gives an empty string, while a missing frequency file gives null,
        // and putting null into a JSONObject removes the key instead of storing it.
        props.put("cpuMinFreqKhz", FileUtil.loadFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"));
        props.put("cpuMaxFreqKhz", FileUtil.loadFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
        props.put("arch", StrUtil.asString(System.getProperty("os.arch")));

        return props;
    }

    /**
     * Counts entries whose whole name is cpu followed by digits, so cpu0 to cpu7 give 8 while
     * cpufreq and cpuidle are skipped; an unlistable directory gives 0.
     */
    private static int getNumCores() {
        //Will return total number of cores even while CPU in 'sleep' mode
        File dir = new File("/sys/devices/system/cpu/");
        int count = 0;
        try {
            String[] files = dir.list();
            if (files != null) {
                for (String fileName : files) {
                    if (Pattern.matches("cpu[0-9]+", fileName)) {
                        count++;
                    }
                }
            }
        } catch (SecurityException se) {
            Log.d(TAG, "Could not access dir " + dir.toString());
        }

        return count;
    }
}
