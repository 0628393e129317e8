/*
 * Two independent helpers. One builds a store deep link to the partner app, tagged with this app's
 * id as the source. The other decides from installation state and the no-ads purchase whether to
 * show the ad.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;

/**
 * The tours partner's app: its store link and when to advertise it.
 */
public class ToursHelper {

    static final String VIATOR_APP_PACKAGE = "com.viator.mobile.android";

    private ToursHelper() {
    }

    /**
     * The store page of the tours app, with a referrer naming this app and the campaign.
     */
    public static Uri buildViatorAppInstallUrl(String campaign) {
        // With campaign "x" the referrer is "utm_source=<app
        // id>&utm_medium=app_ad&utm_campaign=x"; a null campaign leaves the last part out.
        final String referrer = "utm_source=" + ElbedorBuildConfig.getApplicationId()
                + "&utm_medium=app_ad"
                + (campaign != null ? "&utm_campaign=" + campaign : "");
        return new Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", VIATOR_APP_PACKAGE)
                .appendQueryParameter("referrer", referrer)
                .build();
    }

    /**
     * Only to users who do not have the tours app yet and have not bought away the ads.
     */
    public static boolean shouldDisplayViatorAppAd(Context ctx) {
        // Both conditions must hold, so either an installed app or the no-ads feature hides the
        // ad.
        return !DeviceHelper.isAppInstalled(ctx, VIATOR_APP_PACKAGE) && !AppFeatureManager.getInstance().hasNoAds();
    }
}
