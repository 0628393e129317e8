/*
 * Sells and restores in-app products through the Google Play billing client and reports each step
 * to one ElbedorIAPListener. The constructor fills the SKU tables and starts the connection.
 * queryInventory then stores each SKU's store details and prices and runs restorePurchases. Only
 * after that can purchase launch a billing flow, because the flow needs the stored SkuDetails. A
 * launched flow ends in onPurchasesUpdated, which reads the SKU, trigger and campaign that
 * purchase saved in the lastPurchase fields and clears them. The connected flag, set by the
 * connection callbacks, gates every store request.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app purchases through Google Play billing. A product is unlocked only for an item the
 * store reports as bought (not pending) or owned.
 */
class PlayIAPHandler extends ElbedorIAPHandler implements PurchasesUpdatedListener {

    /** PRO at the regular price */
    static final String SKU_PRO = "pro_features";
    /** PRO at the price tested by ABTestInAppPriceNov16 */
    static final String SKU_PRO_TIER2 = "pro_features_tier2";

    /**
     * Built once in the constructor; startConnection is only called there, so this handler never
     * connects a second time.
     */
    private final BillingClient billingClient;
    /**
     * Posts to the main looper, so the listener calls made from purchase() run on the UI thread
     * after purchase() has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** the store's details of each SKU on sale, needed to start its purchase */
    private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();

    /**
     * May be null; every callback checks it before use, and setListenerPrivate replaces it.
     */
    private ElbedorIAPListener listener;
    /**
     * False until onBillingSetupFinished reports OK. Any other code, or a disconnect, leaves it
     * false for the rest of this handler's life.
     */
    private boolean connected = false;

    /**
     * These three hold the arguments of the one billing flow in progress. They are set only when a
     * flow is actually launched and cleared by clearLastPurchase, so a second launch before the
     * first ends overwrites them.
     */
    private String lastPurchaseSku;
    private String lastPurchaseTrigger;
    private String lastPurchaseCampaign;

    PlayIAPHandler(@NonNull final CityMaps2GoApplication application, final ElbedorIAPListener listener) {
        super(application);

        // A null SKU means no Play item sells BASE or PREMIUM.
        SKU_FOR_PRODUCT.put(ElbedorProduct.BASE, null);
        SKU_FOR_PRODUCT.put(ElbedorProduct.PRO, SKU_PRO);
        SKU_FOR_PRODUCT.put(ElbedorProduct.PREMIUM, null);

        // Both PRO SKUs map to PRO, so buying either one unlocks the same product. SKU_FOR_PRODUCT
        // offers only SKU_PRO.
        PRODUCT_FOR_SKU.put(SKU_PRO, ElbedorProduct.PRO);
        PRODUCT_FOR_SKU.put(SKU_PRO_TIER2, ElbedorProduct.PRO);

        // queryInventory asks the store about this set, so both PRO SKUs get prices.
        ALL_KNOWN_SKUS.addAll(PRODUCT_FOR_SKU.keySet());

        // Stored before the connection starts, so onBillingSetupFinished can reach the listener.
        setListenerPrivate(listener);

        // On a non-play build the listener hears false first, and then the constructor throws, so
        // no handler is created.
        if (!"play".equals(ElbedorBuildConfig.getIapStore())) {
            if (listener != null) {
                listener.onInitializationFinished(false);
            }
            throw new RuntimeException("Cannot initialize the PlayIAPHandler on a non-play build!");
        }

        // Pending purchases are allowed, which is why both purchase loops check the purchase
        // state. setListener(this) routes flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(application).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                // Only OK counts as connected. Any other response code is passed to the listener
                // as a failed initialization.
                connected = responseCode == BillingClient.BillingResponseCode.OK;
                Logger.i("PlayIAPHandler.onBillingSetupFinished", "response " + responseCode);
                if (PlayIAPHandler.this.listener != null) {
                    PlayIAPHandler.this.listener.onInitializationFinished(connected);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects after this. queryInventory, purchase and consumeAllPurchases
                // then stop at their connected checks.
                connected = false;
                Logger.w("PlayIAPHandler", "billing service disconnected");
            }
        });
    }

    @Override
    public String getStoreName() {
        return "play";
    }

    @Override
    void setListenerPrivate(final ElbedorIAPListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the prices of all known SKUs, then restores what the user owns.
     */
    @Override
    public void queryInventory() {
        // Reports failure without asking the store when the connection is not up.
        if (!connected) {
            if (listener != null) {
                listener.onInventoryQueryFinished(false);
            }
            return;
        }
        // Only one-time INAPP items are queried; subscriptions are never asked for.
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(ALL_KNOWN_SKUS))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                final int responseCode = billingResult.getResponseCode();
                boolean success = false;
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.i("PlayIAPHandler.onSkuDetailsResponse", "Success");
                    if (skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            skuDetailsBySku.put(details.getSku(), details);
                            // The store gives prices in micros; for example 2990000 micros divided
                            // by 1000000 gives 2.99.
                            setPriceForSku(details.getSku(), details.getPrice(), details.getPriceAmountMicros() / 1000000f, details.getPriceCurrencyCode());
                        }
                    }
                    // The query counts as successful only if the restore also gets an OK answer.
                    // Prices read here stay stored even when the restore fails.
                    success = restorePurchases();
                } else {
                    Logger.e("PlayIAPHandler.onSkuDetailsResponse", "Failure: " + responseCode);
                }
                if (listener != null) {
                    listener.onInventoryQueryFinished(success);
                }
            }
        });
    }

    /**
     * Unlocks each product the user owns at the store and has not unlocked yet.
     * @return whether the store answered
     */
    private boolean restorePurchases() {
        final Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.e("PlayIAPHandler.restorePurchases", "Failure: " + result.getResponseCode());
            return false;
        }
        if (result.getPurchasesList() != null) {
            for (final Purchase purchase : result.getPurchasesList()) {
                // Pending or other non-bought purchases are skipped. A later restore unlocks them
                // once the store reports them as PURCHASED.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Acknowledged before the unlock check, so an item already unlocked on this device
                // is still acknowledged. The acknowledge request is asynchronous, and the unlock
                // does not wait for it.
                acknowledge(purchase);
                // One purchase may list several SKUs; each one is mapped and handled on its own.
                for (final String purchaseSku : purchase.getSkus()) {
                    final ElbedorProduct product = getProductForSku(purchaseSku);
                    if (product == null) {
                        Logger.e("PlayIAPHandler.restorePurchases", "Could not redeem purchase with sku '" + purchaseSku + "'");
                    } else if (!product.isUnlocked()) {
                        Logger.i("PlayIAPHandler.restorePurchases", "Redeeming purchase with sku '" + purchaseSku + "'");
                        trackPurchase(purchaseSku, true, true, null, null, null);
                        product.unlock(localBroadcastManager);
                        if (listener != null) {
                            listener.onPurchaseRestored(product);
                        }
                    } else {
                        Logger.i("PlayIAPHandler.restorePurchases", "Ignoring already redeemed purchase with sku '" + purchaseSku + "'");
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void purchase(final Activity activity, final String sku, final String trigger, final String campaign) {
        Logger.v("PlayIAPHandler", "purchase(" + sku + "," + trigger + "," + campaign + ")");
        // A null SKU returns silently, and the listener hears nothing.
        if (sku == null) {
            return;
        }
        final int responseCode;
        final SkuDetails details = skuDetailsBySku.get(sku);
        // The connection is checked before the details, so a disconnected client reports
        // SERVICE_UNAVAILABLE even for a SKU with no stored details.
        if (!connected) {
            responseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        } else if (details == null) {
            // the store has not told the item's details (the inventory was not queried or it is not on sale)
            responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        } else {
            // Saved only when the flow is launched, for onPurchasesUpdated to attribute the
            // outcome.
            lastPurchaseSku = sku;
            lastPurchaseTrigger = trigger;
            lastPurchaseCampaign = campaign;
            responseCode = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build()).getResponseCode();
        }

        // OK only means the flow started; success or failure comes later.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // the outcome arrives at onPurchasesUpdated
            return;
        }

        // Cleared on every failed launch, so a later onPurchasesUpdated is not attributed to this
        // SKU.
        clearLastPurchase();
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // not a real error, the restore unlocks the owned item
            Logger.i("PlayIAPHandler.purchase", "Item already owned, restoring purchases");
            // Posted, so the restore and the success report run on the main thread after
            // purchase() returns. Success is reported with the product mapped from sku, whatever
            // restorePurchases returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    restorePurchases();
                    if (listener != null) {
                        listener.onPurchaseCompleted(true, getProductForSku(sku), sku, trigger);
                    }
                }
            });
            return;
        }

        Logger.e("PlayIAPHandler.purchase", "could not start the purchase: " + responseCode);
        // The reason carries the raw code, for example "billing_response_" followed by the number
        // of ITEM_UNAVAILABLE.
        trackPurchase(sku, false, false, "billing_response_" + responseCode, trigger, campaign);
        // The listener first gets the message to show, then the failed completion.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseCouldNotBeStarted(R.string.common_error_occured);
                    listener.onPurchaseCompleted(false, getProductForSku(sku), sku, trigger);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        boolean succeeded = false;
        // Defaults to the launched purchase: if nothing gets unlocked below, the listener is told
        // about this product and SKU. Both are null when no launch was saved.
        ElbedorProduct product = getProductForSku(lastPurchaseSku);
        String sku = lastPurchaseSku;

        // An OK code with a null list takes the failure branch and is tracked with the OK code in
        // its reason.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                // If every purchase is pending, succeeded stays false and the listener hears of a
                // failed purchase.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // pending: not paid yet, it unlocks once the store reports it bought
                    Logger.i("PlayIAPHandler.onPurchasesUpdated", "Purchase pending: " + purchase.getSkus());
                    continue;
                }
                // Acknowledged before unlocking, the same order restorePurchases uses.
                acknowledge(purchase);
                for (final String purchaseSku : purchase.getSkus()) {
                    final ElbedorProduct purchasedProduct = getProductForSku(purchaseSku);
                    if (purchasedProduct != null) {
                        Logger.i("PlayIAPHandler.onPurchasesUpdated", "Purchase successful: " + purchaseSku);
                        trackPurchase(purchaseSku, false, true, null, lastPurchaseTrigger, lastPurchaseCampaign);
                        purchasedProduct.unlock(localBroadcastManager);
                        // When several SKUs unlock, the last one is the product reported to the
                        // listener.
                        product = purchasedProduct;
                        sku = purchaseSku;
                        succeeded = true;
                    } else {
                        Logger.e("PlayIAPHandler.onPurchasesUpdated", "Could not process purchase with sku '" + purchaseSku + "'");
                    }
                }
            }
        } else {
            // For example a user cancel gives "user_canceled", and any other code gives
            // "billing_response_" plus that code.
            final String failReason = responseCode == BillingClient.BillingResponseCode.USER_CANCELED ? "user_canceled" : "billing_response_" + responseCode;
            Logger.e("PlayIAPHandler.onPurchasesUpdated", "Failure: " + failReason);
            // Failures are tracked only when a launched purchase is known.
            if (lastPurchaseSku != null) {
                trackPurchase(lastPurchaseSku, false, false, failReason, lastPurchaseTrigger, lastPurchaseCampaign);
            }
        }

        if (listener != null) {
            listener.onPurchaseCompleted(succeeded, product, sku, lastPurchaseTrigger);
        }
        // Cleared after the listener call has read the trigger, so the next update starts with
        // nothing saved.
        clearLastPurchase();
    }

    /**
     * Confirms a bought item to the store, which otherwise refunds it after three days.
     */
    private void acknowledge(final Purchase purchase) {
        // Already-acknowledged purchases are skipped. An acknowledge that failed leaves
        // isAcknowledged false, so the next restorePurchases tries again.
        if (purchase.isAcknowledged()) {
            return;
        }
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.i("PlayIAPHandler.acknowledge", purchase.getSkus() + ": " + billingResult.getResponseCode());
            }
        });
    }

    private void clearLastPurchase() {
        lastPurchaseSku = null;
        lastPurchaseTrigger = null;
        lastPurchaseCampaign = null;
    }

    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // the billing client delivers its results to onPurchasesUpdated, not through the activity
        return false;
    }

    /**
     * Debug only: gives back everything the user owns at the store, so it can be bought again.
     */
    @Override
    public void consumeAllPurchases() {
        // Does nothing while disconnected. The response code is not checked; only a null list
        // stops it.
        if (!connected) {
            return;
        }
        final Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getPurchasesList() == null) {
            return;
        }
        // Every listed purchase is consumed, whatever its state. Products already unlocked locally
        // are not locked again here.
        for (final Purchase purchase : result.getPurchasesList()) {
            billingClient.consumeAsync(ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Logger.i("PlayIAPHandler.consumeAllPurchases", "consumed " + purchase.getSkus() + ": " + billingResult.getResponseCode());
                }
            });
        }
    }
}
