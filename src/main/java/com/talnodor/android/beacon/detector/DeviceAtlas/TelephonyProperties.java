/*
 * Copies the TelephonyManager's phone type, SIM state and operator fields into a JSON object.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

class TelephonyProperties {

    /**
     * Phone type and the operators of network and SIM (none of these need a permission). Empty
     * when the device has no telephony.
     */
    public static JSONObject getProperties(Activity activity) throws JSONException {
        JSONObject props = new JSONObject();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives an empty object, not null.
        if (tm == null) {
            return props;
        }
        // A TelephonyManager.PHONE_TYPE_* int; simState below is likewise a SIM_STATE_* int.
        props.put("phoneType", tm.getPhoneType());
        // The operator fields are strings, such as the numeric MCC plus MNC code, and none is
        // checked for being empty.
        props.put("networkOperator", tm.getNetworkOperator());
        props.put("networkOperatorName", tm.getNetworkOperatorName());
        props.put("networkCountryIso", tm.getNetworkCountryIso());
        props.put("simOperator", tm.getSimOperator());
        props.put("simOperatorName", tm.getSimOperatorName());
        props.put("simCountryIso", tm.getSimCountryIso());
        props.put("simState", tm.getSimState());
        return props;
    }
}
