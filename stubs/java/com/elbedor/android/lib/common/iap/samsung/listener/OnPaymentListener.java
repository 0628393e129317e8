/*
 * Stand-in for the Samsung in-app purchase helper library (Samsung IAP SDK), which the app keeps in
 * its own packages. The billing service is not rebuilt: see SamsungIapHelper.
 */
package com.elbedor.android.lib.common.iap.samsung.listener;

import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;

public interface OnPaymentListener {

    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
