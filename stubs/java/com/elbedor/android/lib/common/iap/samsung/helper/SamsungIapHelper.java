/*
 * Stand-in for the Samsung in-app purchase helper library (Samsung IAP SDK,
 * SamsungIapHelper), which the app keeps in its own packages.
 * The billing service is not rebuilt. This store answers unpaid: the item list holds no items
 * and the inbox (owned items) is empty, and a payment does not complete (it answers "cancelled").
 * Only a test's own call can change that: offerItem() puts an item with its price on sale,
 * completeNextPayment() lets the next payment for an offered item go through (the item is then
 * owned), addOwnedItem() puts an item in the inbox. Answers arrive on the main looper, like the
 * real helper's callbacks.
 */
package com.elbedor.android.lib.common.iap.samsung.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamsungIapHelper {

    private static SamsungIapHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ItemVo> itemsOnSale = new LinkedHashMap<String, ItemVo>();
    private final Set<String> ownedItems = new LinkedHashSet<String>();
    private boolean nextPaymentCompletes = false;
    private int mode;

    private SamsungIapHelper() {
    }

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        instance.mode = mode;
        return instance;
    }

    /** The items on sale in [startNum, endNum] (1-based); itemType "10" = all types. */
    public void getItemList(int startNum, int endNum, String itemType, int mode, final OnGetItemListener listener, boolean showProgressDialog) {
        final ArrayList<ItemVo> result = new ArrayList<ItemVo>();
        synchronized (this) {
            int i = 0;
            for (ItemVo item : itemsOnSale.values()) {
                i++;
                if (i >= startNum && i <= endNum) {
                    result.add(item);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(ErrorVo.IAP_ERROR_NONE, ""), result);
            }
        });
    }

    /** The owned items among the comma-separated item ids. */
    public void getItemInboxList(String itemIds, final OnGetInboxListener listener, boolean showProgressDialog) {
        final List<String> asked = Arrays.asList(itemIds != null ? itemIds.split(",") : new String[0]);
        final ArrayList<InboxVo> result = new ArrayList<InboxVo>();
        synchronized (this) {
            for (String owned : ownedItems) {
                if (asked.contains(owned)) {
                    result.add(new InboxVo(owned));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(ErrorVo.IAP_ERROR_NONE, ""), result);
            }
        });
    }

    public void startPayment(final String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        final ErrorVo error;
        final PurchaseVo purchase;
        synchronized (this) {
            if (ownedItems.contains(itemId)) {
                error = new ErrorVo(ErrorVo.IAP_ERROR_ALREADY_PURCHASED, "Already purchased");
                purchase = null;
            } else if (nextPaymentCompletes && itemsOnSale.containsKey(itemId)) {
                nextPaymentCompletes = false;
                ownedItems.add(itemId);
                error = new ErrorVo(ErrorVo.IAP_ERROR_NONE, "");
                purchase = new PurchaseVo(itemId);
            } else {
                error = new ErrorVo(ErrorVo.IAP_PAYMENT_IS_CANCELED, "Payment canceled");
                purchase = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(error, purchase);
            }
        });
    }

    // ---- only for a test's own calls ----

    public synchronized void offerItem(ItemVo item) {
        itemsOnSale.put(item.getItemId(), item);
    }

    public synchronized void completeNextPayment() {
        nextPaymentCompletes = true;
    }

    public synchronized void addOwnedItem(String itemId) {
        ownedItems.add(itemId);
    }

    public synchronized void reset() {
        itemsOnSale.clear();
        ownedItems.clear();
        nextPaymentCompletes = false;
    }
}
