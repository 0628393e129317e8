/*
 * Stand-in for the Samsung in-app purchase helper library (Samsung IAP SDK), which the app keeps in
 * its own packages. The billing service is not rebuilt: see SamsungIapHelper.
 */
package com.elbedor.android.lib.common.iap.samsung.vo;

/**
 * A completed payment.
 */
public class PurchaseVo {

    private final String itemId;

    public PurchaseVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "PurchaseVo[itemId=" + itemId + "]";
    }
}
