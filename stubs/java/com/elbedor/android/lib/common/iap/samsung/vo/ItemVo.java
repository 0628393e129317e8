/*
 * Stand-in for the Samsung in-app purchase helper library (Samsung IAP SDK), which the app keeps in
 * its own packages. The billing service is not rebuilt: see SamsungIapHelper.
 */
package com.elbedor.android.lib.common.iap.samsung.vo;

/**
 * An item the store sells, with its price.
 */
public class ItemVo {

    private final String itemId;
    private final String itemPriceString;
    private final Double itemPrice;
    private final String currencyCode;

    public ItemVo(String itemId, String itemPriceString, Double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemPriceString = itemPriceString;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
