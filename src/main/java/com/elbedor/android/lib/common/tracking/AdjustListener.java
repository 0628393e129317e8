/*
 * Receives attribution callbacks from the Adjust SDK. When an attribution carries a creative
 * value, it stores that value as a campaign redeem code through PreferenceHelper and announces it
 * with the local broadcast "campaign_redeem_code_received". One shared instance keeps the Context
 * passed to the first getInstance call, and later calls ignore their argument.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;

public class AdjustListener implements OnAttributionChangedListener {

    private static AdjustListener instance = null;

    private Context ctx;

    private AdjustListener(Context ctx) {
        this.ctx = ctx;
    }

    public static AdjustListener getInstance(Context ctx) {
        if (instance == null) {
            instance = new AdjustListener(ctx);
        }
        return instance;
    }

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Logger.v("AdjustListener.onAttributionChanged(" + String.valueOf(attribution) + ")");
        // An attribution without a creative is only logged, and nothing is stored or broadcast.
        if (attribution != null && attribution.creative != null) {
            final String creativeAsRedeemCode = attribution.creative;
            Logger.d("AdjustListener.onFinishedTracking", "Trying to redeem Adjust Creative '" + creativeAsRedeemCode + "'");
            // The code is saved before the broadcast, so it is already stored when the intent goes
            // out.
            PreferenceHelper.getInstance(ctx).setCampaignRedeemCode(creativeAsRedeemCode);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("campaign_redeem_code_received"));
        }
    }
}
