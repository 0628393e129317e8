package com.elbedor.android.lib.common.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The purchase path of the Play build (IAP_STORE "play") against the billing stand-in. */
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
        waitHeard("init true");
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
        waitHeard("inventory true");
        assertNull(handler.getPrice(ElbedorProduct.PRO));

        handler.purchase(activity, ElbedorProduct.PRO, "drawer", null);
        waitHeard("not started");
        assertTrue(heard.contains("purchase false PRO pro_features drawer"));
        assertFalse(ElbedorProduct.PRO.isUnlocked());
        assertFalse(AppFeatureManager.getInstance().hasProductPro());
    }

    @Test
    public void aPurchaseTheStoreCompletesUnlocksPro() throws Exception {
        BillingClient.offerSku(new SkuDetails("pro_features", BillingClient.SkuType.INAPP, "€5.99", 5990000L, "EUR"));
        handler.queryInventory();
        waitHeard("inventory true");
        assertEquals("€5.99", handler.getPrice(ElbedorProduct.PRO));
        assertEquals(5.99f, handler.getPriceAmount("pro_features"), 0.001f);

        // the user cancels the store's purchase screen
        handler.purchase(activity, ElbedorProduct.PRO, "drawer", "winter");
        waitHeard("purchase false PRO pro_features drawer");
        assertFalse("after cancel " + heard, ElbedorProduct.PRO.isUnlocked());

        // the user pays
        BillingClient.completeNextPurchase();
        handler.purchase(activity, ElbedorProduct.PRO, "drawer", "winter");
        waitHeard("purchase true PRO pro_features drawer");
        assertTrue(ElbedorProduct.PRO.isUnlocked());
        assertTrue(AppFeatureManager.getInstance().hasProductPro());
    }

    @Test
    public void anItemOwnedAtTheStoreIsRestored() throws Exception {
        BillingClient.addOwnedPurchase("pro_features_tier2");
        handler.queryInventory();
        waitHeard("inventory true");
        assertTrue(heard.contains("restored PRO"));
        assertTrue(ElbedorProduct.PRO.isUnlocked());
    }
}
