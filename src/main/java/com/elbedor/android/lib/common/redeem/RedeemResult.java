/*
 * Each constant names one outcome; the INVALID ones give the reason a redeem was refused.
 */
package com.elbedor.android.lib.common.redeem;

/**
 * Outcome of a redeem attempt (voucher code or promotion).
 */
public enum RedeemResult {
    /** the code could not be checked (no answer from the hub) */
    REDEEM_UNCKECKED,
    /**
     * The code was accepted.
     */
    REDEEM_OK,
    /** unknown code */
    REDEEM_INVALID,
    /** the user's own code */
    REDEEM_INVALID_OWN,
    /**
     * The code is past its validity.
     */
    REDEEM_INVALID_EXPIRED,
    /** already used */
    REDEEM_INVALID_REUSE,
    /** nothing left to unlock, or the promotion was already taken */
    REDEEM_INVALID_OBSOLETE
}
