/*
 * Builds an alert dialog whose body holds a text and a separate call-to-action button. Chained
 * setters store texts and color resource ids in the fragment's argument Bundle. onCreateDialog
 * reads the arguments back and styles only what was set. It attaches up to three standard buttons,
 * all reporting to this class's onClick, and styles them in an OnShowListener. Tapping the
 * call-to-action button calls the subclass's onCtaClick and then dismisses the dialog. Values set
 * after onCreateDialog has run do not change a dialog already built.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public abstract class ExtraCtaDialog extends ElbedorDialogFragment implements DialogInterface.OnClickListener  {

    /**
     * Bundle keys under which the setters store their values. onCreateDialog checks each key with
     * containsKey, so any value never set keeps the layout or theme default.
     */
    private static final String ARG_BODY_TEXT = "body_text";
    private static final String ARG_BODY_TEXT_COLOR = "body_text_color";
    private static final String ARG_BODY_BACKGROUND_COLOR = "body_background_color";

    private static final String ARG_CTA_BUTTON_TEXT = "cta_button_text";
    private static final String ARG_CTA_BUTTON_TEXT_COLOR = "cta_button_text_color";
    private static final String ARG_CTA_BUTTON_BACKGROUND_COLOR = "cta_button_background_color";

    private static final String ARG_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARG_NEUTRAL_BUTTON_TEXT = "neutral_button_text";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negative_button_text";

    private static final String ARG_BUTTONS_TEXT_COLOR = "buttons_text_color";
    private static final String ARG_BUTTONS_BACKGROUND_COLOR = "buttons_background_color";

    /**
     * Set the text displayed in the dialog body.
     */
    public ExtraCtaDialog setBodyText(CharSequence text) {
        // Every setter follows this pattern. It reuses the current arguments Bundle and creates
        // one only when none exists yet, so chained calls accumulate keys instead of discarding
        // earlier ones. Calling the same setter twice overwrites that key.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_BODY_TEXT, text);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the color of the text displayed in the dialog body.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setBodyTextColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The setters store a color resource id, not a resolved color value. onCreateDialog
        // resolves it with Resources.getColor, so the id must name a color resource.
        args.putInt(ARG_BODY_TEXT_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the background color of the dialog body.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setBodyBackgroundColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_BODY_BACKGROUND_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    /**
     * Set the text displayed in the dialog main call-to-action button.
     */
    public ExtraCtaDialog setCtaButtonText(CharSequence text) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_CTA_BUTTON_TEXT, text);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the color of the text displayed in the dialog main call-to-action button.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setCtaButtonTextColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_CTA_BUTTON_TEXT_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the background color of the dialog main call-to-action button.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setCtaButtonBackgroundColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_CTA_BUTTON_BACKGROUND_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    /**
     * Set the text displayed in the dialog positive button.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setPositiveButtonText(CharSequence text) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_POSITIVE_BUTTON_TEXT, text);
        setArguments(args);
        return this;
    }

    /**
     * Set the text displayed in the dialog neutral button.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setNeutralButtonText(CharSequence text) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_NEUTRAL_BUTTON_TEXT, text);
        setArguments(args);
        return this;
    }

    /**
     * Set the text displayed in the dialog negative button.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setNegativeButtonText(CharSequence text) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_NEGATIVE_BUTTON_TEXT, text);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the text color of all the dialog buttons.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setButtonsTextColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The same id later colors every button that exists, whether positive, neutral or
        // negative.
        args.putInt(ARG_BUTTONS_TEXT_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    /**
     * Set resId of the background color of all the dialog buttons.
     */
    @SuppressWarnings("unused")
    public ExtraCtaDialog setButtonsBackgroundColor(int colorResId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putInt(ARG_BUTTONS_BACKGROUND_COLOR, colorResId);
        setArguments(args);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Resources res = activity.getResources();
        // This is the Bundle filled by the setters and is used without a null check. At least one
        // setter must therefore have run before the dialog is created.
        final Bundle args = getArguments();

        // Create the body view.
        final LinearLayout llDialogBody = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dlg_extra_cta_body, null);
        // Set the body background color, if specified.
        if (args.containsKey(ARG_BODY_BACKGROUND_COLOR)) {
            // The body color is applied here to the inflated layout. On Lollipop and later it is
            // applied a second time to the window, further down.
            int backgroundColor = args.getInt(ARG_BODY_BACKGROUND_COLOR);
            llDialogBody.setBackgroundColor(res.getColor(backgroundColor));
        }
        // Set the body text, if specified.
        TextView tvBodyText = (TextView) llDialogBody.findViewById(R.id.tv_extra_cta_dialog_body_text);
        // Without this key the body keeps whatever text the layout defines.
        if (args.containsKey(ARG_BODY_TEXT)) {
            CharSequence bodyText = args.getCharSequence(ARG_BODY_TEXT);
            tvBodyText.setText(bodyText);
        }
        // Set the body text color, if specified.
        if (args.containsKey(ARG_BODY_TEXT_COLOR)) {
            int ctaBodyTextColor = args.getInt(ARG_BODY_TEXT_COLOR);
            tvBodyText.setTextColor(res.getColor(ctaBodyTextColor));
        }
        // Set the CTA button text.
        TextView tvCtaButton = (TextView) llDialogBody.findViewById(R.id.tv_extra_cta_dialog_cta_button);
        // The call-to-action is a TextView in the body layout, not an AlertDialog button. Its
        // text, colors and click handling are all set by hand.
        if (args.containsKey(ARG_CTA_BUTTON_TEXT)) {
            CharSequence ctaButtonText = args.getCharSequence(ARG_CTA_BUTTON_TEXT);
            tvCtaButton.setText(ctaButtonText);
        }
        // Set the CTA button text color.
        if (args.containsKey(ARG_CTA_BUTTON_TEXT_COLOR)) {
            int ctaButtonTextColor = args.getInt(ARG_CTA_BUTTON_TEXT_COLOR);
            tvCtaButton.setTextColor(res.getColor(ctaButtonTextColor));
        }
        // Set the CTA button background color.
        if (args.containsKey(ARG_CTA_BUTTON_BACKGROUND_COLOR)) {
            // Replaces the button background with a filled rectangle. Its 2 dp corner radius is
            // converted to pixels by DeviceHelper.dpToPx.
            final GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(res.getColor(args.getInt(ARG_CTA_BUTTON_BACKGROUND_COLOR)));
            gd.setCornerRadius(DeviceHelper.dpToPx(2));
            tvCtaButton.setBackground(gd);
        }

        // Create the very dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(llDialogBody);
        // Positive button
        if (args.containsKey(ARG_POSITIVE_BUTTON_TEXT)) {
            String positiveButtonText = args.getString(ARG_POSITIVE_BUTTON_TEXT);
            // Passing this as the listener routes positive, neutral and negative clicks to the
            // onClick of DialogInterface.OnClickListener. That method is declared by the interface
            // and left to subclasses, which receive the button constant as its second argument. A
            // button is added only when its text key was set.
            builder.setPositiveButton(positiveButtonText, this);
        }
        // Neutral
        if (args.containsKey(ARG_NEUTRAL_BUTTON_TEXT)) {
            String neutralButtonText = args.getString(ARG_NEUTRAL_BUTTON_TEXT);
            builder.setNeutralButton(neutralButtonText, this);
        }
        // Negative
        if (args.containsKey(ARG_NEGATIVE_BUTTON_TEXT)) {
            String negativeButtonText = args.getString(ARG_NEGATIVE_BUTTON_TEXT);
            builder.setNegativeButton(negativeButtonText, this);
        }
        // The dialog must exist before its window can be reached and before the call-to-action
        // listener can capture it for dismissal.
        final Dialog dialog = builder.create();

        // Give the dialog window the body background color with rounded corners.
        if (args.containsKey(ARG_BODY_BACKGROUND_COLOR)) {
            // The window background is replaced only on Lollipop and later. On older versions only
            // the body layout carries the color, set above. A null window is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    final GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setColor(res.getColor(args.getInt(ARG_BODY_BACKGROUND_COLOR)));
                    gd.setCornerRadius(DeviceHelper.dpToPx(2));
                    // A rounded rectangle in the body color becomes the window background, so the
                    // area around the body and buttons matches the body.
                    dialogWindow.setBackgroundDrawable(gd);
                }
            }

        }

        // Set the CTA button on-click listener.
        tvCtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCtaClick();
                // The call-to-action is not an AlertDialog button, so nothing closes the dialog
                // automatically. It is dismissed explicitly after onCtaClick returns.
                dialog.dismiss();
            }
        });

        // Tune other basic stuff
        dialog.setCanceledOnTouchOutside(false);

        // Style the dialog buttons once they exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog builds its buttons only when it is first shown, so getButton cannot
                // be used earlier. The styling therefore happens here, with each button guarded
                // against null.
                Button buttonPositive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNeutral = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                Button buttonNegative = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);

                // Set once either button style is applied, so the buttons are redrawn only when
                // something changed.
                boolean refresh = false;

                // Set the text color of all buttons.
                if (args.containsKey(ARG_BUTTONS_TEXT_COLOR)) {
                    // The color resource is resolved once and the same value is applied to every
                    // existing button.
                    int buttonsTextColor = res.getColor(args.getInt(ARG_BUTTONS_TEXT_COLOR));
                    if (buttonPositive != null) {
                        buttonPositive.setTextColor(buttonsTextColor);
                    }
                    if (buttonNeutral != null) {
                        buttonNeutral.setTextColor(buttonsTextColor);
                    }
                    if (buttonNegative != null) {
                        buttonNegative.setTextColor(buttonsTextColor);
                    }
                    refresh = true;
                }

                // Set the background color of all buttons.
                if (args.containsKey(ARG_BUTTONS_BACKGROUND_COLOR)) {
                    // Sets a flat background color, replacing the theme's button background
                    // drawable along with its pressed-state look.
                    int buttonsBackgroundColor = res.getColor(args.getInt(ARG_BUTTONS_BACKGROUND_COLOR));
                    if (buttonPositive != null) {
                        buttonPositive.setBackgroundColor(buttonsBackgroundColor);
                    }
                    if (buttonNeutral != null) {
                        buttonNeutral.setBackgroundColor(buttonsBackgroundColor);
                    }
                    if (buttonNegative != null) {
                        buttonNegative.setBackgroundColor(buttonsBackgroundColor);
                    }
                    refresh = true;
                }

                // Refresh buttons to display custom set values.
                if (refresh) {
                    // Invalidating forces each styled button to redraw with the new colors.
                    if (buttonPositive != null) {
                        buttonPositive.invalidate();
                    }
                    if (buttonNeutral != null) {
                        buttonNeutral.invalidate();
                    }
                    if (buttonNegative != null) {
                        buttonNegative.invalidate();
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Subclasses implement the call-to-action here. It runs before the dialog is dismissed.
     */
    public abstract void onCtaClick();
}
