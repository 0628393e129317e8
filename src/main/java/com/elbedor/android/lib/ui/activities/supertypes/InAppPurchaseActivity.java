/*
 * Runs the upsell from any screen that extends this class. The public upsell methods may first
 * show a confirmation dialog and then call startUpsell. startUpsell either opens the upsell app's
 * store page (guide builds) or starts the PRO purchase through the ElbedorIAPHandler singleton.
 * Every resume makes this activity the store's listener, so store callbacks reach whichever such
 * activity is in front, and onActivityResult lets the store consume the purchase flow's result
 * before normal handling. When the store reports a successful initialisation, its inventory is
 * queried on the main thread.
 */
package com.elbedor.android.lib.ui.activities.supertypes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorIAPListener;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;

/**
 * Activity that can sell the upgrade: in the lite app it buys PRO through the store of this build
 * (ElbedorIAPHandler); in a guide app it sends the user to the store page of the upsell app.
 * It is the store's listener while it is in front and hands activity results to the store.
 */
public class InAppPurchaseActivity extends ElbedorActivity implements ElbedorIAPListener {

    /**
     * Trigger used when a caller gives none, or passes null to the three-argument form.
     */
    private static final String DEFAULT_TRIGGER = "generic";

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once, so the listener follows the activity that is
        // currently in front.
        ElbedorIAPHandler.setListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        // getInstance can return null, in which case every result goes to normal handling. When
        // the store consumes a result, the superclass never sees it.
        if (iapHandler != null && iapHandler.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void upsellLiteToProOrGuidesToLite(int msgRes) {
        upsellLiteToProOrGuidesToLite(msgRes, DEFAULT_TRIGGER);
    }

    public void upsellLiteToProOrGuidesToLite(int msgRes, String trigger) {
        // Boxed so the general form can also take a null message, which skips the dialog.
        upsellLiteToProOrGuidesToLite(Integer.valueOf(msgRes), trigger, true);
    }

    /**
     * msgRes, when given and showMessage is set, is shown first and the purchase starts only when
     * the user agrees; otherwise the purchase (or, in a guide app, the upsell app's store page)
     * starts at once. trigger names what started the upsell for the purchase tracking.
     */
    public void upsellLiteToProOrGuidesToLite(final Integer msgRes, final String trigger, final boolean showMessage) {
        // Copied into a final local so the dialog's click listener can use it; a null trigger
        // becomes "generic".
        final String t = trigger != null ? trigger : DEFAULT_TRIGGER;
        if (showMessage && msgRes != null) {
            // Only the positive button continues to the upsell. The negative button has no
            // listener, so declining just closes the dialog and nothing is tracked.
            new AlertDialog.Builder(this)
                    .setMessage(msgRes)
                    .setPositiveButton(R.string.soft_upsell_alert_response_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startUpsell(t);
                        }
                    })
                    .setNegativeButton(R.string.nothanks, null)
                    .show();
        } else {
            startUpsell(t);
        }
    }

    private void startUpsell(String trigger) {
        // Guide apps never buy in-app; they only link to the upsell app. They return here even
        // when no upsell app id is set, and then nothing happens beyond the log line.
        if (ElbedorBuildConfig.isGuideApp()) {
            final String upsellApp = ElbedorBuildConfig.getUpsellApplicationId();
            Logger.i("InAppPurchaseActivity", "guide upsell to " + upsellApp + ", trigger " + trigger);
            if (upsellApp != null) {
                TrackingManager.getInstance().tagEvent("Guide_app_upsell", "trigger", trigger);
                DeviceHelper.startImplicitIntent(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + upsellApp)));
            }
            return;
        }
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        // With no store available, the user sees a generic error dialog instead of nothing
        // happening.
        if (iapHandler == null) {
            Logger.w("InAppPurchaseActivity", "no in-app store in this build");
            NotificationHelper.showDialog(this, R.string.common_error_occured);
            return;
        }
        // PRO is the only product this class buys. The trigger goes to the store together with the
        // product.
        iapHandler.purchase(this, ElbedorProduct.PRO, trigger, null);
    }

    @Override
    public void onInitializationFinished(boolean success) {
        Logger.d("InAppPurchaseActivity", "store initialised: " + success);
        // A failed initialisation queries nothing; it is only logged.
        if (success) {
            // The store calls this from its constructor, before getInstance() can return it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                    // Checked again inside the posted task because getInstance may still return
                    // null when the task runs.
                    if (iapHandler != null) {
                        iapHandler.queryInventory();
                    }
                }
            });
        }
    }

    @Override
    public void onInventoryQueryFinished(boolean foundAny) {
        Logger.d("InAppPurchaseActivity", "inventory queried, found any: " + foundAny);
    }

    @Override
    public void onPurchaseRestored(ElbedorProduct product) {
        Logger.i("InAppPurchaseActivity", "purchase restored: " + product);
    }

    @Override
    public void onPurchaseCompleted(boolean success, ElbedorProduct product, String sku, String trigger) {
        Logger.i("InAppPurchaseActivity", "purchase of " + sku + " (" + product + ", trigger " + trigger + ") completed: " + success);
    }

    @Override
    public void onPurchaseCouldNotBeStarted(int messageResId) {
        // The only callback with visible effect: the store's message resource is shown in a
        // dialog, while the other callbacks only log.
        NotificationHelper.showDialog(this, messageResId);
    }

}
