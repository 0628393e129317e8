/*
 * Holds what the hub returns on redeeming a voucher: three strings that Gson fills and that
 * callers read back.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * Answer of voucher/redeem: a page to show (url), a message to show (msg) and the kind of voucher (type).
 */
public class RedeemVoucherResponse extends ElbedorHubResponse {
    /**
     * Each of the three fields is null when the answer leaves it out, so callers check before
     * showing it.
     */
    @Expose
    private String url;
    @Expose
    private String msg;
    @Expose
    private String type;

    public String getUrl() {
        return url;
    }

    public String getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "RedeemVoucherResponse{url='" + url + "', msg='" + msg + "', type='" + type + "'}";
    }
}
