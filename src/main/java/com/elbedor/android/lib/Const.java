/*
 * Static data only: the share targets are built once when the class loads, and all of them use the
 * same subject resource and store link. The mail entry is the only one with an rfc822 MIME type
 * and the only one whose boolean is true. The SMS entry uses the platform's MMS/SMS type.
 */
package com.elbedor.android.lib;

import com.elbedor.android.lib.common.util.SocialMedium;

/**
 * App-wide constants.
 */
public class Const {

    /** The store page the share messages link to. */
    private static final String SHARE_URL = "https://play.google.com/store/apps/details?id=com.elbedor.android.citymaps2go";

    /**
     * The share targets of the "tell your friends" chooser: an app qualifies when its package
     * name contains one of the fragments. msg is the text resource (formatted with the price and
     * the url).
     */
    public static final SocialMedium[] socialMedia = new SocialMedium[]{
            new SocialMedium(new String[]{"whatsapp"}, "text/plain", false, R.string.pt0_tyf_share_msg_subject, SHARE_URL),
            new SocialMedium(new String[]{"com.facebook.orca", "com.facebook.katana"}, "text/plain", false, R.string.pt0_tyf_share_msg_subject, SHARE_URL),
            new SocialMedium(new String[]{"twitter"}, "text/plain", false, R.string.pt0_tyf_share_msg_subject, SHARE_URL),
            new SocialMedium(new String[]{"android.gm", "android.email"}, "message/rfc822", true, R.string.pt0_tyf_share_msg_subject, SHARE_URL),
            new SocialMedium(new String[]{"mms", "messaging"}, "vnd.android-dir/mms-sms", false, R.string.pt0_tyf_share_msg_subject, SHARE_URL)
    };

    /**
     * Private, so the class is only used through its static field.
     */
    private Const() {
    }
}
