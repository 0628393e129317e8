package com.elbedor.android.citymaps2go;

/**
 * The app's build settings, which ElbedorBuildConfig reads by reflection (the fields a build of the app
 * generates for it). APPLICATION_ID equals the manifest package.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elbedor.android.citymaps2go";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "playFull";
    public static final String FLAVOR_store = "play";
    public static final String FLAVOR_version = "full";
    public static final String FLAVOR_guide = null;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final int FACTORY_PRODUCT = 0;
    public static final boolean GUIDE_APP = false;
    public static final int GUIDE_BUNDLED_MAP_ID = 0;
    public static final String IAP_STORE = "play";
    public static final String REVIEW_STORE = "play";
    public static final String UPSELL_APPLICATION_ID = null;
    public static final String OFFLINE_ALGOLIA_KEY = null;
    public static final String ADJUST_APP_TOKEN = null;
    public static final String GCM_PROJECT_NUMBER = null;
    public static final String MOPUB_AD_UNIT_ID = null;
    public static final String CUEBIQ_APP_KEY = null;
    public static final String FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID = null;
    public static final String AREAMETRICS_APP_ID = null;
    public static final String AREAMETRICS_APP_KEY = null;
    public static final String DEEP_LINK_SCHEME = null;
}
