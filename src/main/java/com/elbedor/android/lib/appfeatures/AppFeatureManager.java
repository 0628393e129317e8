/*
 * Works out which paid features the user has from stored user properties and keeps product unlocks
 * in step with them. The single instance is created lazily. Its constructor registers a
 * local-broadcast receiver for "user_properties_updated" and runs refresh() once, and each later
 * broadcast runs refresh() again. refresh() consumes a one-shot temporary-unlock property,
 * migrates legacy keys to the Pro marker, unlocks products whose conditions are met, then updates
 * the temporary Pro state. The has... queries read the property store directly on every call.
 */
package com.elbedor.android.lib.appfeatures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

public class AppFeatureManager {

    /**
     * Property keys that the feature queries check; only their presence counts, and their values
     * are not read.
     */
    public static final String USER_PROPERTY_APP_FEATURE_UNLIMITED_MAP_DOWNLOADS = "APP_FEATURE_UNLIMITED_MAPS";
    public static final String USER_PROPERTY_APP_FEATURE_UNLIMITED_WIKI_DOWNLOADS = "APP_FEATURE_UNLIMITED_WIKI";
    public static final String USER_PROPERTY_APP_FEATURE_NO_ADS = "APP_FEATURE_NO_ADS";
    public static final String USER_PROPERTY_APP_FEATURE_LIST_COLORS = "APP_FEATURE_LIST_COLORS";
    public static final String USER_PROPERTY_APP_FEATURE_LIST_ICONS = "APP_FEATURE_LIST_ICONS";
    public static final String USER_PROPERTY_SHOULD_HAVE_PRODUCT_PREMIUM = "AD_FREE";
    public static final String USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO = "Pro";
    public static final String USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO = "TUI_TEMP_FULL_UNLOCK";

    private static AppFeatureManager instance;

    public static AppFeatureManager getInstance() {
        if (instance == null) {
            instance = new AppFeatureManager();
        }
        return instance;
    }

    private UserPropertyManager userPropertyManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Needs CityMaps2GoApplication.get() to supply a context, so getInstance() must not be called
     * before the application object exists. The receiver object is not stored, so it cannot be
     * unregistered later.
     */
    private AppFeatureManager() {
        userPropertyManager = UserPropertyManager.getInstance();

        Context ctx = CityMaps2GoApplication.get();
        localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        }, new IntentFilter("user_properties_updated"));

        // The initial refresh covers properties already stored before any update broadcast
        // arrives.
        refresh();
    }

    private void refresh() {

        // One-shot property: its numeric value is passed as a long to unlockTemporaryPro. The
        // property is deleted whether or not it had a number, so the same grant is not applied on
        // the next refresh.
        HubUserProperty tmpProperty = userPropertyManager.get("AD_FREE_TMP");
        if (tmpProperty != null) {
            if (tmpProperty.getNumberValue() != null) {
                ElbedorProduct.unlockTemporaryPro(localBroadcastManager, tmpProperty.getNumberValue().longValue());
            }
            userPropertyManager.delete(tmpProperty.getKey());
        }

        // map the UNLIMITED_MAPS property to Pro
        if (userPropertyManager.has("UNLIMITED_MAPS")) {
            userPropertyManager.delete("UNLIMITED_MAPS");
            // Inserted only if missing, so an existing Pro property and its value are kept.
            if (!userPropertyManager.has(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO)) {
                userPropertyManager.insertOrUpdate(new HubUserProperty(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO));
            }
        }
        // Same migration for the second legacy key; the has() check before inserting keeps a
        // single Pro property when both legacy keys were present.
        if (userPropertyManager.has("T_MOBILE_UNLIMITED_MAPS")) {
            userPropertyManager.delete("T_MOBILE_UNLIMITED_MAPS");
            if (!userPropertyManager.has(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO)) {
                userPropertyManager.insertOrUpdate(new HubUserProperty(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO));
            }
        }
        // These legacy keys are dropped with no replacement.
        if (userPropertyManager.has("HAS_PRODUCT_PRO")) {
            userPropertyManager.delete("HAS_PRODUCT_PRO");
        }
        if (userPropertyManager.has("HAS_PRODUCT_PREMIUM")) {
            userPropertyManager.delete("HAS_PRODUCT_PREMIUM");
        }

        // Unlocks only products that qualify and are not yet unlocked, so repeated refreshes do
        // not unlock them again.
        for (ElbedorProduct product : ElbedorProduct.values()) {
            if (product.shouldBeUnlocked(userPropertyManager) && !product.isUnlocked(userPropertyManager)) {
                product.unlock(localBroadcastManager);
            }
        }
        // Runs after the per-product pass and after any new temporary grant made above.
        ElbedorProduct.updateTemporaryPro(userPropertyManager, localBroadcastManager);
    }

    /**
     * Pro access comes from either permanent product, an active temporary Pro, or the temporary
     * full-unlock property; hasProductPremium() checks only PREMIUM.
     */
    public boolean hasProductPro() {
        return ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager) || ElbedorProduct.PRO.isUnlocked(userPropertyManager)
                || ElbedorProduct.hasTemporaryPro(userPropertyManager) || userPropertyManager.has(USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO);
    }

    public boolean hasProductPremium() {
        return ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager);
    }

    /**
     * Each feature check accepts its own feature property or either temporary Pro source, but not
     * the PRO or PREMIUM products themselves.
     */
    public boolean hasUnlimitedMapDownloads() {
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_UNLIMITED_MAP_DOWNLOADS)
                || ElbedorProduct.hasTemporaryPro(userPropertyManager) || userPropertyManager.has(USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO);
    }

    public boolean hasUnlimitedWikiDownloads() {
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_UNLIMITED_WIKI_DOWNLOADS)
                || ElbedorProduct.hasTemporaryPro(userPropertyManager) || userPropertyManager.has(USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO);
    }

    public boolean hasNoAds() {
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_NO_ADS)
                || ElbedorProduct.hasTemporaryPro(userPropertyManager) || userPropertyManager.has(USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO);
    }

    /**
     * Returns true when the list-colors feature property is present; both list checks ignore
     * temporary Pro.
     */
    public boolean hasNoListColors() {
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_LIST_COLORS);
    }

    public boolean hasNoListIcons() {
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_LIST_ICONS);
    }
}
