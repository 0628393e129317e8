/*
 * Each group exposes its id, weight and name, turns itself into a draw candidate with
 * asPossibility(), and applies its variant with apply(). The required static methods cannot be
 * declared in a Java interface, which is why they are looked up by reflection.
 */
package com.elbedor.android.lib.common.abtests;

import android.content.Context;

/**
 * One group of an A/B test. Implementing enums also declare the static methods ABTest finds by
 * reflection: fromOrdinal(int), values(), int isApplicable() (0 = applicable) and
 * getControlGroup().
 */
public interface ABTestDecision {

    boolean isControlGroup();

    /** The persisted id of the group; must never change. */
    int getOrdinal();

    /** Relative weight of the group in the random draw. */
    float getPercentage();

    /** The group's name as tracked. */
    String getName();

    ABTestPossibility asPossibility();

    /** Puts the group's variant into effect. */
    void apply(Context ctx);
}
