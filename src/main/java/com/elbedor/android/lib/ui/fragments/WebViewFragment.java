/*
 * Hosts a WebView that loads a URL given in the arguments, with zoom optionally enabled. Links
 * with the "openiap" scheme are caught and, when the host activity is an InAppPurchaseActivity,
 * start its upsell flow with the link's host. setArguments(String, boolean) can be called before
 * or after the view exists: it stores the values and, if the WebView is already created, loads the
 * URL at once.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.net.URI;
import java.util.Locale;

public class WebViewFragment extends ElbedorFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_SUPPORT_ZOOM = "";

    /**
     * Null until onCreateView runs.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        webView = (WebView) rootView.findViewById(R.id.web_view_fragment_web_view);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode lays the page out at full width and zooms out
        // to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new InterceptingWebViewClient());

        // Without arguments nothing is loaded and the zoom settings stay as they are.
        final Bundle extras = getArguments();

        if (extras != null) {
            final String url = extras.getString(ARG_URL, null);
            if (url != null) {
                webView.loadUrl(url);
            }

            // Pinch zoom follows the flag, while the on-screen zoom buttons are always hidden.
            final boolean supportZoom = extras.getBoolean(ARG_SUPPORT_ZOOM, false);
            webSettings.setSupportZoom(supportZoom);
            webSettings.setBuiltInZoomControls(supportZoom);
            webSettings.setDisplayZoomControls(false);
        }

        return rootView;
    }

    /**
     * Reuses any existing bundle so other arguments are kept. If the view is not created yet,
     * onCreateView loads the URL later.
     */
    public void setArguments(String url, boolean supportZoom) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(ARG_URL, url);
        arguments.putBoolean(ARG_SUPPORT_ZOOM, supportZoom);
        setArguments(arguments);
        if (webView != null) {
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    private class InterceptingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            final Activity activity = getActivity();

            if (activity != null && url != null) {
                String scheme = null;
                // URI.create throws IllegalArgumentException for malformed URLs such as ones
                // containing spaces; such URLs are left to default loading.
                URI uri = null;
                try {
                    uri = URI.create(url);
                } catch (IllegalArgumentException e) {
                }
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                if (scheme != null) {
                    // Lowercased with Locale.US so "OpenIAP" also matches and no locale-specific
                    // case mapping applies.
                    scheme = scheme.toLowerCase(Locale.US);
                    switch (scheme) {
                        case "openiap":
                            if (activity instanceof InAppPurchaseActivity) {
                                ((InAppPurchaseActivity) activity).upsellLiteToProOrGuidesToLite(R.string.buy_plus_banner_text, uri.getHost());
                                // Returning true consumes the link, so the WebView does not try to
                                // load the custom scheme.
                                return true;
                            }
                            break;
                    }
                }
            }

            // Every other link, and openiap links outside a purchase activity, gets the default
            // WebView handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
