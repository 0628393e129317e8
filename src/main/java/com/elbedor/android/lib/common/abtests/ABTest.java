/*
 * Assigns each user to one group per A/B test and remembers that group across launches.
 * getDecision finds the test's decision enum by reflection and first reuses a group stored in
 * shared preferences. Otherwise it asks the enum whether the test applies: if it does, decide
 * makes a weighted random pick among the groups. If it does not, the control group is used. The
 * result is stored and tracked, and decideUndecidedTestsAndApply lets each decided group act on
 * the app.
 */
package com.elbedor.android.lib.common.abtests;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.abtests.tests.ABTestDemo;
import com.elbedor.android.lib.common.abtests.tests.ABTestInAppPriceNov16;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public enum ABTest {
    DEMO("demo", ABTestDemo.class),
    IN_APP_PURCHASE_PRICE_NOV_16("ProInAppPriceNov16", ABTestInAppPriceNov16.class),
    ;

    private String name;
    private ABTestDecision decision;

    /**
     * The class must declare static fromOrdinal(int), values(), isApplicable() returning an int,
     * and getControlGroup(). getDeclaredMethod only finds methods declared on that class itself.
     */
    private Class<? extends ABTestDecision> clazz;

    private static final Random random = new Random();

    /**
     * Each entry maps a test's name to the stored ordinal of its chosen group.
     */
    private static final SharedPreferences prefs = CityMaps2GoApplication.get().getSharedPreferences("ABTests", Context.MODE_PRIVATE);

    ABTest(String name, Class<? extends ABTestDecision> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public ABTestDecision getDecision() {
        // The result is cached on the enum constant. A failure leaves it null, so the next call
        // tries again.
        if (decision == null) {
            try {
                final Method fromOrdinalMethod = clazz.getDeclaredMethod("fromOrdinal", int.class);

                // A stored ordinal is reused as is, so a user keeps the same group across
                // launches.
                if (prefs.contains(name)) {
                    decision = (ABTestDecision) fromOrdinalMethod.invoke(null, prefs.getInt(name, 0));
                } else {
                    final Method valuesMethod = clazz.getDeclaredMethod("values");
                    final Method isApplicableMethod = clazz.getDeclaredMethod("isApplicable");

                    int isApplicableResult = (Integer) isApplicableMethod.invoke(null);

                    // Any nonzero code means the test does not apply. The code is logged, and the
                    // user goes to the control group.
                    if (isApplicableResult == 0) {
                        final ABTestDecision[] values = (ABTestDecision[]) valuesMethod.invoke(null);
                        List<ABTestPossibility> possibilities = new ArrayList<>(values.length);
                        for (ABTestDecision val : values) {
                            ABTestPossibility possibility = val.asPossibility();

                            // equal weights for non-release builds
                            if (!"release".equals("release")) {
                                possibility.setPercentage(1f / values.length);
                            }

                            possibilities.add(possibility);
                        }
                        // If decide returns null, chosen.getId() throws here, the catch below logs
                        // it, and decision stays null.
                        ABTestPossibility chosen = decide(possibilities);
                        decision = (ABTestDecision) fromOrdinalMethod.invoke(null, chosen.getId());

                        TrackingManager.getInstance().tagEvent("ab_test_" + name, "ab_test_selection", decision.getName());
                    } else {
                        Logger.i("ABTest.getDecision", "ABTest " + name + " is not applicable (" + isApplicableResult + ")");
                        final Method getControlGroupMethod = clazz.getDeclaredMethod("getControlGroup");
                        decision = (ABTestDecision) getControlGroupMethod.invoke(null);
                    }

                    // Both the random and the control outcome are stored, so this branch runs at
                    // most once per test on a device.
                    prefs.edit().putInt(name, decision.getOrdinal()).apply();
                }
            } catch (Exception e) {
                Logger.e("ABTest.getDecision", "could not decide ABTest " + name, e);
            }
        }

        if (decision != null) {
            Logger.i("ABTest.getDecision", "ABTest '" + name + "' decided to '" + decision.getName() + "'");
        } else {
            Logger.e("ABTest.getDecision", "ABTest '" + name + "' could not be decided!");
        }
        return decision;
    }

    // weighted random pick after normalizing the percentages to a sum of 1
    private ABTestPossibility decide(List<ABTestPossibility> possibilities) {
        ABTestPossibility decided = null;

        if (possibilities != null && possibilities.size() != 0) {
            if (possibilities.size() == 1) {
                decided = possibilities.get(0);
            } else {
                // For the demo weights 0.5, 0.25 and 0.25 the sum is 1. A nextFloat of 0.6 passes
                // the running sums 0.5 and 0.75 and picks the second group.
                float sum = 0f;
                for (ABTestPossibility possibility : possibilities) {
                    sum += possibility.getPercentage();
                }

                // When every weight is zero, nothing is picked and null is returned.
                if (sum != 0f) {
                    float scaler = 1f / sum;
                    for (ABTestPossibility possibility : possibilities) {
                        possibility.scalePercentage(scaler);
                    }

                    float chosen = random.nextFloat();
                    sum = 0f;
                    for (ABTestPossibility possibility : possibilities) {
                        sum += possibility.getPercentage();
                        if (chosen <= sum) {
                            decided = possibility;
                            break;
                        }
                    }

                    // Float rounding can leave the final running sum just below the random value,
                    // so the last possibility catches that case.
                    if (decided == null) {
                        decided = possibilities.get(possibilities.size() - 1);
                    }
                }
            }
        }

        return decided;
    }

    /**
     * Goes through every test in declaration order. Each getDecision stores its result on first
     * use, and a test that could not be decided is skipped rather than applied.
     */
    public static void decideUndecidedTestsAndApply(Context ctx) {
        for (ABTest abTest : values()) {
            ABTestDecision decision = abTest.getDecision();
            if (decision != null) {
                decision.apply(ctx);
            }
        }
    }
}
