/*
 * Keeps the SDK's small persistent values in one private SharedPreferences file: strings by key,
 * the collected device metadata JSON, and two flags recording whether that metadata was collected
 * and sent. The preferences object is loaded once from BISDetector.appContext and cached, so that
 * context must be set before the first call.
 */
package com.talnodor.android.beacon.detector;

import android.content.Context;
import android.content.SharedPreferences;

class BISPersistentStorage {
    private static final String sharedPreferencesFile = "BIS_PERSISTENT_STORAGE";
    private static final String KEY_IS_DEVICE_METADATA_SENT = "KEY_IS_DEVICE_METADATA_SENT";
    private static final String KEY_IS_DEVICE_METADATA_COLLECTED = "KEY_IS_DEVICE_METADATA_COLLECTED";

    /**
     * Key under which storeDeviceMetaData and getDeviceMetaDataString keep the metadata JSON
     * string.
     */
    static final String KEY_DEVICE_METADATA = "KEY_DEVICEATLAS_DATA";
    static final String KEY_APIKEY = "BIS_API_KEY";

    private static SharedPreferences sharedPreferences;

    /**
     * Created on first use and cached in the static field for every later call.
     */
    private static SharedPreferences getSharedPreferences() {

        if (sharedPreferences == null) {
            sharedPreferences = BISDetector.appContext.getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    static void storeString(String key, String value) {
        SharedPreferences sharedPreferences = BISPersistentStorage.getSharedPreferences();
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putString(key, value);

        // commit writes synchronously before returning; its success result is ignored.
        sharedPreferencesEditor.commit();
    }

    static String getString(String key) {
        SharedPreferences sharedPreferences = BISPersistentStorage.getSharedPreferences();

        // Returns null when the key was never stored.
        return sharedPreferences.getString(key, null);
    }

    static boolean isdeviceMetaDataSent(){
        // Reads false until setDeviceMetaDataSent has stored a value.
        return getSharedPreferences().getBoolean(KEY_IS_DEVICE_METADATA_SENT, false);
    }

    static void setDeviceMetaDataSent(boolean isDataSent) {
        getSharedPreferences().edit().putBoolean(KEY_IS_DEVICE_METADATA_SENT, isDataSent).commit();
    }

    public static boolean isDeviceMetaDataCollected() {
        return getSharedPreferences().getBoolean(KEY_IS_DEVICE_METADATA_COLLECTED, false);
    }

    public static void setDeviceMetaDataCollected(boolean isDeviceMetaDataCollected) {
        getSharedPreferences().edit().putBoolean(KEY_IS_DEVICE_METADATA_COLLECTED, isDeviceMetaDataCollected).commit();
    }

    public static String getDeviceMetaDataString() {
        return getString(KEY_DEVICE_METADATA);

    }

    public static void storeDeviceMetaData(String jsonStr) {
        storeString(KEY_DEVICE_METADATA, jsonStr);
    }
}
