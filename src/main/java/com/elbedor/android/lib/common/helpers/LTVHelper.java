/*
 * One entry point gathers a SKU's price details from the in-app purchase handler, turns the amount
 * into cents and sends a single tracking event. The event carries both the attributes and that
 * value. The cents rounding is in its own method.
 */
package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Lifetime value (LTV) of a purchase for the analytics: a completed purchase raises the
 * customer's value by the price the store charged.
 */
public class LTVHelper {

    private LTVHelper() {
    }

    /**
     * Tags the completed purchase ("In_app_purchase", completion state "Purchased") with its price,
     * raising the customer value by the price in cents (0 when the store gave no amount).
     */
    public static void sendLocalyticsEventWithLTV(String storeName, String sku, String trigger, String campaign) {
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        String price = null;
        Float amount = null;
        String currencyCode = null;
        // Without a handler, price, amount and currency stay null; the null values still go into
        // the map, and the value becomes 0.
        if (iapHandler != null) {
            price = iapHandler.getPrice(sku);
            amount = iapHandler.getPriceAmount(sku);
            currencyCode = iapHandler.getPriceCurrencyCode(sku);
        }
        final long valueCents = getValueInCents(amount);

        final Map<String, Object> attrs = new HashMap<>();
        attrs.put("in_app_purchase_name", sku);
        attrs.put("app_store", storeName);
        attrs.put("price", price);
        attrs.put("price_currency", currencyCode);
        attrs.put("ltv_cents", valueCents);
        attrs.put("in_app_purchase_completion_state", "Purchased");
        attrs.put("trigger", trigger);
        attrs.put("campaign", campaign);
        // The same cents value is sent twice: once as the "ltv_cents" attribute and once as the
        // event's value argument.
        TrackingManager.getInstance().tagEvent("In_app_purchase", attrs, valueCents);
    }

    static long getValueInCents(Float amount) {
        // The float is widened to double before scaling. For example, 4.99f gives 498.99997...,
        // which rounds to 499; a null amount gives 0.
        return amount != null ? Math.round(amount * 100.0) : 0L;
    }
}
