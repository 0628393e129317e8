/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api); the billing
 * service is not rebuilt, see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
