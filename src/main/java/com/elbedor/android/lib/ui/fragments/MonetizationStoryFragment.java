/*
 * Shows a message's web page in a WebView under a toolbar carrying the message title and subtitle,
 * with a dismissable card that links to an app install. Instances come from newInstance, which
 * stores the message id and position as arguments. The fragment reads a message field it does not
 * declare. onAttach keeps the context that is later cast to DiscoverActivity. onCreateView binds
 * the views through init before the WebView is set up and loaded, and onResume either hides the ad
 * card or tags it as shown. The page loads only when the device is online; otherwise a no-internet
 * panel appears whose retry calls loadWeb again.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;

public class MonetizationStoryFragment extends DiscoverStoryFragment{

    private Context mContext;
    private ViewGroup mRootView;
    private Toolbar contentToolbar;
    private WebView mWebView;
    private RelativeLayout rlNoInternet;
    private TextView tvRetry;

    private CardView cvAppAd;

    /**
     * The argument bundle comes from the superclass helper getArguments.
     */
    public static MonetizationStoryFragment newInstance(long messageId, int position) {
        MonetizationStoryFragment f = new MonetizationStoryFragment();
        f.setArguments(getArguments(messageId, position));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_monetization, null);

        contentToolbar = (Toolbar) mRootView.findViewById(R.id.discover_content_toolbar);
        // Only the subtitle text is coloured red; the title keeps the toolbar's default colour.
        contentToolbar.setSubtitleTextColor(Color.parseColor("#ff0000"));
        contentToolbar.setTitle(message.getTitle());
        contentToolbar.setSubtitle(message.getSubTitle());

        ((DiscoverActivity) mContext).setNavigationIcon(contentToolbar);

        // Back navigation is left to the host activity, which receives the toolbar.
        contentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DiscoverActivity)mContext).navigateAction(contentToolbar);
            }
        });

        // Must run before the WebView setup below, because it assigns mWebView, rlNoInternet and
        // tvRetry; otherwise those calls would hit null fields.
        init();

        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        loadWeb();

        // Retry rechecks connectivity, so it only hides the panel once the device is back online.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWeb();
            }
        });

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Request the window insets to be applied to the root view
        ViewCompat.requestApplyInsets(mRootView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the DiscoverActivity casts and the ad display check in onResume.
        this.mContext = context;
    }

    private void init() {
        mWebView = (WebView) mRootView.findViewById(R.id.monetization_webview);
        rlNoInternet = (RelativeLayout) mRootView.findViewById(R.id.rl_no_internet);
        // The retry view is looked up inside the no-internet panel, not the whole root.
        tvRetry = (TextView) rlNoInternet.findViewById(R.id.tv_retry);


        cvAppAd = (CardView) mRootView.findViewById(R.id.cv_app_ad);
        ImageView btnAppAdClose = (ImageView) mRootView.findViewById(R.id.btn_app_ad_close);
        TextView tvAppAdTextOpenInStore = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_open_in_store);

        // Calling equals on the literal means a null review store falls through to the default
        // store label.
        if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
            tvAppAdTextOpenInStore.setText(R.string.view_in_store_samsung);
        } else {
            tvAppAdTextOpenInStore.setText(R.string.view_in_store_play);
        }

        ImageView ivAppAdAppIcon = (ImageView) mRootView.findViewById(R.id.iv_app_ad_app_icon);
        ivAppAdAppIcon.setImageResource(R.drawable.ic_viator_install_logo);

        TextView tvAppAdTextLine1 = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_line1);
        tvAppAdTextLine1.setText(R.string.viator_app_ad_webview_line1);

        TextView tvAppAdTextLine2 = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_line2);
        tvAppAdTextLine2.setText(R.string.viator_app_ad_webview_line2);

        btnAppAdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding here lasts for this view's lifetime, because onResume only ever sets the
                // card to GONE and never back to visible.
                cvAppAd.setVisibility(View.GONE);
                TrackingManager.getInstance().tagEvent("GYG_app_ad_disabled", "screen", "monetization_story");
            }
        });

        cvAppAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install URL is built with a source label and opened through ACTION_VIEW, so
                // the system chooses the handling app.
                Uri uriBuilder = ToursHelper.buildViatorAppInstallUrl("DiscoverMonetization");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uriBuilder);
                getActivity().startActivity(intent);
                TrackingManager.getInstance().tagEvent("GYG_app_ad_clicked", "screen", "monetization_story");
            }
        });
    }

    @Override
    public void onResume() {
        // The shown event is tagged on every resume where the helper allows the ad, including
        // after the user closed the card.
        if(!ToursHelper.shouldDisplayViatorAppAd(mContext)) {
            cvAppAd.setVisibility(View.GONE);
        } else {
            TrackingManager.getInstance().tagEvent("GYG_app_ad_shown", "screen", "monetization_story");
        }

        super.onResume();
    }

    private void loadWeb() {
        // Online: hide the panel and load the message URL; offline: show the panel and leave the
        // WebView as it is.
        if(DeviceHelper.isOnline(getActivity())) {
            rlNoInternet.setVisibility(View.GONE);
            mWebView.loadUrl(message.getUrl());
        } else {
            rlNoInternet.setVisibility(View.VISIBLE);
        }
    }
}
