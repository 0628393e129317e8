package com.elbedor.android.lib.common.iap;

/**
 * What the store handlers tell the screen that sells products.
 */
public interface ElbedorIAPListener {

    /** The store connection is (or could not be) set up. */
    void onInitializationFinished(boolean success);

    /** Prices and owned items were (or could not be) read from the store. */
    void onInventoryQueryFinished(boolean success);

    /** An item the user owned at the store was found and its product unlocked. */
    void onPurchaseRestored(ElbedorProduct product);

    /** A purchase ended; product and sku may be null when the store named none. */
    void onPurchaseCompleted(boolean success, ElbedorProduct product, String sku, String trigger);

    /** The store could not even start the purchase; the message tells the user why. */
    void onPurchaseCouldNotBeStarted(int messageResId);
}
