/*
 * Renders one row of place information in one of three layouts, picked once by ViewType in init:
 * icon plus text, icon plus two texts split by a dot, or name plus state. The Mode given at
 * construction sets the icon, and for phone, website and the two social modes it makes the whole
 * row clickable; onClick then dispatches on the same Mode. Callers fill the row with the setData
 * method that matches the layout: A for one text, B for the dotted pair, C for name and state.
 * Text shown in tvInfoA also serves as the phone number or web address used on click, while the
 * social modes keep their id in snsId.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;

/**
 * The default view to set information into horizontal format within a poi
 */

public class PoiInformationView extends LinearLayout implements View.OnClickListener {

    /**
     * Only the views belonging to the chosen ViewType are looked up and the rest stay null, so
     * ivDot exists only for VIEW_TYPE_B and ivIcon never exists for VIEW_TYPE_C.
     */
    ImageView ivIcon;
    ImageView ivDot;
    TextView tvInfoA;
    TextView tvInfoB;

    /**
     * Format strings whose %s receives snsId. Each pair holds a deep link, used when the package
     * below is installed, and a web address, used otherwise.
     */
    private static final String TWITTER_DEEPLINK_URI = "twitter://user?screen_name=%s";
    private static final String TWITTER_WEB_URL = "https://twitter.com/%s";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String FACEBOOK_DEEPLINK_URI = "fb://page/%s";
    private static final String FACEBOOK_WEB_URL = "https://www.facebook.com/%s";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    @Override
    public void onClick(View view) {

        if(mMode == Mode.WEBSITE){
            String uri = null;
            uri = tvInfoA.getText().toString();
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                uri = "http://" + uri;
            }

            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }else if(mMode == Mode.PHONE){
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            DeviceHelper.startImplicitIntent(getContext(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvInfoA.getText().toString())));
        }else if(mMode == Mode.FACEBOOK){
            openFacebookById();
        }else if(mMode == Mode.TWITTER){
            openTwitterById();
        }
    }

    /**
     * Selects the icon in setIcon, the click action in onClick and, for the two social modes, how
     * setDataA treats its text.
     */
    public enum Mode {
        ADDRESS,
        BOOKING_PRICE,
        BOOKING_STARS,
        PRICE_AND_WIFI,
        OPENING_HOURS,
        PHONE,
        WEBSITE,
        FACEBOOK,
        TWITTER,
        FEATURES,
        DENOMINATION,
        OPERATOR,
        TAGS,
    }

    /**
     * Selects which of the three layout groups in view_poi_information is shown and which of its
     * views get bound.
     */
    public enum ViewType {
        VIEW_TYPE_A,
        VIEW_TYPE_A_PREVIEW, // line limited to 2
        VIEW_TYPE_B,
        VIEW_TYPE_C
    }

    /**
     * Stays null when the two-argument constructor is used. That constructor also skips setIcon,
     * so such a row gets no icon and no click listener from this class.
     */
    Mode mMode;
    ViewType viewType;
    /**
     * Used for the string lookup in setDataA and for starting the social activities.
     */
    Context mContext;
    /**
     * The id saved by setDataA in the two social modes and read on click.
     */
    String snsId;

    public PoiInformationView(Context context, ViewType type, Mode mode) {
        super(context);
        this.mContext = context;
        this.viewType = type;
        this.mMode = mode;
        init();
        setIcon();
    }

    public PoiInformationView(Context context, ViewType type) {
        super(context);
        this.mContext = context;
        this.viewType = type;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_poi_information, this);

        // type A: (icon) one line of text
        if(viewType == ViewType.VIEW_TYPE_A || viewType == ViewType.VIEW_TYPE_A_PREVIEW) {
            ivIcon = (ImageView) findViewById(R.id.iv_type_a_icon);
            tvInfoA = (TextView) findViewById(R.id.tv_type_a_text);

            if(viewType == ViewType.VIEW_TYPE_A_PREVIEW){
                tvInfoA.setMaxLines(2);
            }

            // Only the chosen group is made visible; the others keep the visibility the layout
            // gives them.
            findViewById(R.id.rl_view_type_a).setVisibility(VISIBLE);
        }
        // type B: (icon) first text dot second text
        else if(viewType == ViewType.VIEW_TYPE_B){
            ivIcon = (ImageView) findViewById(R.id.iv_type_b_icon);
            ivDot = (ImageView) findViewById(R.id.iv_type_b_dot);
            tvInfoA = (TextView) findViewById(R.id.tv_type_b_first_text);
            tvInfoB = (TextView) findViewById(R.id.tv_type_b_second_text);

            findViewById(R.id.rl_view_type_b).setVisibility(VISIBLE);
        }
        // type C: name and state text
        else if(viewType == ViewType.VIEW_TYPE_C){
            tvInfoA = (TextView) findViewById(R.id.tv_type_c_name);
            tvInfoB = (TextView) findViewById(R.id.tv_type_c_state);

            findViewById(R.id.rl_view_type_c).setVisibility(VISIBLE);
        }
    }

    public void setIcon() {
        switch (mMode) {
            case ADDRESS:
                ivIcon.setImageResource(R.drawable.ic_address);
                break;

            case BOOKING_PRICE:
                ivIcon.setImageResource(R.drawable.ic_rooms);
                break;

            case BOOKING_STARS:
                ivIcon.setImageResource(R.drawable.ic_hotelstars);
                break;

            case PRICE_AND_WIFI:
                ivIcon.setImageResource(R.drawable.ic_info);
                break;

            case OPENING_HOURS:
                ivIcon.setImageResource(R.drawable.ic_hours);
                break;

            case PHONE:
                // The phone row is clickable only on devices able to make calls; elsewhere it just
                // shows the number.
                if(DeviceHelper.isAbleToMakeCalls(getContext())) setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_phone);
                break;

            case WEBSITE:
                setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_web);
                break;

            case FACEBOOK:
                setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_facebook);
                break;

            case TWITTER:
                setOnClickListener(this);
                ivIcon.setImageResource(R.drawable.ic_twitter);
                break;

            case FEATURES:
                ivIcon.setImageResource(R.drawable.ic_info);
                break;

            case OPERATOR:
                ivIcon.setImageResource(R.drawable.ic_poi_information_operator);
                break;

            case DENOMINATION:
                ivIcon.setImageResource(R.drawable.ic_poi_information_denomination);
                break;

            // TAGS leaves the icon as the layout defines it.
            case TAGS:
                break;
        }
    }

    public void setDataA(String dataA){
        // In FACEBOOK mode the row shows a fixed prompt and keeps the given text only as the id.
        // In TWITTER mode the text is both shown and kept.
        if(mMode == Mode.FACEBOOK){
            tvInfoA.setText(mContext.getString(R.string.poi_open_in_facebook));
            snsId = dataA;
        }else if(mMode == Mode.TWITTER){
            tvInfoA.setText(dataA);
            snsId = dataA;
        }else{
            tvInfoA.setText(dataA);
        }
    }

    /**
     * Fills the dotted layout. Empty values are skipped rather than cleared, so texts already set
     * stay. The dot appears only when both texts are present and showDot is true. dataA is parsed
     * as HTML, while dataB is shown as plain text.
     */
    public void setDataB(String dataA, String dataB, boolean showDot){
        if(StringHelper.isNotEmpty(dataA)) {
            tvInfoA.setText(Html.fromHtml(dataA));
            tvInfoA.setVisibility(VISIBLE);
        }

        if(StringHelper.isNotEmpty(dataB)) {
            if(StringHelper.isNotEmpty(dataA) && showDot){
                ivDot.setVisibility(VISIBLE);
            }

            tvInfoB.setText(dataB);
            tvInfoB.setVisibility(VISIBLE);
        }
    }

    public void setDataC(String dataA, String dataB){
        tvInfoA.setText(dataA);
        tvInfoB.setText(dataB);
    }

    private void openFacebookById() {
        // A null or empty id makes the click do nothing.
        if( snsId != null && !snsId.isEmpty() ) {
            Intent facebookIntent;
            // Check if Facebook is installed or not.
            if(DeviceHelper.isAppInstalled(mContext, FACEBOOK_PACKAGE_NAME)) {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_DEEPLINK_URI, snsId)));
            } else {
                // Otherwise open the web url
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_WEB_URL, snsId)));
            }
            mContext.startActivity(facebookIntent);
        }
    }

    private void openTwitterById() {
        if( snsId != null && !snsId.isEmpty() ) {
            Intent intent;
            if(DeviceHelper.isAppInstalled(mContext, TWITTER_PACKAGE_NAME)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_DEEPLINK_URI, snsId)));
                // Only the deep-link intent gets FLAG_ACTIVITY_NEW_TASK. Both intents are started
                // from mContext.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TWITTER_WEB_URL, snsId)));
            }

            mContext.startActivity(intent);
        }
    }

}
