/*
 * Defines the purchasable tiers and records ownership as user properties held by
 * UserPropertyManager. Each tier has an explicit ordinal, a single marker property key and a list
 * of feature properties. shouldBeUnlocked checks only the marker, isUnlocked checks every feature
 * property, and unlock writes both and then broadcasts BROADCAST_ELBEDOR_PRODUCT_CHANGED locally.
 * A separate temporary pro grant is stored as one property holding an expiry in Unix seconds,
 * which updateTemporaryPro removes once it has passed.
 */
package com.elbedor.android.lib.common.iap;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public enum ElbedorProduct {
    /**
     * BASE has no marker and no features, so both shouldBeUnlocked and isUnlocked are always true
     * for it.
     */
    BASE(0, null, R.string.product_base),
    PRO(1, "Pro", R.string.product_pro,
            new HubUserProperty("APP_FEATURE_UNLIMITED_MAPS"),
            new HubUserProperty("APP_FEATURE_UNLIMITED_WIKI"),
            new HubUserProperty("APP_FEATURE_NO_ADS")
    ),
    PREMIUM(2, "AD_FREE", R.string.product_premium,
            new HubUserProperty("APP_FEATURE_UNLIMITED_MAPS"),
            new HubUserProperty("APP_FEATURE_UNLIMITED_WIKI"),
            new HubUserProperty("APP_FEATURE_NO_ADS"),
            new HubUserProperty("APP_FEATURE_LIST_COLORS"),
            new HubUserProperty("APP_FEATURE_LIST_ICONS")
    )
    ;

    /**
     * Sent through LocalBroadcastManager after any change to product or temporary-pro properties.
     * updateTemporaryPro sends it even when nothing was deleted.
     */
    public static final String BROADCAST_ELBEDOR_PRODUCT_CHANGED = "ELBEDOR_PRODUCT_CHANGED";

    private static final String USER_PROPERTY_TEMPORARY_GENERIC_PRODUCT_PRO = "GENERIC_TEMP_PRO_PRODUCT";

    /**
     * An explicit value used by getOrdinal and fromOrdinal, separate from Enum.ordinal(), so
     * stored numbers need not follow declaration order.
     */
    private final int ordinal;
    /**
     * Not final, because setProperties may replace it at runtime. Enum constants are process-wide
     * singletons, so a new list affects every caller of isUnlocked and unlock.
     */
    private Collection<HubUserProperty> properties;
    private final String propertyShouldHave;
    private final int nameResId;

    ElbedorProduct(final int ordinal, final String propertyShouldHave, final int nameResId, HubUserProperty... properties) {
        this.ordinal = ordinal;
        this.propertyShouldHave = propertyShouldHave;
        this.nameResId = nameResId;
        // Varargs with no arguments give an empty array, not null, so BASE gets an empty
        // Arrays.asList and the ArrayList branch runs only when null is passed explicitly.
        // Arrays.asList is fixed-size, so callers must replace the collection rather than add to
        // it.
        if (properties != null) {
            this.properties = Arrays.asList(properties);
        } else {
            this.properties = new ArrayList<>();
        }
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * The inverse of getOrdinal. Any value other than 0, 1 or 2 throws, so adding a constant needs
     * a new case here.
     */
    public static ElbedorProduct fromOrdinal(final int ordinal) {
        switch (ordinal) {
            case 0:
                return BASE;
            case 1:
                return PRO;
            case 2:
                return PREMIUM;
        }
        throw new RuntimeException("ordinal not handled in switch: " + ordinal);
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setProperties(Collection<HubUserProperty> properties) {
        this.properties = properties;
    }

    /**
     * Should the user be treated as unlocked with current knowledge
     * @return true when the user has the property we know belongs to this product
     */
    public boolean shouldBeUnlocked() {
        // For example, PREMIUM counts as unlocked here as soon as "AD_FREE" is present, even if
        // some of its feature properties are missing.
        return propertyShouldHave == null || shouldBeUnlocked(UserPropertyManager.getInstance());
    }

    /**
     * Should the user be treated as unlocked
     * @return true when the user has the specific property that belongs to this product
     */
    public boolean shouldBeUnlocked(final UserPropertyManager userPropertyManager) {
        return propertyShouldHave == null || userPropertyManager.has(propertyShouldHave);
    }

    /**
     * Is the user treated as having the features from this product
     * @return true when he has all the properties that belong to this product.
     */
    public boolean isUnlocked() {
        return isUnlocked(UserPropertyManager.getInstance());
    }

    /**
     * Is the user treated as having the features from this product
     * @return true when he has all the properties that belong to this product.
     */
    public boolean isUnlocked(final UserPropertyManager userPropertyManager) {
        // Compares keys only. A user holding the three PRO features but not the list colour and
        // icon properties gets true for PRO and false for PREMIUM.
        for (HubUserProperty property : properties) {
            if (!userPropertyManager.has(property.getKey())) {
                return false;
            }
        }
        return true;
    }

    public void unlock(final LocalBroadcastManager localBroadcastManager) {
        final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
        // The marker is written first and then every feature property, so afterwards both
        // shouldBeUnlocked and isUnlocked hold for this product.
        if (propertyShouldHave != null) {
            userPropertyManager.insertOrUpdate(new HubUserProperty(propertyShouldHave));
        }
        for (HubUserProperty property : properties) {
            userPropertyManager.insertOrUpdate(property);
        }

        // A null manager skips the broadcast, so receivers are not told about the change.
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ELBEDOR_PRODUCT_CHANGED));
        }
    }

    public static void unlockTemporaryPro(final LocalBroadcastManager localBroadcastManager, final long untilUnixtimeSeconds) {
        unlockTemporaryPro(UserPropertyManager.getInstance(), localBroadcastManager, untilUnixtimeSeconds);
    }

    public static void unlockTemporaryPro(final UserPropertyManager userPropertyManager, final LocalBroadcastManager localBroadcastManager, final long untilUnixtimeSeconds) {
        // insertOrUpdate replaces any earlier expiry rather than extending it. The value is in
        // seconds, matching the comparison in updateTemporaryPro.
        userPropertyManager.insertOrUpdate(new HubUserProperty(USER_PROPERTY_TEMPORARY_GENERIC_PRODUCT_PRO, Long.valueOf(untilUnixtimeSeconds)));
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ELBEDOR_PRODUCT_CHANGED));
        }
    }

    public static boolean hasTemporaryPro(final UserPropertyManager userPropertyManager) {
        // Checks presence only, not expiry, so an elapsed grant still counts until
        // updateTemporaryPro removes it.
        return userPropertyManager.has(USER_PROPERTY_TEMPORARY_GENERIC_PRODUCT_PRO);
    }

    public static void updateTemporaryPro(final LocalBroadcastManager localBroadcastManager) {
        updateTemporaryPro(UserPropertyManager.getInstance(), localBroadcastManager);
    }

    public static void updateTemporaryPro(final UserPropertyManager userPropertyManager, final LocalBroadcastManager localBroadcastManager) {
        final HubUserProperty temporaryProProperty = userPropertyManager.get(USER_PROPERTY_TEMPORARY_GENERIC_PRODUCT_PRO);
        // Compares the stored value with the current time in seconds. With an expiry of 1000 and a
        // clock at 1001 s the property is deleted, while 1001 against 1001 keeps it. A property
        // without a number value is treated as expired.
        if (temporaryProProperty != null && (temporaryProProperty.getNumberValue() == null || temporaryProProperty.getNumberValue() < System.currentTimeMillis() / 1000L)) {
            userPropertyManager.delete(temporaryProProperty.getKey());
        }

        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ELBEDOR_PRODUCT_CHANGED));
        }
    }
}
