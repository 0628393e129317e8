package com.elbedor.android.lib.common.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The purchase path of the Play build (IAP_STORE "play") with the real billing client and no Play Store. */
@RunWith(RobolectricTestRunner.class)
public class ElbedorIAPHandlerTest {

    /** what the screen that sells hears */
    private final List<String> heard = new ArrayList<>();
    private final ElbedorIAPListener listener = new ElbedorIAPListener() {
        @Override
        public void onInitializationFinished(boolean success) {
            heard.add("init " + success);
        }

        @Override
        public void onInventoryQueryFinished(boolean success) {
            heard.add("inventory " + success);
        }

        @Override
        public void onPurchaseRestored(ElbedorProduct product) {
            heard.add("restored " + product);
        }

        @Override
        public void onPurchaseCompleted(boolean success, ElbedorProduct product, String sku, String trigger) {
            heard.add("purchase " + success + " " + product + " " + sku + " " + trigger);
        }

        @Override
        public void onPurchaseCouldNotBeStarted(int messageResId) {
            heard.add("not started");
        }
    };

    private ElbedorIAPHandler handler;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        ElbedorIAPHandler.setListener(listener);
        handler = ElbedorIAPHandler.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // no Play Store under Robolectric: the real client's setup fails, so the store answers unpaid
        waitHeard("init false");
    }

    private void waitHeard(final String what) throws Exception {
        CommonTestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains(what);
            }
        });
    }

    @Test
    public void theStoreAnswersUnpaidSoNothingUnlocks() throws Exception {
        assertEquals("play", handler.getStoreName());
        handler.queryInventory();
        waitHeard("inventory false");
        assertNull(handler.getPrice(ElbedorProduct.PRO));

        handler.purchase(activity, ElbedorProduct.PRO, "drawer", null);
        waitHeard("not started");
        assertTrue(heard.contains("purchase false PRO pro_features drawer"));
        assertFalse(ElbedorProduct.PRO.isUnlocked());
        assertFalse(AppFeatureManager.getInstance().hasProductPro());
    }

    @Test
    public void aPurchaseTheStoreReportsUnlocksPro() throws Exception {
        final BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        final PurchasesUpdatedListener store = (PurchasesUpdatedListener) handler;

        // pending: not paid yet
        store.onPurchasesUpdated(ok, Collections.singletonList(purchase("pro_features_tier2", 4)));
        assertTrue(heard.contains("purchase false null null null"));
        assertFalse(ElbedorProduct.PRO.isUnlocked());

        store.onPurchasesUpdated(ok, Collections.singletonList(purchase("pro_features_tier2", 0)));
        assertTrue(heard.contains("purchase true PRO pro_features_tier2 null"));
        // the user properties reach their cache through a content observer on another thread
        CommonTestSupport.waitFor("PRO unlocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ElbedorProduct.PRO.isUnlocked();
            }
        });
        assertTrue(AppFeatureManager.getInstance().hasProductPro());
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseState\":" + state + "}", "signature");
    }
}
