/*
 * Verifies that undecided A/B tests are decided at start. The IN_APP_PURCHASE_PRICE_NOV_16
 * decision is stored as its ordinal in the preferences returned by resetABTests, and it selects
 * the SKU the IAP handler sells for PRO. Afterwards the stored value, not a new draw, determines
 * the decision.
 */
package com.elbedor.android.lib.common.abtests;

import android.content.SharedPreferences;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.common.abtests.tests.ABTestInAppPriceNov16;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ABTestTest {

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
    }

    @Test
    public void decisionIsPersistedAndSetsTheProSku() throws Exception {
        // The preferences that hold the stored groups, as they are right after the reset.
        SharedPreferences prefs = CommonTestSupport.resetABTests();

        ABTest.decideUndecidedTestsAndApply(CityMaps2GoApplication.get());

        ABTestInAppPriceNov16 decision = (ABTestInAppPriceNov16) ABTest.IN_APP_PURCHASE_PRICE_NOV_16.getDecision();
        // The ordinal is stored under ProInAppPriceNov16; the default of -1 would only come back
        // if nothing had been written.
        assertEquals(decision.getOrdinal(), prefs.getInt("ProInAppPriceNov16", -1));
        assertEquals(decision.getProSku(), ElbedorIAPHandler.getInstance().getSkuForProduct(ElbedorProduct.PRO));

        // a later start keeps the stored group
        CommonTestSupport.resetABTests();
        // Picks whichever group was not drawn, so the assertSame can only pass if the stored value
        // is read back rather than the earlier decision kept in memory.
        ABTestInAppPriceNov16 other = decision == ABTestInAppPriceNov16.CONTROL_GROUP ? ABTestInAppPriceNov16.HIGHER_PRICE : ABTestInAppPriceNov16.CONTROL_GROUP;
        prefs.edit().putInt("ProInAppPriceNov16", other.getOrdinal()).commit();
        assertSame(other, ABTest.IN_APP_PURCHASE_PRICE_NOV_16.getDecision());
    }
}
