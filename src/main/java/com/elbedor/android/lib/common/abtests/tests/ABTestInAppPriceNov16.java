/*
 * Two groups with a weight of 0.5 each, each carrying the SKU under which PRO is sold. The static
 * block indexes the constants by their persisted ordinal, so fromOrdinal can map a stored id back
 * to a constant. isApplicable gates the test on the build's store, and apply pushes the chosen SKU
 * into the in-app purchase handler.
 */
package com.elbedor.android.lib.common.abtests.tests;

import android.content.Context;
import android.util.SparseArray;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.abtests.ABTestDecision;
import com.elbedor.android.lib.common.abtests.ABTestPossibility;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

/**
 * Price test for the PRO in-app product: each group sells PRO under its own store SKU (the SKUs
 * carry different prices at the store). Only Play builds sell more than one PRO SKU; elsewhere
 * everyone is in the control group.
 */
public enum ABTestInAppPriceNov16 implements ABTestDecision {

    /**
     * These ordinals are what ABTest persists, so they must stay unique and must not be
     * renumbered.
     */
    CONTROL_GROUP(0, 0.5f, "control", "pro_features"),
    /**
     * The weights add up to 1.0; a new group needs its own unused ordinal, a SKU and a weight.
     */
    HIGHER_PRICE(1, 0.5f, "higher_price", "pro_features_tier2"),
    ;

    /**
     * Filled once in the static block and not changed afterwards.
     */
    private static SparseArray<ABTestInAppPriceNov16> ordinals;

    private final int ordinal;
    private final float percentage;
    private final String name;
    private final String proSku;

    static {
        // Keyed by the declared ordinal field, not Enum.ordinal(), so reordering the constants
        // keeps stored ids valid.
        ordinals = new SparseArray<>();
        for (ABTestInAppPriceNov16 abtv : values()) {
            ordinals.put(abtv.ordinal, abtv);
        }
    }

    ABTestInAppPriceNov16(int ordinal, float percentage, String name, String proSku) {
        this.ordinal = ordinal;
        this.percentage = percentage;
        this.name = name;
        this.proSku = proSku;
    }

    /**
     * Returns null for an id no constant declares, for example a stored value of 2.
     */
    public static ABTestInAppPriceNov16 fromOrdinal(int ordinal) {
        return ordinals.get(ordinal);
    }

    /**
     * 0 on Play builds; 1 (not a Play build) otherwise.
     */
    public static int isApplicable() {
        // Compares against the literal "play", so a null store also gives 1.
        return "play".equals(ElbedorBuildConfig.getIapStore()) ? 0 : 1;
    }

    public static ABTestInAppPriceNov16 getControlGroup() {
        return CONTROL_GROUP;
    }

    public String getProSku() {
        return proSku;
    }

    @Override
    public boolean isControlGroup() {
        // Enum constants are unique, so equals behaves the same as == here.
        return equals(CONTROL_GROUP);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public float getPercentage() {
        return percentage;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ABTestPossibility asPossibility() {
        // Builds a new object on each call, so changing its weight never affects the enum
        // constant.
        return new ABTestPossibility(ordinal, percentage);
    }

    /**
     * Makes the group's SKU the one PRO is sold under. A store that does not sell that SKU keeps
     * its own.
     */
    @Override
    public void apply(Context ctx) {
        // Without a handler instance the call does nothing, and PRO keeps whatever SKU it had.
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (iapHandler != null) {
            try {
                // Only IllegalArgumentException is caught; any other exception from the handler
                // propagates to the caller.
                iapHandler.setPrimarySkuForProduct(ElbedorProduct.PRO, proSku);
            } catch (IllegalArgumentException e) {
                Logger.i("ABTestInAppPriceNov16.apply", "store " + iapHandler.getStoreName() + " does not sell " + proSku);
            }
        }
    }
}
