/*
 * A screen implementing this supplies its own tracking name.
 */
package com.elbedor.android.lib.common.tracking;

/**
 * A screen that reports itself under a name to the analytics services.
 */
public interface NamedScreen {

    String getScreenName();
}
