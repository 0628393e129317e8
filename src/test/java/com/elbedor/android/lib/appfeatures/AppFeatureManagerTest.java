/*
 * Checks that feature entitlements come from the user properties. After singletons are reset, a
 * fresh AppFeatureManager reports no Pro, no-ads or Premium. Inserting a hub property through
 * UserPropertyManager later turns Pro on, which the test polls for because the change is not
 * visible at once. A second test drives the temporary Pro unlock through ElbedorProduct with
 * expiries in epoch seconds and shows that the status follows the expiry after each update call.
 */
package com.elbedor.android.lib.appfeatures;

import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppFeatureManagerTest {

    @Before
    public void setUp() throws Exception {
        // Singletons carry entitlements across tests; resetting them keeps state from an earlier
        // test out of the initial all-false asserts.
        CommonTestSupport.resetSingletons();
    }

    @Test
    public void entitlementsAreAnsweredFromThePropertiesTable() throws Exception {
        final AppFeatureManager afm = AppFeatureManager.getInstance();
        assertFalse(afm.hasProductPro());
        assertFalse(afm.hasNoAds());
        assertFalse(afm.hasProductPremium());

        // the hub grants the legacy marker; the refresh turns it into the Pro product
        UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("UNLIMITED_MAPS"));
        // Polled rather than asserted at once, since Pro only shows after the inserted property
        // has been processed; waitFor is handed the check to repeat.
        CommonTestSupport.waitFor("Pro from the legacy marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return afm.hasProductPro();
            }
        });
        // Pro also grants unlimited map downloads and unlocks the PRO product itself, yet leaves
        // Premium off.
        assertTrue(afm.hasUnlimitedMapDownloads());
        assertTrue(ElbedorProduct.PRO.isUnlocked());
        assertFalse(afm.hasProductPremium());
    }

    @Test
    public void temporaryProHoldsUntilItsExpiry() {
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        UserPropertyManager upm = UserPropertyManager.getInstance();
        // Expiries are passed in seconds since the epoch, so the millisecond clock is divided by
        // 1000.
        long now = System.currentTimeMillis() / 1000L;

        // An expiry one hour ahead; each unlock is followed by updateTemporaryPro before the state
        // is read.
        ElbedorProduct.unlockTemporaryPro(lbm, now + 3600);
        ElbedorProduct.updateTemporaryPro(lbm);
        assertTrue(ElbedorProduct.hasTemporaryPro(upm));
        assertTrue(AppFeatureManager.getInstance().hasNoAds());

        // An expiry one second in the past: the same two calls now end temporary Pro, and Pro
        // itself reads false.
        ElbedorProduct.unlockTemporaryPro(lbm, now - 1);
        ElbedorProduct.updateTemporaryPro(lbm);
        assertFalse(ElbedorProduct.hasTemporaryPro(upm));
        assertFalse(AppFeatureManager.getInstance().hasProductPro());
    }
}
