/*
 * Builds one onboarding page in code. The page is a vertical, centred layout with 24dp padding,
 * holding an image that takes the spare height and, below it, a centred 18sp text. The drawable id
 * and the text are read from the arguments when the view is created. A page made through the empty
 * constructor has no arguments and shows an empty image and no text.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

/**
 * One onboarding page: a picture with a text below it. Both are kept in the arguments, so the page
 * survives being re-created by the pager through the empty constructor.
 */
public class OnboardingImageFragment extends ElbedorFragment {

    private static final String ARG_DRAWABLE = "onboarding_drawable";
    private static final String ARG_TEXT = "onboarding_text";

    public OnboardingImageFragment() {
    }

    public OnboardingImageFragment(int drawableRes, String text) {
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableRes);
        args.putString(ARG_TEXT, text);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // 24dp converted to pixels for the screen density, for example 72px at a density of 3.0.
        // It is used for the outer padding and for the gap above the text.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(inflater.getContext());
        image.setAdjustViewBounds(true);
        // 0 is what getInt returns for a missing key, so 0 means no image. The ImageView is still
        // added so the layout keeps its shape.
        if (args != null && args.getInt(ARG_DRAWABLE) != 0) {
            image.setImageResource(args.getInt(ARG_DRAWABLE));
        }
        // A height of 0 with weight 1 gives the image all the height left after the text.
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));

        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setPadding(0, padding, 0, 0);
        text.setText(args != null ? args.getString(ARG_TEXT) : null);
        root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
