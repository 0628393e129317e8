/*
 * Builds, in code, a full-width frame holding a clickable, padded banner with centred purchase
 * text, hidden until shown. addNativeAd and removeNativeAd only switch the frame between visible
 * and gone. The list index set by the feed is kept in a field.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;

/**
 * The ad slot of the discover feed. The native ad network behind it is a service that is not
 * rebuilt: this view shows no paid content, only the in-app purchase banner (R.id.rl_iap) that the
 * feed turns into a click on its ad item.
 */
public class FacebookNativeAdsView extends FrameLayout {

    private final RelativeLayout rlIap;
    /**
     * -1 until the feed sets it.
     */
    private int discoverAdListIndex = -1;

    public FacebookNativeAdsView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rlIap = new RelativeLayout(context);
        rlIap.setId(R.id.rl_iap);
        // Clickable, so the banner takes taps itself rather than passing them to the frame.
        rlIap.setClickable(true);
        // 16 dp converted to pixels for this screen, for example 32 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        rlIap.setPadding(padding, padding, padding, padding);

        TextView tvBanner = new TextView(context);
        tvBanner.setText(R.string.buy_plus_banner_text);
        tvBanner.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rlIap.addView(tvBanner, params);

        addView(rlIap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts gone, so the slot takes no space until addNativeAd is called.
        setVisibility(GONE);
    }

    /** Shows the slot; with no ad network it holds only the purchase banner. */
    public void addNativeAd() {
        setVisibility(VISIBLE);
    }

    public void removeNativeAd() {
        setVisibility(GONE);
    }

    public void setDiscoverAdListIndex(int discoverAdListIndex) {
        this.discoverAdListIndex = discoverAdListIndex;
    }
}
