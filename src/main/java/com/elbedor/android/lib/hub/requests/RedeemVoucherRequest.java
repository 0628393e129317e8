/*
 * Redeems a voucher by sending its code in a POST to "voucher/redeem", typed as
 * RedeemVoucherResponse and using the superclass's default flags.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;

public class RedeemVoucherRequest extends ElbedorHubRequest<RedeemVoucherResponse> {

    @Expose
    private String code;

    /**
     * The code is stored unchanged, with no check for null or empty input.
     */
    public RedeemVoucherRequest(String code, Response.Listener<RedeemVoucherResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "voucher/redeem", RedeemVoucherResponse.class, listener, errorListener);
        this.code = code;
    }
}
