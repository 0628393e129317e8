/*
 * Pairs a redeem result with an optional unlock action and an optional obsolescence check, both
 * evaluated against a Context supplied by the caller.
 */
package com.elbedor.android.lib.common.redeem;

import android.content.Context;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

public class RedeemResponse implements ContextualRunnable {

	private final ContextualPredicate isObsoletePredicate;
	private final ContextualRunnable unlockRunnable;
	private final RedeemResult result;
	
	public RedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate) {
		this.result = result;
		this.unlockRunnable = unlockRunnable;
		this.isObsoletePredicate = isObsoletePredicate;
	}
	
	@Override
	public void run(Context ctx) {
		// A null unlock action makes run a no-op.
		if(unlockRunnable!=null) {
			unlockRunnable.run(ctx);
		}
	}
	
	public boolean isObsolete(Context ctx) {
		// Without a predicate, a response is never obsolete.
		if(isObsoletePredicate!=null) {
			return isObsoletePredicate.evaluate(ctx);
		}
		return false;
	}
	
	public RedeemResult getResult() {
		return result;
	}
}
