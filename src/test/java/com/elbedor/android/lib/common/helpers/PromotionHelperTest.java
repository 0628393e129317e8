/*
 * Exercises two promotion paths of PromotionHelper against a hub started by HubTestSupport: a
 * campaign code taken from the Adjust attribution's creative, and a SIM operator matched against
 * the carrier whitelist. Both deliver their outcome to a RedeemResponseReceiver, which appends it
 * to a list, and nextResponse waits until the nth answer has arrived. The SIM test also shows that
 * a response grants its unlock only when run on an activity, and that it counts as obsolete
 * afterwards.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.adjust.sdk.AdjustAttribution;
import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.common.tracking.AdjustListener;
import com.elbedor.android.lib.hub.HubTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionHelperTest {

    /**
     * Every RedeemResponse in arrival order; nextResponse reads from it by position.
     */
    private final List<RedeemResponse> responses = new ArrayList<>();
    private final RedeemResponseReceiver receiver = new RedeemResponseReceiver() {
        @Override
        public void onRedeemResponseReceived(RedeemResponse response) {
            responses.add(response);
        }
    };
    private HubStandIn hub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        // Each test starts its own hub before adding vouchers or whitelist entries to it.
        hub = HubTestSupport.startHub();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Blocks until at least count responses have arrived and returns the count-th, so count is
     * 1-based: nextResponse(1) yields the element at index 0.
     */
    private RedeemResponse nextResponse(final int count) throws Exception {
        CommonTestSupport.waitFor("redeem response " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return responses.size() >= count;
            }
        });
        return responses.get(count - 1);
    }

    @Test
    public void campaignCodeFromTheAdjustAttributionIsRedeemed() throws Exception {
        // The voucher code equals the creative set below, since the campaign code is taken from
        // the attribution.
        hub.addVoucher("tv-spot", null, "Welcome", "campaign", null, 0);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.creative = "tv-spot";
        // The attribution is handed to AdjustListener first, so the campaign code is known before
        // the promotion is processed.
        AdjustListener.getInstance(CityMaps2GoApplication.get()).onAttributionChanged(attribution);

        PromotionHelper.processCampaginPromotion(activity, receiver);
        assertEquals(RedeemResult.REDEEM_OK, nextResponse(1).getResult());
    }

    @Test
    public void simOnTheCarrierWhitelistGetsTemporaryPro() throws Exception {
        // The SIM operator string is the mobile country code followed by the network code, so
        // 23203 matches the entry with mcc 232 and mnc 03 below.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23203");
        JsonObject entry = new JsonObject();
        entry.addProperty("mcc", "232");
        JsonArray mnc = new JsonArray();
        mnc.add("03");
        entry.add("mnc", mnc);
        // no promoText: the unlock comes without a dialog
        hub.addWhitelistEntry(entry);

        PromotionHelper.redeemSim(activity, receiver);
        RedeemResponse response = nextResponse(1);
        assertEquals(RedeemResult.REDEEM_OK, response.getResult());
        // A REDEEM_OK answer alone grants nothing; Pro stays locked until the response is run.
        assertFalse(AppFeatureManager.getInstance().hasProductPro());

        // Running the response performs the unlock and records in the preferences that the SIM
        // promotion is done.
        response.run(activity);
        assertTrue(AppFeatureManager.getInstance().hasProductPro());
        assertTrue(PreferenceHelper.getInstance(activity).isSimPromotionDone());
        // taken once: a second answer is obsolete
        assertTrue(response.isObsolete(activity));
    }
}
