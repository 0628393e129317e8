/*
 * Callback through which a finished redeem attempt hands its response on.
 */
package com.elbedor.android.lib.common.redeem;

/**
 * Gets the response of a redeem attempt on the UI thread; it decides when to run it.
 */
public interface RedeemResponseReceiver {

    void onRedeemResponseReceived(RedeemResponse response);
}
