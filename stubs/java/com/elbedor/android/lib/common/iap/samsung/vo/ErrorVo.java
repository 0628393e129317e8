/*
 * Stand-in for the Samsung in-app purchase helper library (Samsung IAP SDK), which the app keeps in
 * its own packages. The billing service is not rebuilt: see SamsungIapHelper.
 */
package com.elbedor.android.lib.common.iap.samsung.vo;

/**
 * Result of a store call: 0 = success, other codes as the store defines them
 * (e.g. 1 = payment cancelled, -1003 = item already owned).
 */
public class ErrorVo {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;

    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString;
    }
}
