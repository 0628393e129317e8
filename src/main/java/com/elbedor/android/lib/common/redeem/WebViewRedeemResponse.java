/*
 * Redeem response that, unless obsolete, runs the unlock action and then opens a web view with the
 * stored title and URL.
 */
package com.elbedor.android.lib.common.redeem;

import android.content.Context;

import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

public class WebViewRedeemResponse extends RedeemResponse {
	
    private final String title;
	private final String url;

	public WebViewRedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate, String title, String url) {
		super(result, unlockRunnable, isObsoletePredicate);
        this.title = title;
		this.url = url;
	}

	@Override
	public void run(Context ctx) {
		// An obsolete response runs neither the unlock action nor the web view.
		if (!isObsolete(ctx)) {
			super.run(ctx);
			FrameworkHelper.startWebViewActivity(ctx, title, url);
		}
	}
	
}
