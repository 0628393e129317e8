/*
 * Defines a yes-or-no test that receives its Context only when it is checked.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

/**
 * A condition that is evaluated against a Context when it is asked, not when it is created.
 */
public interface ContextualPredicate {

    boolean evaluate(Context ctx);
}
