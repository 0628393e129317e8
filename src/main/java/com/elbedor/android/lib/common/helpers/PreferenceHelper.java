/*
 * Stores and reads app-wide settings and bookkeeping values in the default SharedPreferences
 * through one lazily created shared instance, mapping each setting to a fixed key string and to a
 * default that is returned when the key is absent. The first getInstance call builds that instance
 * from the application context, runs upgradePreferences to move keys written by older layouts into
 * the current one, and then calls updateTimedPreferences. Every setter writes with apply, so later
 * reads through the same preferences object see the new value at once while the disk write happens
 * in the background. A few values span several keys: redeemed codes get one key per code, and the
 * last background tracking geofence is spread over five keys that are written together and read
 * back as one object.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.geofence.BackgroundTrackingGeofence;
import com.elbedor.android.lib.poi.GeoPoint;

/**
 * This class is a wrapper for accessing preferences. It helps to ensure
 * readable and maintainable code while accessing preferences.
 */
public class PreferenceHelper {

    /**
     * Key strings are the names under which data is stored, so existing data is found only under
     * these exact strings; renaming one needs a matching step in upgradePreferences.
     */
    private static final String PREF_IS_METRIC_UNITS = "is_metric_unit";
    private static final String PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP = "download_wiki_along_with_map";
    private static final String PREF_FIRST_MESSAGES_STATE = "first_messages_state";
    private static final String PREF_TRACKING = "userconsent";
    /**
     * Format template with one argument; for code "ABC" the key becomes "redeem_ABC", so each code
     * has its own boolean entry.
     */
    private static final String PREF_REDEEM_TEMPLATE = "redeem_%1$s";
    private static final String PREF_SHAREDPREFERENCE_VERSION = "sharedpreference_version";
    private static final String PREF_SIM_PROMOTION_DONE = "sim_promotion_done";
    private static final String PREF_FIRST_APPSTART = "firstappstart";
    private static final String PREF_FIRST_APPSTART_VERSION_CODE = "firstappstart_version_code";
    private static final String PREF_CAMPAIGN_REDEEM_CODE = "campaign_reddem_code";
    private static final String PREF_SHOW_SAVES_ON_MAP = "show_saves_on_map";
    private static final String PREF_LAST_APPSTART_SYNC_TRIGGER = "last_app_start_sync_trigger";

    private static final String PREF_LOCATION_EVENT_LOCATION_TIME = "userusageevent_actual_location_time";
    private static final String PREF_LOCATION_EVENT_FIRE_TIME = "userusageevent_location_time";
    private static final String PREF_APP_VERSION = "app_version";
    private static final String PREF_NUM_APPSTARTS = "appstarts";

    private static final String PREF_GOOGLE_AD_ID = "google_ad_id";
    private static final String PREF_IS_SAVED_DISCOVER_POI = "is_saved_discover_poi";
    private static final String PREF_FIRST_SAVED_DISCOVER_POI = "first_saved_discover_poi";
    private static final String PREF_NUMBER_SAVED_DISCOVER_POI = "number_saved_discover_poi";
    private static final String PREF_BEEN_GEOFENCE_PLACES = "been_geofence_places";
    private static final String PREF_DELAYED_GEOFENCE_MAP_ID = "delayed_geofence_map_id";
    private static final String PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID = "debug_last_background_tracking_notification_id";

    private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = "show_next_wiki_download_popup";
    private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = "next_wiki_download_popup_backoff";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LAT = "last_background_tracking_geofence_lat";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LNG = "last_background_tracking_geofence_lng";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_RADIUS = "last_background_tracking_geofence_radius";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_TIME = "last_background_tracking_geofence_time";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_EXPIRATION_DURATION = "last_background_tracking_geofence_expiration_duration";
    private static final String PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION = "last_guide_map_update_app_version";

    private static final String PREF_TIMEZONE = "timezone_gmt_offset";

    private static final int DEFAULT_NUM_APPSTARTS = 0;
    private static final int DEFAULT_FIRST_APPSTART_VERSION_CODE = 0;
    /**
     * Evaluated once when the class loads, not per call, so recordFirstAppstart stores the
     * class-load time and getFirstAppstart returns that same fixed value while nothing is stored.
     */
    private static final long DEFAULT_FIRST_APPSTART = System.currentTimeMillis();
    private static final int DEFAULT_APP_VERSION = 0;
    private static final long DEFAULT_LAST_APPSTART_SYNC_TRIGGER = 0;
    private static final int DEFAULT_FIRST_MESSAGES_STATE = 0;

    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms, i.e. 8 hours; this is the starting gap
     * scheduleNextWikiDownloadPopup uses before any doubled gap has been stored.
     */
    private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = 8 * 60 * 60 * 1000;
    private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = 0;

    // change this value when upgrading to new format
    // the upgrade method must know how to upgrade from the old record
    private static final int SHAREDPREFERENCE_VERSION = 7;

    /**
     * Set on the first getInstance call and reused afterwards; the Context passed to later calls
     * is ignored.
     */
    private static PreferenceHelper instance = null;
    private final SharedPreferences prefs;
    private final Context ctx;

    /**
     * Creates the instance lazily, so the upgrade and timed update in the constructor run once per
     * process, on the first call.
     */
    public static PreferenceHelper getInstance(final Context ctx) {
        if (instance == null) {
            instance = new PreferenceHelper(ctx);
        }
        return instance;
    }

    private PreferenceHelper(final Context ctx) {
        // Keeps the application context rather than the caller's, so the long-lived static
        // instance does not hold on to an activity or other short-lived context.
        this.ctx = ctx.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        // Order matters: the upgrade finishes before any getter can read keys whose layout it
        // migrates.
        upgradePreferences();
        updateTimedPreferences();
    }

    private void upgradePreferences() {
        // An absent version key reads as 0, so a fresh install or a store from before versioning
        // runs every step below; the steps are cumulative, e.g. stored version 4 runs only steps
        // 5, 6 and 7. Each step applies its own edit, and apply updates the in-memory map at once,
        // so later steps see earlier writes.
        final int storedVersion = prefs.getInt(PREF_SHAREDPREFERENCE_VERSION, 0);
        if (storedVersion < 1) {
            if (prefs.contains("pluscount")) {
                prefs.edit().putInt("wikicount", prefs.getInt("pluscount", -1))
                        .remove("pluscount").apply();
            }
            if (prefs.contains("pro")) {
                // A true "pro" flag becomes showads false plus limits of -1; step 2 drops those
                // limits again, but showads false is what step 3 then turns into a product unlock.
                if (prefs.getBoolean("pro", false)) {
                    prefs.edit().putBoolean("showads", false).putInt("maxmaps", -1)
                            .putInt("maxwiki", -1).remove("pro").apply();
                } else {
                    prefs.edit().remove("pro").apply();
                }
            }
        }
        if (storedVersion < 2) {
            // Removes these counters unconditionally; removing a key that is not present has no
            // effect, so no contains check is needed.
            prefs.edit().remove("maxmaps").remove("mapcount").remove("maxwiki")
                    .remove("wikicount").apply();
        }
        if (storedVersion < 3) {
            // Fetched once and passed to whichever unlock call below runs.
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            // show ads is a negative value
            if (!prefs.getBoolean("showads", true)) {
                // A stored noadsuntil takes the temporary path instead of the permanent one; its
                // value is divided by 1000 before being passed on, so 5,000,000 becomes 5,000. The
                // permanent unlock is skipped when AppFeatureManager already reports the pro
                // product.
                if (prefs.contains("noadsuntil")) {
                    // the ads are unlocked temporarily
                    ElbedorProduct.unlockTemporaryPro(localBroadcastManager, prefs.getLong("noadsuntil", 0) / 1000L);
                } else if (!AppFeatureManager.getInstance().hasProductPro()) {
                    // the ads are unlocked permanently
                    ElbedorProduct.PRO.unlock(localBroadcastManager);
                }
            }
            // remove not needed stuff
            prefs.edit().remove("showads").remove("noadsuntil").apply();
        }
        if (storedVersion < 4) {
            if (prefs.contains("promoJson")) {
                // Only a key that exists but reads back as null is treated as a finished
                // promotion; a non-null promoJson is left in place.
                if (prefs.getString("promoJson", null) == null) {
                    prefs.edit().remove("promoJson").putBoolean("sim_promotion_done", true).apply();
                }
            }
        }
        if (storedVersion < 5) {
            if (prefs.contains("download_map_only")) {
                // Sets an existing download_map_only entry to true whatever it held; a missing key
                // stays missing.
                prefs.edit().putBoolean("download_map_only", true).apply();
            }
        }
        if (storedVersion < 6) {
            if (prefs.contains("first_messages")) {
                prefs.edit().remove("first_messages").putInt("first_messages_state", 2).apply();
            }
        }
        if (storedVersion < 7) {
            if (prefs.contains("download_map_only")) {
                // Writes the inverse of the old flag into the new key; traced from a store below
                // version 5 that holds download_map_only, step 5 makes it true, so this writes
                // false. The old key itself is left in place.
                prefs.edit().putBoolean("download_wiki_along_with_map", !prefs.getBoolean("download_map_only", true)).apply();
            }
        }

        // Stamped after all steps, so a later start with the same SHAREDPREFERENCE_VERSION skips
        // every step; raising that constant needs a new step guarded by the previous number.
        prefs.edit().putInt(PREF_SHAREDPREFERENCE_VERSION, SHAREDPREFERENCE_VERSION).apply();
    }

    private void updateTimedPreferences() {
    }

    /**
     *
     * @return if the user wants to use tracking capabilities
     */
    public boolean isUserTrackingEnabled() {
        /*
         * 1: tracking enabled 0: unknown consent -1: forbidden by the user
		 */
        return prefs.getInt(PREF_TRACKING, 1) == 1;
    }

    /**
     * Maps false to -1, not 0, so a refusal stays apart from the unknown state, and this setter
     * never writes 0. Since isUserTrackingEnabled counts only 1, both 0 and -1 read as disabled,
     * while a missing key defaults to 1 and reads as enabled.
     */
    public void setUserTracking(final boolean consent) {
        /*
         * 1: tracking enabled 0: unknown consent -1: forbidden by the user
		 */
        prefs.edit().putInt(PREF_TRACKING, consent ? 1 : -1).apply();
    }

    /**
     * @return if the user wants to download wikipedia entries along with map entries
     */
    public boolean isDownloadWikAlongWithMapEnabled() {
        // Defaults to false; on upgraded stores upgradePreferences may already have written this
        // key from download_map_only.
        return prefs.getBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, false);
    }

    /**
     * @param enabled whether the user wants to download wikipedia entries along with map entries
     */
    public void setDownloadWikAlongWithMapEnabled(final boolean enabled) {
        prefs.edit().putBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, enabled).apply();
    }

    /**
     * @return If the we should use the metric units instead of miles etc.
     */
    public boolean isMetricUnit() {
        // Defaults to true, so metric units apply until setIsMetricUnit stores false.
        return prefs.getBoolean(PREF_IS_METRIC_UNITS, true);
    }

    public void setIsMetricUnit(final boolean isMetricUnits) {
        prefs.edit().putBoolean(PREF_IS_METRIC_UNITS, isMetricUnits).apply();
    }

    public boolean isShowSavesOnMap() {
        return prefs.getBoolean(PREF_SHOW_SAVES_ON_MAP, true);
    }

    public void setShowSavesOnMap(final boolean isShowOnMap) {
        prefs.edit().putBoolean(PREF_SHOW_SAVES_ON_MAP, isShowOnMap).apply();
    }

    public long getTimeWhenLastLocationEventWasTracked() {
        return prefs.getLong(PREF_LOCATION_EVENT_FIRE_TIME, 0);
    }

    public long getTimeOfLastLocationEvent() {
        return prefs.getLong(PREF_LOCATION_EVENT_LOCATION_TIME, 0);
    }

    /**
     * Writes both timestamps in one editor so they are stored together; when is read back by
     * getTimeWhenLastLocationEventWasTracked and locationTime by getTimeOfLastLocationEvent, each
     * reading 0 before the first call.
     */
    public void setLocationEventTracked(final long when, final long locationTime) {
        prefs.edit().putLong(PREF_LOCATION_EVENT_FIRE_TIME, when)
                .putLong(PREF_LOCATION_EVENT_LOCATION_TIME, locationTime).apply();
    }

    /**
     * Checks if this code was already redeemed on this device.
     */
    public boolean wasCodeRedeemed(final String code) {
        // Codes never remembered read as false because no key exists for them;
        // rememberRedeemedCode creates the key with true, and nothing in this class clears it.
        return prefs.getBoolean(String.format(PREF_REDEEM_TEMPLATE, code), false);
    }

    public void rememberRedeemedCode(final String code) {
        prefs.edit().putBoolean(String.format(PREF_REDEEM_TEMPLATE, code), true).apply();
    }

    /**
     * Gets the stored campaign redeem code.
     */
    public String getCampaignRedeemCode() {
        // Returns null when no code is stored, including after removeCampaignRedeemCode.
        return prefs.getString(PREF_CAMPAIGN_REDEEM_CODE, null);
    }

    /**
     * Removes the stored campaign redeem code.
     */
    public void removeCampaignRedeemCode() {
        prefs.edit().remove(PREF_CAMPAIGN_REDEEM_CODE).apply();
    }

    public void setCampaignRedeemCode(final String campaignReddemCode) {
        prefs.edit().putString(PREF_CAMPAIGN_REDEEM_CODE, campaignReddemCode).apply();
    }

    /**
     * Sets whether the sim promotion is done.
     */
    public void setSimPromotionDone(final boolean simDone) {
        prefs.edit().putBoolean(PREF_SIM_PROMOTION_DONE, simDone).apply();
    }

    public boolean isSimPromotionDone() {
        return prefs.getBoolean(PREF_SIM_PROMOTION_DONE, false);
    }

    /**
     * Overwrites unconditionally, unlike recordFirstAppstart, and leaves the stored first-start
     * version code unchanged.
     */
    public void setFirstAppstart(final long time) {
        prefs.edit().putLong(PREF_FIRST_APPSTART, time).apply();
    }

    public void recordFirstAppstart() {
        // Writes only when no first-start time exists, so repeated calls keep the original time
        // and version code.
        if (!prefs.contains(PREF_FIRST_APPSTART)) {
            prefs.edit().putLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART)
                    .putInt(PREF_FIRST_APPSTART_VERSION_CODE, ElbedorBuildConfig.getVersionCode())
                    .apply();
        }
    }

    public long getFirstAppstart() {
        return prefs.getLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART);
    }

    /**
     * Reads 0 when recordFirstAppstart has never stored a version code.
     */
    public int getFirstAppstartVersionCode() {
        return prefs.getInt(PREF_FIRST_APPSTART_VERSION_CODE, DEFAULT_FIRST_APPSTART_VERSION_CODE);
    }

    public void setNumAppstarts(final int num) {
        prefs.edit().putInt(PREF_NUM_APPSTARTS, num).apply();
    }

    public int getNumAppstarts() {
        return prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
    }

    public int incrementNumAppstarts() {
        // Reads, pre-increments, writes and returns the new value: from an empty store the first
        // call stores and returns 1, which is the value isFirstAppStart checks for.
        int num = prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
        prefs.edit().putInt(PREF_NUM_APPSTARTS, ++num).apply();
        return num;
    }

    public boolean isFirstAppStart() {
        // True only while the stored count is exactly 1, so it depends on incrementNumAppstarts
        // having run once and on setNumAppstarts not having changed it.
        return getNumAppstarts() == 1;
    }

    /**
     * Reads 0 until scheduleNextWikiDownloadPopup first runs, so any current time is already past
     * it.
     */
    public long getGuidesNextWikiDownloadPopupMillis() {
        return prefs.getLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS, DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS);
    }

    /**
     * Private; only scheduleNextWikiDownloadPopup writes the next popup time and its gap.
     */
    private void setGuidesNextWikiDownloadPopupMillis(final long guidesNextWikiDownloadPopupMillis) {
        prefs.edit().putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS, guidesNextWikiDownloadPopupMillis).apply();
    }

    private long getGuidesNextWikiDownloadPopupBackoffMillis() {
        return prefs.getLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS, DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS);
    }

    private void setGuidesNextWikiDownloadPopupBackoffMillis(final long guidesNextWikiDownloadPopupBackoffMillis) {
        prefs.edit().putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS, guidesNextWikiDownloadPopupBackoffMillis).apply();
    }

    @SuppressWarnings("ConstantConditions")
    public void scheduleNextWikiDownloadPopup() {
        // Each call uses the current gap and then stores double that gap: 8 h from now on the
        // first call, then 16 h, then 32 h, and nothing in this class resets it.
        final long guidesNextWikiDownloadPopupBackoffMillis = getGuidesNextWikiDownloadPopupBackoffMillis();
        setGuidesNextWikiDownloadPopupMillis(System.currentTimeMillis() + guidesNextWikiDownloadPopupBackoffMillis);
        setGuidesNextWikiDownloadPopupBackoffMillis(2 * guidesNextWikiDownloadPopupBackoffMillis);
    }

    public long getLastAppstartSyncTrigger() {
        return prefs.getLong(PREF_LAST_APPSTART_SYNC_TRIGGER, DEFAULT_LAST_APPSTART_SYNC_TRIGGER);
    }

    public void setLastAppstartSyncTrigger(final long lastAppstartSyncTrigger) {
        prefs.edit().putLong(PREF_LAST_APPSTART_SYNC_TRIGGER, lastAppstartSyncTrigger).apply();
    }

    public void setAppVersion(final int appVersion) {
        prefs.edit().putInt(PREF_APP_VERSION, appVersion).apply();
    }

    public int getAppVersion() {
        return prefs.getInt(PREF_APP_VERSION, DEFAULT_APP_VERSION);
    }

    public void setFirstMessagesState(final int firstMessagesState) {
        prefs.edit().putInt(PREF_FIRST_MESSAGES_STATE, firstMessagesState).apply();
    }

    public int getFirstMessagesState() {
        return prefs.getInt(PREF_FIRST_MESSAGES_STATE, DEFAULT_FIRST_MESSAGES_STATE);
    }

    public void setGoogleAdId(final String googleAdId) {
        prefs.edit().putString(PREF_GOOGLE_AD_ID, googleAdId).apply();
    }

    public String getGoogleAdId() {
        // Returns null when no ad id has been stored.
        return prefs.getString(PREF_GOOGLE_AD_ID, null);
    }

    public void setSavedDiscoverPoi(final boolean isSaved) {
        prefs.edit().putBoolean(PREF_IS_SAVED_DISCOVER_POI, isSaved).apply();
    }

    public boolean isSavedDiscoverPoi() {
        return prefs.getBoolean(PREF_IS_SAVED_DISCOVER_POI, false);
    }

    public void setFirstSavedDiscoverPoi(final long firstSaved) {
        prefs.edit().putLong(PREF_FIRST_SAVED_DISCOVER_POI, firstSaved).apply();
    }

    public long getFirstSavedDiscoverPoi() {
        return prefs.getLong(PREF_FIRST_SAVED_DISCOVER_POI, 0);
    }

    public void setNumberSavedDiscoverPoi(final int numberOfPois) {
        prefs.edit().putInt(PREF_NUMBER_SAVED_DISCOVER_POI, numberOfPois).apply();
    }

    public int getNumberSavedDiscoverPoi() {
        return prefs.getInt(PREF_NUMBER_SAVED_DISCOVER_POI, 0);
    }

    public void setBeenGeofencePlaces(final String beenGeofencePlacesJson) {
        prefs.edit().putString(PREF_BEEN_GEOFENCE_PLACES, beenGeofencePlacesJson).apply();
    }

    /**
     * Returns null when nothing has been stored; the string is kept as given, without parsing.
     */
    public String getBeenGeofencePlaces() {
        return prefs.getString(PREF_BEEN_GEOFENCE_PLACES, null);
    }

    public void setDelayedGeoFenceMapId(final Integer delayedMapIdForGeofence) {
        // A null argument removes the key instead of storing a number, so getDelayedGeoFenceMapId
        // can tell no map apart from any stored id, including 0.
        if (delayedMapIdForGeofence == null) {
            prefs.edit().remove(PREF_DELAYED_GEOFENCE_MAP_ID).apply();
        } else {
            prefs.edit().putInt(PREF_DELAYED_GEOFENCE_MAP_ID, delayedMapIdForGeofence).apply();
        }
    }

    public Integer getDelayedGeoFenceMapId() {
        // Checks contains first because getInt alone would return the 0 default for a missing key,
        // which could not be told apart from a stored 0.
        return !prefs.contains(PREF_DELAYED_GEOFENCE_MAP_ID)
                ? null
                : prefs.getInt(PREF_DELAYED_GEOFENCE_MAP_ID, 0);
    }

    public int getDebugLastBackgroundTrackingNotifiactionId() {
        return prefs.getInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, 0);
    }

    public void setDebugLastBackgroundTrackingNotifiactionId(final int debugLastBackgroundtrackingNotificationId) {
        prefs.edit().putInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, debugLastBackgroundtrackingNotificationId).apply();
    }

    public BackgroundTrackingGeofence getLastBackgroundTrackingGeofence() {
        // The time key alone marks presence; setLastBackgroundTrackingGeofence writes all five
        // keys in one editor, so when it exists the others were stored with it, and any missing
        // part would read as 0.
        return !prefs.contains(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_TIME)
                ? null
                : new BackgroundTrackingGeofence(
                new GeoPoint(prefs.getFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LAT, 0), prefs.getFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LNG, 0)),
                prefs.getFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_RADIUS, 0),
                prefs.getLong(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_TIME, 0),
                prefs.getLong(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_EXPIRATION_DURATION, 0));
    }

    public void setLastBackgroundTrackingGeofence(@NonNull final BackgroundTrackingGeofence lastBackgroundTrackingGeofence) {
        // Latitude and longitude are narrowed from double to float, so around 52 degrees the
        // stored value can only change in steps of 2^-18, about 0.0000038 degrees, and the getter
        // gets the narrowed value back.
        prefs.edit().putFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LAT, (float) lastBackgroundTrackingGeofence.getCenter().getLatitude())
                .putFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LNG, (float) lastBackgroundTrackingGeofence.getCenter().getLongitude())
                .putFloat(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_RADIUS, lastBackgroundTrackingGeofence.getRadius())
                .putLong(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_TIME, lastBackgroundTrackingGeofence.getTime())
                .putLong(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_EXPIRATION_DURATION, lastBackgroundTrackingGeofence.getExpirationDuration())
                .apply();
    }

    public int getLastGuideMapUpdateAppVersion() {
        return prefs.getInt(PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION, 0);
    }

    public void setLastGuideMapUpdateAppVersion(final int lastGuideMapUpdateAppVersion) {
        prefs.edit().putInt(PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION, lastGuideMapUpdateAppVersion).apply();
    }

    /**
     * @return the stored timezone, or -1 if none is stored
     */
    public int getTimezone() {
        return prefs.getInt(PREF_TIMEZONE, -1);
    }

    /**
     * Stores the value as given; storing -1 makes getTimezone report the same as when nothing is
     * stored.
     */
    public void setTimezone(final int timezoneDatabaseNumber) {
        prefs.edit().putInt(PREF_TIMEZONE, timezoneDatabaseNumber).apply();
    }
}
