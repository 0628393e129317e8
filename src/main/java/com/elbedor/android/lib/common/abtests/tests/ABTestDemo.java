/*
 * Defines the groups of a sample A/B test, each with its own id, weight and name, plus the static
 * lookup methods ABTest calls by reflection.
 */
package com.elbedor.android.lib.common.abtests.tests;

import android.content.Context;
import android.util.SparseArray;

import com.elbedor.android.lib.common.abtests.ABTestDecision;
import com.elbedor.android.lib.common.abtests.ABTestPossibility;

public enum ABTestDemo implements ABTestDecision {

    /**
     * The weights 0.5, 0.25 and 0.25 add up to 1, so decide scales them by 1.
     */
    CONTROL_GROUP(0, 0.5f, "control"),
    TEST_GROUP_1(1, 0.25f, "group_1"),
    TEST_GROUP_2(2, 0.25f, "group_2"),
    ;

    /**
     * Maps the stored id, not Enum.ordinal(), to its constant. An unknown id makes fromOrdinal
     * return null.
     */
    private static SparseArray<ABTestDemo> ordinals;

    private int ordinal;
    private float percentage;
    private String name;

    static {
        ordinals = new SparseArray<>();
        for (ABTestDemo abtv : values()) {
            ordinals.put(abtv.ordinal, abtv);
        }
    }

    ABTestDemo(int ordinal, float percentage, String name) {
        this.ordinal = ordinal;
        this.percentage = percentage;
        this.name = name;
    }

    public static ABTestDemo fromOrdinal(int ordinal) {
        return ordinals.get(ordinal);
    }

    public static int isApplicable() {
        // Always returning 0 means every user takes part in this test.
        return 0;
    }

    public static ABTestDemo getControlGroup() {
        return CONTROL_GROUP;
    }

    @Override
    public boolean isControlGroup() {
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
        return new ABTestPossibility(ordinal, percentage);
    }

    @Override
    public void apply(Context ctx) {
        // no-op
    }
}
