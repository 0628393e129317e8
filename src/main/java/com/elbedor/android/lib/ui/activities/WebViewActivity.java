/*
 * Shows one page in a WebViewFragment. onCreate sets up the toolbar and takes the title from the
 * intent when one is present. On a fresh start it passes the intent's URL and zoom flag to a new
 * fragment.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.WebViewFragment;

/**
 * Shows one web page (extras "web_view_url", "actionbar_title", "extra_webview_support_zoom").
 * It is an InAppPurchaseActivity so that openiap: links in the page start the purchase.
 */
public class WebViewActivity extends InAppPurchaseActivity {

	private static final String EXTRA_TITLE = "actionbar_title";
	private static final String EXTRA_URL = "web_view_url";
	private static final String EXTRA_SUPPORT_ZOOM = "extra_webview_support_zoom";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		// Without the extra, the activity keeps the title it has by default.
		if (title != null) {
			setTitle(title);
		}
		if (savedInstanceState == null) {
			WebViewFragment fragment = new WebViewFragment();
			// A missing zoom extra means zoom is off. A missing URL reaches the fragment as null.
			fragment.setArguments(getIntent().getStringExtra(EXTRA_URL), getIntent().getBooleanExtra(EXTRA_SUPPORT_ZOOM, false));
			getSupportFragmentManager().beginTransaction().add(ScreenViews.CONTAINER_ID, fragment).commit();
		}
	}
}
