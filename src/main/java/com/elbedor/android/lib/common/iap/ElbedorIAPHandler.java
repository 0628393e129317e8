/*
 * Keeps one store-specific in-app purchase handler per process, together with the shared mapping
 * between products and store SKUs. getInstance reads the configured store once and builds the
 * matching subclass, handing it the listener last passed to setListener. Subclasses fill the
 * static maps in their constructors. Prices reported by a store are cached in a private
 * SharedPreferences file per store, so getPrice and the related getters answer from the last
 * successful query rather than from the store. Subclasses report outcomes through trackPurchase,
 * which tags analytics events using those cached prices.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.LTVHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ElbedorIAPHandler {
    /**
     * Filled by the subclass constructor. A product may map to null when the store sells no SKU
     * for it; setPrimarySkuForProduct chooses which linked SKU a product resolves to.
     */
    static final Map<String, ElbedorProduct> PRODUCT_FOR_SKU = new HashMap<>();
    static final Map<ElbedorProduct, String> SKU_FOR_PRODUCT = new HashMap<>();
    /**
     * The SKUs a subclass queries prices and inbox items for. It is built from PRODUCT_FOR_SKU's
     * keys, so only SKUs that map to a product appear.
     */
    static final List<String> ALL_KNOWN_SKUS = new ArrayList<>();

    private static ElbedorIAPHandler instance;
    /**
     * Set before the store check, so an unrecognised store is tried only once and every later call
     * returns null without retrying.
     */
    private static boolean hasInstance = false;
    /**
     * Held statically so that a handler created later by getInstance still receives a listener
     * registered before it existed.
     */
    private static ElbedorIAPListener listener;

    /**
     * Lazily creates the handler on the first call. Both branches pass the static listener, which
     * setListener may already have set.
     */
    public static synchronized ElbedorIAPHandler getInstance() {
        if (!hasInstance) {
            hasInstance = true;

            final String store = ElbedorBuildConfig.getIapStore();
            if ("play".equals(store)) {
                instance = new PlayIAPHandler(CityMaps2GoApplication.get(), listener);
            } else if ("samsung".equals(store)) {
                instance = new SamsungIAPHandler(CityMaps2GoApplication.get(), listener);
            }
        }
        return instance;
    }

    private static final String PREFERENCES_AMOUNT_SUFFIX = "_amount";
    private static final String PREFERENCES_CURRENCYCODE_SUFFIX = "_currencycode";

    private final SharedPreferences sharedPreferences;
    final LocalBroadcastManager localBroadcastManager;

    ElbedorIAPHandler(final CityMaps2GoApplication application) {
        // Prices live in a per-store file, e.g. "iapPrices_samsung", so cached prices from
        // different stores never mix. getStoreName is called here from the constructor, so
        // subclasses must answer it without relying on their own fields.
        sharedPreferences = application.getSharedPreferences("iapPrices_" + getStoreName(), Activity.MODE_PRIVATE);

        localBroadcastManager = LocalBroadcastManager.getInstance(application);
    }

    public String getSkuForProduct(ElbedorProduct product) {
        return SKU_FOR_PRODUCT.get(product);
    }

    public ElbedorProduct getProductForSku(String sku) {
        return PRODUCT_FOR_SKU.get(sku);
    }

    /**
     * Accepts only SKUs already linked to this product through PRODUCT_FOR_SKU. With the samsung
     * table, (PRO, "ProFeatures") passes, while (PREMIUM, "ProFeatures") throws, and so does an
     * unknown SKU, whose lookup is null. The map is static, so the change affects every caller.
     */
    public void setPrimarySkuForProduct(ElbedorProduct product, String sku) throws IllegalArgumentException {
        if (getProductForSku(sku) != product) {
            throw new IllegalArgumentException("SKU '" + sku + "' is linked to Product " + getProductForSku(sku) + ", not to " + product);
        }
        SKU_FOR_PRODUCT.put(product, sku);
    }

    /**
     * Writes up to three keys per SKU, e.g. "ProFeatures", "ProFeatures_currencycode" and
     * "ProFeatures_amount". A null amount skips the amount key. apply() persists asynchronously,
     * while reads made right after still see the in-memory values.
     */
    void setPriceForSku(String sku, String priceText, Float priceAmount, String priceCurrencyCode) {
        final SharedPreferences.Editor editor = sharedPreferences.edit()
                .putString(sku, priceText)
                .putString(sku + PREFERENCES_CURRENCYCODE_SUFFIX, priceCurrencyCode);

        if (priceAmount != null) {
            editor.putFloat(sku + PREFERENCES_AMOUNT_SUFFIX, priceAmount);
        }
        editor.apply();
    }

    public String getPrice(ElbedorProduct product) {
        // Resolves the product's primary SKU first, so a product without one, such as BASE on
        // samsung, yields null.
        return product == null ? null : getPrice(getSkuForProduct(product));
    }

    public String getPrice(String sku) {
        return sku != null ? sharedPreferences.getString(sku, null) : null;
    }

    public Float getPriceAmount(String sku) {
        // contains() is checked first so that a missing amount returns null rather than getFloat's
        // 0 default, which would be indistinguishable from a real zero price.
        return sku != null && sharedPreferences.contains(sku + PREFERENCES_AMOUNT_SUFFIX) ? sharedPreferences.getFloat(sku + PREFERENCES_AMOUNT_SUFFIX, 0.f) : null;
    }

    public String getPriceCurrencyCode(String sku) {
        return sku != null ? sharedPreferences.getString(sku + PREFERENCES_CURRENCYCODE_SUFFIX, null) : null;
    }

    /**
     * Stores the listener statically first, then calls getInstance, which may build the handler
     * and pass it the listener through the constructor; setListenerPrivate then sets the same
     * listener again. Both methods lock the class, and the nested lock is reentrant.
     */
    public static synchronized void setListener(final ElbedorIAPListener listener) {
        ElbedorIAPHandler.listener = listener;

        final ElbedorIAPHandler handler = getInstance();
        if (handler != null) {
            handler.setListenerPrivate(listener);
        }
    }

    abstract void setListenerPrivate(final ElbedorIAPListener listener);

    public abstract String getStoreName();
    public abstract void queryInventory();
    public abstract void consumeAllPurchases();
    public abstract void purchase(final Activity activity, final String sku, final String trigger, final String campaign);
    /**
     * Does nothing for a null product or for one without a primary SKU, and fires no listener
     * callback in that case.
     */
    public void purchase(final Activity activity, final ElbedorProduct product, final String trigger, final String campaign) {
        if (product != null) {
            final String sku = getSkuForProduct(product);
            if (sku != null) {
                purchase(activity, sku, trigger, campaign);
            }
        }
    }
    public abstract boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);

    /**
     * Successful non-restores go through LTVHelper.sendLocalyticsEventWithLTV, while restores and
     * failures are tagged directly. The price attribute is the cached text from getPrice, so it is
     * null until an inventory query has stored prices. Failed restores still carry the "Restored"
     * completion state, which separates them from failed purchases.
     */
    void trackPurchase(final String sku, final boolean isRestore, final boolean successful, final String failReason, final String trigger, final String campaign) {
        if (successful) {
            if (isRestore) {
                TrackingManager.getInstance().tagEvent("In_app_purchase", "in_app_purchase_name", sku, "app_store", getStoreName(), "price", getPrice(sku), "in_app_purchase_completion_state", "Restored", "trigger", trigger, "campaign", campaign);
            } else {
                LTVHelper.sendLocalyticsEventWithLTV(getStoreName(), sku, trigger, campaign);
            }
        } else {
            if (isRestore) {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", "in_app_purchase_name", sku, "app_store", getStoreName(), "price", getPrice(sku), "in_app_purchase_completion_state", "Restored", "trigger", trigger, "campaign", campaign, "fail_reason", failReason);
            } else {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", "in_app_purchase_name", sku, "app_store", getStoreName(), "price", getPrice(sku), "trigger", trigger, "campaign", campaign, "fail_reason", failReason);
            }
        }
    }
}
