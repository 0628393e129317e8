/*
 * The id is final, while the weight stays mutable through setPercentage and scalePercentage.
 */
package com.elbedor.android.lib.common.abtests;

/**
 * A group of an A/B test as a candidate of the weighted draw: its id (the group's ordinal) and
 * its weight.
 */
public class ABTestPossibility {

    private final int id;
    private float percentage;

    public ABTestPossibility(int id, float percentage) {
        this.id = id;
        this.percentage = percentage;
    }

    public int getId() {
        return id;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    /**
     * Multiplies in place: a weight of 0.25 scaled by 2 becomes 0.5, and a factor of 0 makes it 0.
     */
    public void scalePercentage(float factor) {
        this.percentage *= factor;
    }
}
