/*
 * Runs a PRO purchase on a Samsung build. setUp switches the static iapStore field of
 * ElbedorBuildConfig to samsung through reflection, and tearDown restores it and resets
 * SamsungIapHelper so that other tests keep the default store. The test installs the Samsung
 * billing package, registers a listener that records each completed purchase, and buys PRO twice
 * through ElbedorIAPHandler. The first purchase fails because nothing is offered; after the helper
 * offers the ProFeatures item and is set to complete the next payment, the second succeeds and
 * unlocks PRO.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.samsung.helper.SamsungIapHelper;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase path of a Samsung build against the Samsung billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungIAPHandlerTest {

    /**
     * Reflective handle on the build config's store field and the value it held before the test,
     * put back in tearDown.
     */
    private Field iapStore;
    private Object playStore;
    /**
     * Each completion as "success sku", in order, written by the listener.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        // a Samsung build of the app
        iapStore = ElbedorBuildConfig.class.getDeclaredField("iapStore");
        // Access is forced so the field can be read and set whatever its modifier; the null target
        // shows it is static.
        iapStore.setAccessible(true);
        playStore = iapStore.get(null);
        // Set before the handler is obtained in the test, so getStoreName answers samsung.
        iapStore.set(null, "samsung");
    }

    @After
    public void tearDown() throws Exception {
        iapStore.set(null, playStore);
        // Resets the shared helper so what this test set on it does not remain for the next test.
        SamsungIapHelper.getInstance(null, 0).reset();
    }

    @Test
    public void productsStayLockedUntilTheStoreCompletesAPayment() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo billingApp = new PackageInfo();
        billingApp.packageName = "com.sec.android.app.billing";
        // The Samsung billing package is installed with a version code so the purchase path finds
        // it on the device.
        billingApp.versionCode = 400000001;
        shadowOf(activity.getPackageManager()).installPackage(billingApp);

        ElbedorIAPHandler.setListener(new ElbedorIAPListener() {
            @Override
            public void onInitializationFinished(boolean success) {
            }

            @Override
            public void onInventoryQueryFinished(boolean success) {
            }

            @Override
            public void onPurchaseRestored(ElbedorProduct product) {
            }

            @Override
            public void onPurchaseCompleted(boolean success, ElbedorProduct product, String sku, String trigger) {
                // Only completions are recorded; a failed purchase reports a null SKU, which gives
                // "false null".
                heard.add(success + " " + sku);
            }

            @Override
            public void onPurchaseCouldNotBeStarted(int messageResId) {
            }
        });
        ElbedorIAPHandler handler = ElbedorIAPHandler.getInstance();
        assertEquals("samsung", handler.getStoreName());

        // unpaid: the payment does not complete
        handler.purchase(activity, ElbedorProduct.PRO, "drawer", null);
        // No item is offered yet, so this first attempt ends with success false and PRO stays
        // locked.
        waitHeard(1);
        assertEquals("false null", heard.get(0));
        assertFalse(ElbedorProduct.PRO.isUnlocked());

        // the store sells the item and the user pays
        SamsungIapHelper helper = SamsungIapHelper.getInstance(activity, 0);
        // ProFeatures is the SKU the PRO product resolves to on this store, as the second
        // completion shows.
        helper.offerItem(new ItemVo("ProFeatures", "4,99 €", 4.99, "EUR"));
        helper.completeNextPayment();
        handler.purchase(activity, ElbedorProduct.PRO, "drawer", null);
        waitHeard(2);
        assertEquals("true ProFeatures", heard.get(1));
        assertTrue(ElbedorProduct.PRO.isUnlocked());
    }

    /**
     * Waits until count completions have been heard in total, not count more than before.
     */
    private void waitHeard(final int count) throws Exception {
        CommonTestSupport.waitFor("purchase " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() >= count;
            }
        });
    }
}
