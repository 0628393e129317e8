/*
 * Stand-in for the Google Play Billing Library's client (com.android.billingclient.api.BillingClient).
 * The Play billing service is not rebuilt. This store answers unpaid: it sells nothing (no item
 * details, so no prices), the user owns nothing, and a purchase flow ends cancelled by the user.
 * Only a test's own call changes that: offerSku() puts an item on sale, completeNextPurchase()
 * lets the next purchase flow for an item on sale go through (the item is then owned),
 * addOwnedPurchase() makes the user own an item. Asynchronous answers arrive on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    // ---- the store (shared by every client, as the device has one store) ----

    private static final Map<String, SkuDetails> skusOnSale = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<String, Purchase>();
    private static boolean nextPurchaseCompletes = false;
    private static int orderCounter = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code;
        final List<SkuDetails> result = new ArrayList<SkuDetails>();
        if (!ready) {
            code = BillingResponse.SERVICE_UNAVAILABLE;
        } else {
            code = BillingResponse.OK;
            synchronized (BillingClient.class) {
                for (String sku : params.getSkusList()) {
                    SkuDetails details = skusOnSale.get(sku);
                    if (details != null && details.getType().equals(params.getSkuType())) {
                        result.add(details);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? result : null);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(ownedPurchases.values()));
        }
    }

    /**
     * Starts the purchase screen; its outcome arrives at the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_UNAVAILABLE;
        }
        final String sku = params.getSku();
        final int code;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (!skusOnSale.containsKey(sku)) {
                return BillingResponse.ITEM_UNAVAILABLE;
            }
            if (ownedPurchases.containsKey(sku)) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
            if (nextPurchaseCompletes) {
                nextPurchaseCompletes = false;
                Purchase purchase = newPurchase(sku);
                ownedPurchases.put(sku, purchase);
                code = BillingResponse.OK;
                purchases = new ArrayList<Purchase>();
                purchases.add(purchase);
            } else {
                code = BillingResponse.USER_CANCELED;
                purchases = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(code, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int found = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Map.Entry<String, Purchase> e : ownedPurchases.entrySet()) {
                if (e.getValue().getPurchaseToken().equals(purchaseToken)) {
                    ownedPurchases.remove(e.getKey());
                    found = BillingResponse.OK;
                    break;
                }
            }
        }
        final int code = ready ? found : BillingResponse.SERVICE_UNAVAILABLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static Purchase newPurchase(String sku) {
        orderCounter++;
        return new Purchase("GPA.standin-" + orderCounter, sku, System.currentTimeMillis(), "token-" + sku + "-" + orderCounter);
    }

    // ---- only for a test's own calls ----

    public static synchronized void offerSku(SkuDetails details) {
        skusOnSale.put(details.getSku(), details);
    }

    public static synchronized void completeNextPurchase() {
        nextPurchaseCompletes = true;
    }

    public static synchronized void addOwnedPurchase(String sku) {
        ownedPurchases.put(sku, newPurchase(sku));
    }

    public static synchronized void resetStore() {
        skusOnSale.clear();
        ownedPurchases.clear();
        nextPurchaseCompletes = false;
    }
}
