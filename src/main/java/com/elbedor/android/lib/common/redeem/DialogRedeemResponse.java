/*
 * Pairs a redeem outcome with a dialog. When run with a context, it first performs the parent
 * RedeemResponse's unlock and then shows an AlertDialog built from the stored texts and button
 * actions. The obsolete predicate is checked once at the start of run, so either both steps happen
 * or neither does. Only the title and message are exposed to callers.
 */
package com.elbedor.android.lib.common.redeem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

/**
 * Unlocks and then tells the user in a dialog, but only while the response is not obsolete. Each
 * button is shown when its text is set; its action (may be null) runs with the dialog's context.
 */
public class DialogRedeemResponse extends RedeemResponse {

    /**
     * Every text may be null; a null text leaves that part, or that button, out of the dialog.
     */
    private final String title;
    private final String message;
    private final String positiveText;
    private final ContextualRunnable positiveAction;
    private final String negativeText;
    private final ContextualRunnable negativeAction;
    private final String neutralText;
    private final ContextualRunnable neutralAction;

    public DialogRedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate,
                                String title, String message,
                                String positiveText, ContextualRunnable positiveAction,
                                String negativeText, ContextualRunnable negativeAction,
                                String neutralText, ContextualRunnable neutralAction) {
        super(result, unlockRunnable, isObsoletePredicate);
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.positiveAction = positiveAction;
        this.negativeText = negativeText;
        this.negativeAction = negativeAction;
        this.neutralText = neutralText;
        this.neutralAction = neutralAction;
    }

    @Override
    public void run(final Context ctx) {
        // An obsolete response does neither the unlock nor the dialog.
        if (!isObsolete(ctx)) {
            // The unlock runs before the dialog is built, so it does not depend on the user
            // pressing any button.
            super.run(ctx);
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (positiveText != null) {
                // A set text with a null action still shows the button, with no click listener.
                builder.setPositiveButton(positiveText, listenerFor(ctx, positiveAction));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, listenerFor(ctx, negativeAction));
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, listenerFor(ctx, neutralAction));
            }
            builder.create().show();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The listener captures ctx, so the action runs with the context the response was run with.
     * That context stays referenced while the dialog lives.
     */
    private static DialogInterface.OnClickListener listenerFor(final Context ctx, final ContextualRunnable action) {
        if (action == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run(ctx);
            }
        };
    }
}
