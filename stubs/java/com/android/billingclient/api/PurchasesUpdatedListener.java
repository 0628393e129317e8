/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api); the billing
 * service is not rebuilt, see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** purchases is null unless responseCode is OK. */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
