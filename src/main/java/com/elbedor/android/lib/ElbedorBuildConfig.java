/*
 * Copies build-time constants from the host app's generated BuildConfig class into static fields
 * by reflection, so library code can read them without compiling against the app module. init()
 * loads the first of two candidate classes that exists and reads each constant through the typed
 * read helpers. Whenever a constant is missing or has another type, the field keeps its initial
 * value. Every getter first calls waitForInit(), which blocks on the shared lock until init() has
 * finished, so init() must be called on some thread before, or at the same time as, the first
 * getter call.
 */
package com.elbedor.android.lib;

import android.support.annotation.Nullable;

import com.elbedor.android.lib.common.iap.ElbedorProduct;

import java.lang.reflect.Field;

public class ElbedorBuildConfig {

    /**
     * Guards initialized and is the monitor that waitForInit() waits on and init() notifies.
     */
    private static final Object initializationLock = new Object();
    /**
     * Set only in init()'s finally block, so it becomes true even when init() throws; it is never
     * reset, and a second init() call simply reads the fields again.
     */
    private static boolean initialized = false;

    /**
     * The initial values of the fields below act as defaults: each is passed to the matching read
     * helper and is returned unchanged when the constant cannot be read.
     */
    private static String applicationId = "com.elbedor.android.lib";
    private static String buildType = "release";
    private static String flavor = "";
    private static String flavorStore = null;
    private static String flavorVersion = null;
    private static String flavorGuide = null;
    private static int versionCode = -1;
    private static String versionName = "";
    private static ElbedorProduct factoryProduct = ElbedorProduct.BASE;
    private static boolean guideApp = false;
    private static int guideBundledMapId = 0;
    private static String iapStore = null;
    private static String reviewStore = null;
    private static String upsellApplicationId = null;
    private static String offlineAlgoliaKey = null;
    private static String adjustAppToken = null;
    private static String gcmProjectNumber = null;
    private static String mopubAdUnitId = null;
    private static String cuebiqAppKey = null;
    private static String facebookNativeDiscoverPlacementId = null;
    private static String areametricsAppId = null;
    private static String areametricsAppKey = null;
    private static String deepLinkScheme = null;

    public static void init() {
        synchronized (initializationLock) {
            try {
                Class appBuildConfigClass = null;
                try {
                    // The first candidate wins; the second is tried only on
                    // ClassNotFoundException. If both are missing, the RuntimeException escapes
                    // init(), but only after the finally block has released any waiting getters,
                    // and every field stays at its default.
                    appBuildConfigClass = Class.forName("com.elbedor.android.citymaps2go.BuildConfig");
                } catch (ClassNotFoundException cnfe) {
                    try {
                        appBuildConfigClass = Class.forName("com.elbedor.android.guide.BuildConfig");
                    } catch (ClassNotFoundException cnfe2) {
                        throw new RuntimeException(cnfe2);
                    }
                }

                // Fields are read in order inside one try, so an exception here stops the
                // remaining reads and keeps their defaults. One example is a ClassCastException
                // from a (String) cast on a constant of another type. A constant that exists but
                // holds null replaces the default with null.
                try {
                    applicationId = (String) readObjectField(appBuildConfigClass, "APPLICATION_ID", applicationId);
                    buildType = (String) readObjectField(appBuildConfigClass, "BUILD_TYPE", buildType);
                    flavor = (String) readObjectField(appBuildConfigClass, "FLAVOR", flavor);
                    flavorStore = (String) readObjectField(appBuildConfigClass, "FLAVOR_store", flavorStore);
                    flavorVersion = (String) readObjectField(appBuildConfigClass, "FLAVOR_version", flavorVersion);
                    flavorGuide = (String) readObjectField(appBuildConfigClass, "FLAVOR_guide", flavorGuide);
                    versionCode = readIntField(appBuildConfigClass, "VERSION_CODE", versionCode);
                    versionName = (String) readObjectField(appBuildConfigClass, "VERSION_NAME", versionName);
                    // The enum goes through an int ordinal: the current product's ordinal is the
                    // fallback, so a missing FACTORY_PRODUCT passes BASE's own ordinal to
                    // fromOrdinal().
                    factoryProduct = ElbedorProduct.fromOrdinal(
                            readIntField(appBuildConfigClass, "FACTORY_PRODUCT", factoryProduct.getOrdinal()));
                    guideApp = readBooleanField(appBuildConfigClass, "GUIDE_APP", guideApp);
                    guideBundledMapId = readIntField(appBuildConfigClass, "GUIDE_BUNDLED_MAP_ID", guideBundledMapId);
                    iapStore = (String) readObjectField(appBuildConfigClass, "IAP_STORE", iapStore);
                    reviewStore = (String) readObjectField(appBuildConfigClass, "REVIEW_STORE", reviewStore);
                    upsellApplicationId = (String) readObjectField(appBuildConfigClass, "UPSELL_APPLICATION_ID", upsellApplicationId);
                    offlineAlgoliaKey = (String) readObjectField(appBuildConfigClass, "OFFLINE_ALGOLIA_KEY", offlineAlgoliaKey);
                    adjustAppToken = (String) readObjectField(appBuildConfigClass, "ADJUST_APP_TOKEN", adjustAppToken);
                    gcmProjectNumber = (String) readObjectField(appBuildConfigClass, "GCM_PROJECT_NUMBER", gcmProjectNumber);
                    mopubAdUnitId = (String) readObjectField(appBuildConfigClass, "MOPUB_AD_UNIT_ID", mopubAdUnitId);
                    cuebiqAppKey = (String) readObjectField(appBuildConfigClass, "CUEBIQ_APP_KEY", cuebiqAppKey);
                    facebookNativeDiscoverPlacementId = (String) readObjectField(appBuildConfigClass, "FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID", facebookNativeDiscoverPlacementId);
                    areametricsAppId = (String) readObjectField(appBuildConfigClass, "AREAMETRICS_APP_ID", areametricsAppId);
                    areametricsAppKey = (String) readObjectField(appBuildConfigClass, "AREAMETRICS_APP_KEY", areametricsAppKey);
                    deepLinkScheme = (String) readObjectField(appBuildConfigClass, "DEEP_LINK_SCHEME", deepLinkScheme);

                } catch (Throwable t) {
                    Logger.e("ElbedorBuildConfig.init", t);
                }
            } finally {
                // Runs whether the reads all succeeded, were partly skipped, or init() threw, so
                // waiters are not left blocked by a failed initialization.
                initialized = true;
                initializationLock.notifyAll();
            }
        }
    }

    /**
     * Loops on initialized to cope with spurious wakeups. An interrupt is swallowed and the thread
     * waits again, so a getter called before init() blocks until init() runs, and the interrupt
     * status is lost.
     */
    private static void waitForInit() {
        synchronized (initializationLock) {
            while (!initialized) {
                try {
                    initializationLock.wait();
                } catch (InterruptedException ie) {
                    // continue
                }
            }
        }
    }

    /**
     * Each getter below follows the same pattern: block until init() completes, then return the
     * current static value. That value may be null for fields whose default is null.
     */
    public static String getApplicationId() {
        waitForInit();
        return applicationId;
    }

    public static String getBuildType() {
        waitForInit();
        return buildType;
    }

    public static String getFlavor() {
        waitForInit();
        return flavor;
    }

    public static String getFlavorStore() {
        waitForInit();
        return flavorStore;
    }

    public static String getFlavorVersion() {
        waitForInit();
        return flavorVersion;
    }

    public static String getFlavorGuide() {
        waitForInit();
        return flavorGuide;
    }

    public static int getVersionCode() {
        waitForInit();
        return versionCode;
    }

    public static String getVersionName() {
        waitForInit();
        return versionName;
    }

    public static ElbedorProduct getFactoryProduct() {
        waitForInit();
        return factoryProduct;
    }

    public static boolean isGuideApp() {
        waitForInit();
        return guideApp;
    }

    public static int getGuideBundledMapId() {
        waitForInit();
        return guideBundledMapId;
    }

    public static String getIapStore() {
        waitForInit();
        return iapStore;
    }

    public static String getReviewStore() {
        waitForInit();
        return reviewStore;
    }

    public static String getUpsellApplicationId() {
        waitForInit();
        return upsellApplicationId;
    }

    public static String getOfflineAlgoliaKey() {
        waitForInit();
        return offlineAlgoliaKey;
    }

    public static String getAdjustAppToken() {
        waitForInit();
        return adjustAppToken;
    }

    public static String getGcmProjectNumber() {
        waitForInit();
        return gcmProjectNumber;
    }

    public static String getMopubAdUnitId() {
        waitForInit();
        return mopubAdUnitId;
    }

    public static String getCuebiqAppKey() {
        waitForInit();
        return cuebiqAppKey;
    }

    public static String getFacebookNativeDiscoverPlacementId() {
        waitForInit();
        return facebookNativeDiscoverPlacementId;
    }

    public static String getAreametricsAppId() {
        waitForInit();
        return areametricsAppId;
    }

    public static String getAreametricsAppKey() {
        waitForInit();
        return areametricsAppKey;
    }

    public static String getDeepLinkScheme() {
        waitForInit();
        return deepLinkScheme;
    }

    /**
     * Reads a static field (get(null)) declared directly on the class, making it accessible first.
     * Any failure, including NoSuchFieldException, is logged at info level and the passed default
     * is returned.
     */
    @Nullable
    private static Object readObjectField(Class clazz, String fieldName, Object defValue) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            // Overwrites the parameter so that one return covers both paths; a field whose value
            // is null yields null, not the default.
            defValue = f.get(null);
        } catch (Throwable t) {
            Logger.i("ElbedorBuildConfig.readField", t);
        }
        return defValue;
    }

    /**
     * The primitive readers pass null as the default, so a missing field and a wrong type both
     * give a non-matching object. A boxed value of exactly the requested wrapper type is unboxed;
     * anything else returns defValue.
     */
    private static boolean readBooleanField(Class clazz, String fieldName, boolean defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Boolean) ? (Boolean) v : defValue;
    }

    private static byte readByteField(Class clazz, String fieldName, byte defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Byte) ? (Byte) v : defValue;
    }

    private static char readCharField(Class clazz, String fieldName, char defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Character) ? (Character) v : defValue;
    }

    private static short readShortField(Class clazz, String fieldName, short defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Short) ? (Short) v : defValue;
    }

    /**
     * Example: VERSION_CODE declared as int 42 comes back boxed as Integer 42 and is unboxed to
     * 42. If it were declared long, the Long would fail instanceof Integer and the initial -1
     * would be kept.
     */
    private static int readIntField(Class clazz, String fieldName, int defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Integer) ? (Integer) v : defValue;
    }

    private static long readLongField(Class clazz, String fieldName, long defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Long) ? (Long) v : defValue;
    }

    private static float readFloatField(Class clazz, String fieldName, float defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Float) ? (Float) v : defValue;
    }

    private static double readDoubleField(Class clazz, String fieldName, double defValue) {
        Object v = readObjectField(clazz, fieldName, null);
        return (v != null && v instanceof Double) ? (Double) v : defValue;
    }
}
