/*
 * Implements the store handler for the samsung billing app on top of SamsungIapHelper, whose
 * asynchronous results arrive on this object's three listener interfaces. Only PRO is sold, under
 * the SKU "ProFeatures". A purchase first queries the owned-items inbox, so an item already owned
 * is restored instead of charged. onGetItemInbox then starts payment if the product is still
 * locked, and onPayment unlocks it and reports to the ElbedorIAPListener. Price queries land in
 * onGetItem, which caches prices through setPriceForSku. Both entry points first require the
 * installed billing package to reach a minimum versionCode and otherwise report failure.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.samsung.helper.SamsungIapHelper;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SamsungIAPHandler extends ElbedorIAPHandler implements OnPaymentListener, OnGetItemListener, OnGetInboxListener {

    /**
     * The mode handed to the helper at creation and to every getItemList call, so both use the
     * same value.
     */
    private static final int MODE = "release".equals("release") ? 0 : 1;

    /**
     * Assigned only after the build check passes, so every constructed handler has it; purchase
     * still guards against null.
     */
    private final SamsungIapHelper vendorIapHelper;

    private ElbedorIAPListener listener;
    /**
     * Set by purchase before the inbox query and consumed by onGetItemInbox, which starts payment
     * for it. While it is null, an inbox query only restores items.
     */
    private String skuToPurchaseAfterInboxQuery = null;

    /**
     * Kept from purchase until onPayment reports the result and clears them. A second purchase
     * before then overwrites them, so attribution assumes one purchase in flight.
     */
    private String lastPurchaseTrigger;
    private String lastPurchaseCampaign;

    SamsungIAPHandler(@NonNull final CityMaps2GoApplication application, final ElbedorIAPListener listener) {
        super(application);

        // BASE and PREMIUM map to null, so getPrice returns null for them and purchase with a
        // product does nothing. Only "ProFeatures" ends up in ALL_KNOWN_SKUS.
        SKU_FOR_PRODUCT.put(ElbedorProduct.BASE, null);
        SKU_FOR_PRODUCT.put(ElbedorProduct.PRO, "ProFeatures");
        SKU_FOR_PRODUCT.put(ElbedorProduct.PREMIUM, null);

        PRODUCT_FOR_SKU.put("ProFeatures", ElbedorProduct.PRO);

        ALL_KNOWN_SKUS.addAll(PRODUCT_FOR_SKU.keySet());

        // ---------------------------------------------------------------------
        // BEGIN samsung IAP
        // ---------------------------------------------------------------------
        setListenerPrivate(listener);

        // The listener was set just above so that it can still be told initialization failed
        // before the exception propagates out of getInstance.
        if (!"samsung".equals(ElbedorBuildConfig.getIapStore())) {
            if (listener != null) {
                listener.onInitializationFinished(false);
            }
            throw new RuntimeException("Cannot initialize the SamsungIAPHandler on a non-samsung build!");
        }

        vendorIapHelper = SamsungIapHelper.getInstance(application, MODE);

        // Success is reported right after the helper is obtained. The billing app's version is
        // only checked later, in queryInventory and purchase.
        if (listener != null) {
            listener.onInitializationFinished(true);
        }

        // ---------------------------------------------------------------------
        // END samsung IAP
        // ---------------------------------------------------------------------
    }

    @Override
    public String getStoreName() {
        return "samsung";
    }

    @Override
    public void setListenerPrivate(final ElbedorIAPListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGetItem(final ErrorVo error, final ArrayList<ItemVo> items) {
        boolean foundAny = false;
        if (error != null) {
            if (error.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItem", "Success");

                if (items != null) {
                    Map<String, ItemVo> vendorProducts = new HashMap<>();
                    for (ItemVo vendorProduct : items) {
                        vendorProducts.put(vendorProduct.getItemId(), vendorProduct);
                    }

                    final List<String> missingSkus = new ArrayList<>();
                    for (String sku: ALL_KNOWN_SKUS) {
                        final ItemVo vendorProduct = vendorProducts.get(sku);
                        if (vendorProduct != null) {
                            String priceString = vendorProduct.getItemPriceString();
                            // getItemPrice may be null, in which case setPriceForSku writes no
                            // amount key.
                            Float amount = vendorProduct.getItemPrice() != null ? vendorProduct.getItemPrice().floatValue() : null;
                            String currencyCode = vendorProduct.getCurrencyCode();

                            setPriceForSku(sku, priceString, amount, currencyCode);
                        }
                    }
                }


                foundAny = true;
            } else {
                Logger.e("SamsungIAPHandler.onGetItem", "Failure: " + error.dump());
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItem", "Failure: null");
        }

        if (listener != null) {
            listener.onInventoryQueryFinished(foundAny);
        }
    }

    @Override
    public void onGetItemInbox(ErrorVo error, ArrayList<InboxVo> inboxList) {
        if (error != null) {
            if (error.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItemInbox", "Success");
                if (inboxList != null) {
                    // Each owned item is handled in one of three ways. An unmapped one is logged.
                    // A still-locked one is tracked as a restore without trigger or campaign,
                    // unlocked and reported through onPurchaseRestored. An already unlocked one is
                    // ignored, so repeating the query never unlocks twice.
                    for (final InboxVo vendorPurchase : inboxList) {
                        final ElbedorProduct product = getProductForSku(vendorPurchase.getItemId());
                        if (product == null) {
                            Logger.e("SamsungIAPHandler.onGetItemInbox", "Could not redeem purchase with sku '" + vendorPurchase.getItemId() + "'");
                        } else if (!product.isUnlocked()) {
                            Logger.i("SamsungIAPHandler.onGetItemInbox", "Redeeming purchase with sku '" + vendorPurchase.getItemId() + "'");
                            trackPurchase(vendorPurchase.getItemId(), true, true, null, null, null);
                            product.unlock(localBroadcastManager);

                            if (listener != null) {
                                listener.onPurchaseRestored(product);
                            }
                        } else {
                            Logger.e("SamsungIAPHandler.onGetItemInbox", "Ignoring already redeeemed purchase with sku '" + vendorPurchase.getItemId() + "'");
                        }
                    }
                }

            } else {
                Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: " + error.dump());
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: null");

        }


        // Runs whether or not the inbox query succeeded. If the inbox just restored the product,
        // isUnlocked is now true and no payment starts.
        if (skuToPurchaseAfterInboxQuery != null) {
            final ElbedorProduct product = getProductForSku(skuToPurchaseAfterInboxQuery);
            if (!product.isUnlocked()) {
                final String sku = skuToPurchaseAfterInboxQuery;
                // Cleared before posting so that a later inbox result, such as the one onPayment
                // requests on code -1003, cannot start payment again. Posting to the current
                // thread's looper starts payment only after this callback has returned.
                skuToPurchaseAfterInboxQuery = null;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        vendorIapHelper.startPayment(sku, true, SamsungIAPHandler.this);
                    }
                });
            }
        }
    }

    @Override
    public void onPayment(final ErrorVo error, final PurchaseVo vendorPurchase) {
        boolean succeeded = false;
        if (error != null) {
            final ElbedorProduct product;
            if (vendorPurchase != null) {
                product = getProductForSku(vendorPurchase.getItemId());
            } else {
                product = null;
            }

            // Code 0 sets succeeded even when the SKU maps to no product; in that case nothing is
            // tracked or unlocked.
            if (error.getErrorCode() == 0) {
                Logger.d("SamsungIAPHandler", "onPayment: " + vendorPurchase);
                if (vendorPurchase != null && product != null) {
                    Logger.i("SamsungIAPHandler.onPayment", "1 Purchase successful.");
                    trackPurchase(vendorPurchase.getItemId(), false, true, null, lastPurchaseTrigger, lastPurchaseCampaign);
                    product.unlock(localBroadcastManager);
                } else {
                    Logger.e("SamsungIAPHandler.onPayment", "Could not process purchase with sku '" + (vendorPurchase != null ? vendorPurchase.getItemId() : null) + "'");
                }
                succeeded = true;
            } else if (error.getErrorCode() == -1003) { //not a real error, the inventory query unlocks the owned item
                Logger.i("SamsungIAPHandler.onPayment", "Item already owned, launching inventory query");
                // The pending SKU was cleared before startPayment ran, so this inbox query only
                // restores the owned item and starts no further payment.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        vendorIapHelper.getItemInboxList(TextUtils.join(",", ALL_KNOWN_SKUS), SamsungIAPHandler.this, false);
                    }
                });
                succeeded = true;
            } else {


                Logger.e("SamsungIAPHandler.onPayment", "Failure: " + error.dump());
            }
        } else {
            Logger.e("SamsungIAPHandler.onPayment", "Failure: null");
        }

        if (listener != null) {
            // Called for every outcome, including a null error. The product is looked up again
            // from the SKU, so an unmapped SKU is reported with a null product.
            listener.onPurchaseCompleted(succeeded, vendorPurchase != null ? getProductForSku(vendorPurchase.getItemId()) : null, vendorPurchase != null ? vendorPurchase.getItemId() : null, lastPurchaseTrigger);
        }

        // Cleared after every result so the next purchase never inherits stale attribution.
        lastPurchaseTrigger = null;
        lastPurchaseCampaign = null;
    }

    @Override
    public void purchase(final Activity activity, final String sku, final String trigger, final String campaign) {
        Logger.v("SamsungIAPHandler", "purchase("+sku+","+trigger+","+campaign+")");
        // A null SKU or a missing helper returns without any listener callback.
        if(sku == null) {
            return;
        }
        if (vendorIapHelper == null) {
            return;
        }

        final PackageManager pkgMgr = activity.getPackageManager();
        try {
            final PackageInfo pkgInfo = pkgMgr.getPackageInfo("com.sec.android.app.billing", 0);
            // Only a billing package at or above this versionCode is used. A missing package lands
            // in the catch block and falls through to the same failure path as an older one.
            if (pkgInfo.versionCode >= 400000000) {
                lastPurchaseTrigger = trigger;
                lastPurchaseCampaign = campaign;
                skuToPurchaseAfterInboxQuery = sku;
                // Payment does not start here: the inbox query runs first, and onGetItemInbox
                // starts payment for the pending SKU.
                vendorIapHelper.getItemInboxList(TextUtils.join(",", ALL_KNOWN_SKUS), SamsungIAPHandler.this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // billing app missing, handled below like an outdated one
        }
        // Posted so the listener receives onPurchaseCouldNotBeStarted and then
        // onPurchaseCompleted(false) after purchase has returned. The trigger is passed on, but
        // the campaign is not.
        new Handler().post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPurchaseCouldNotBeStarted(R.string.samsung_billing_outdated);
                    listener.onPurchaseCompleted(false, getProductForSku(sku), sku, trigger);
                }

            }
        });

    }

    @Override
    public void queryInventory() {
        final PackageManager pkgMgr = CityMaps2GoApplication.get().getPackageManager();
        try {
            final PackageInfo pkgInfo = pkgMgr.getPackageInfo("com.sec.android.app.billing", 0);
            if (pkgInfo.versionCode >= 400000000) {
                // Results arrive asynchronously in onGetItem, which then calls
                // onInventoryQueryFinished.
                vendorIapHelper.getItemList(1, ALL_KNOWN_SKUS.size(), "10", MODE, this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // billing app missing, report the query as failed
        }
        // Reported synchronously, unlike the success path, which reports from the onGetItem
        // callback.
        if(listener != null) {
            listener.onInventoryQueryFinished(false);
        }
    }

    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Never claims an activity result; this handler receives purchase outcomes through the
        // helper's onPayment callback instead.
        return false;
    }

    @Override
    public void consumeAllPurchases() {
    }

}
