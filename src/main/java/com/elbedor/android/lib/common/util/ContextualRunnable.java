/*
 * Defines an action that receives its Context only when it is run.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

/**
 * An action that needs a Context when it runs rather than when it is created.
 */
public interface ContextualRunnable {

    void run(Context ctx);
}
