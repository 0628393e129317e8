/*
 * Answers device and locale questions for the app. It maps the default locale to Language
 * constants, reads SIM operator data, checks connectivity, free storage and installed apps, styles
 * a SearchView, shows standard alert dialogs, and builds intents for store pages and support
 * email. All methods are static and share no state. startMapDownload chains isOnline, the
 * free-space check and showDownloadTooBigDialog before it sends a local broadcast. Several intent
 * helpers ask PackageManager whether any activity resolves the intent before calling
 * startActivity, and log instead of starting it when none does.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DeviceHelper {


    /**
     * Returns the Language constant for the current UI language.
     *
     * @return UI language, English if the device language is not supported.
     */
    public static Language getCurrentUILanguageConstant() {
        // getLanguage yields the bare language part of the locale, so regional variants collapse:
        // de_AT gives "de" and maps to DE, while pt_BR gives "pt" and falls to the default branch,
        // EN.
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();

        switch (languageCode) {
            case "de":
                return Language.DE;
            case "fr":
                return Language.FR;
            case "es":
                return Language.ES;
            case "it":
                return Language.IT;
            case "en":
            default:
                return Language.EN;
        }
    }

    /**
     * Returns the ISO 639-1 Language Code that can be used to fetch discover content
     *
     * @return Discover language Language object
     */
    public static Language getCurrentDiscoverSupportedLanguageConstant() {
        // Matches on the raw locale's language code rather than on the mapped UI constant; only
        // "de" maps to DE, so fr_FR or it_IT both yield EN here.
        switch (getCurrentLanguage().getUiLang()) {
            case "de":
                return Language.DE;
            case "en":
            default:
                return Language.EN;
        }
    }

    /**
     * Checks if we support discover in the current UILanguage
     *
     * @return if discover is supported
     */
    public static boolean supportsDiscover() {
        // Works on the constant already narrowed by getCurrentUILanguageConstant, so it returns
        // true only when that constant's UI language string is "de" or "en"; any unmapped device
        // language arrives here as EN.
        switch (getCurrentUILanguageConstant().getUiLang()) {
            case "de":
            case "en":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns Language Constant for the current locale.
     *
     * @return current Language
     */

    public static Language getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        // First argument is the full locale string, for example "de_DE", second is only the
        // language part, "de".
        return new Language(locale.toString(), locale.getLanguage());
    }


    /**
     * Returns the ISO 639-1 Language Code that can be used for e.g. loading bundled html files
     *
     * @return bundled html language code.
     */
    public static Language getBundledHTMLLanguageConstant() {
        // Same narrowing as the discover lookup: "de" gives DE, every other language code gives
        // EN.
        switch (getCurrentLanguage().getUiLang()) {
            case "de":
                return Language.DE;
            case "en":
            default:
                return Language.EN;
        }
    }


    @Nullable
    static String getMCC(Context con) {
        // getSimOperator returns the MCC followed by the MNC as digits, so the first three
        // characters are the MCC; for "26201" this returns "262". Null comes back when the service
        // is missing, the string is shorter than three characters or the prefix is blank.
        TelephonyManager telephonyManager = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            String networkOperator = telephonyManager.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                String mcc = networkOperator.substring(0, 3).trim();
                if (!StringHelper.isEmpty(mcc)) {
                    return mcc;
                }
            }
        }

        return null;
    }

    @Nullable
    static String getMNC(Context con) {
        TelephonyManager telephonyManager = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            String networkOperator = telephonyManager.getSimOperator();
            // Needs strictly more than three characters so that something follows the MCC; for
            // "26201" this returns "01", while a bare "262" gives null here even though getMCC
            // returns "262".
            if (networkOperator != null && networkOperator.length() > 3) {
                String mnc = networkOperator.substring(3).trim();
                if (!StringHelper.isEmpty(mnc)) {
                    return mnc;
                }
            }
        }
        return null;
    }

    @Nullable
    static String getCarrierName(Context con) {
        TelephonyManager telephonyManager = ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            // Returns the SIM operator's display name, or null when the telephony service is
            // missing or the name is empty.
            String mnc = telephonyManager.getSimOperatorName();
            if (!StringHelper.isEmpty(mnc)) {
                return mnc;
            }
        }
        return null;
    }

    public static void styleSearchView(SearchView searchView, Context ctx) {
        // Each internal child view is looked up by id and null-checked, so a SearchView layout
        // lacking one of them is simply left unstyled there.
        View plate = searchView.findViewById(R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundResource(R.drawable.search_view_selector);
        }
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            // From API 23 the two-argument getColor is used with a null theme; older releases need
            // the single-argument overload, which lacks that signature.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                searchText.setTextColor(ctx.getResources().getColor(android.R.color.black, null));
                searchText.setHintTextColor(ctx.getResources().getColor(R.color.color_text_sub, null));
            } else {
                searchText.setTextColor(ctx.getResources().getColor(android.R.color.black));
                searchText.setHintTextColor(ctx.getResources().getColor(R.color.color_text_sub));
            }
        }
        ImageView searchBtn = (ImageView) searchView.findViewById(R.id.search_button);
        if (searchBtn != null) {
            searchBtn.setImageResource(R.drawable.ic_map_search_icon);
        }
    }


    /**
     * Checks if the active network is *connected*
     **/
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and a network that is
        // only connecting counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static void showNoConnectionDialog(Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.error_no_connection_title));
        builder.setMessage(act.getString(R.string.error_no_connection_message));
        // A null listener on the OK button just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    public static void showDownloadTooBigDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.error_not_enough_space_title));
        builder.setMessage(ctx.getString(R.string.error_not_enough_space_message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    public static void showChooseMapAndWikiDialog(Activity act, int mapId, DialogInterface.OnClickListener positiveClick) {
        // Public entry point that drops the returned dialog and passes no negative-button or
        // cancel listener.
        showChooseMapAndWikiDialog(act, mapId, positiveClick, null, null);
    }

    private static AlertDialog showChooseMapAndWikiDialog(Activity act, int mapId, DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativClick, DialogInterface.OnCancelListener onCancelListener) {

        // Defaults used when the map id is unknown: an empty title and both sizes zero, which are
        // still formatted into the two items.
        String name = "";
        long mapSize = 0;
        long totalSize = 0;

        AvailableMap map = MapManager.getInstance().getAvailableMap(mapId);

        if (map != null) {
            name = map.getNameLocalized();
            mapSize = map.getDownloadSizeLocalized();
            // The first option shows map plus wiki size, for example a 40 MB map and 15 MB of wiki
            // give 55 MB, while the second shows the map size alone.
            totalSize = mapSize + map.getWikiDownloadSizeLocalized();
        }

        final CharSequence[] items = new CharSequence[]{
                act.getString(R.string.search_download_with_articles, StringHelper.formatFileSize(totalSize)),
                act.getString(R.string.search_download_map_only, StringHelper.formatFileSize(mapSize))
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(name);
        // In guide builds the plain name title is replaced by a formatted string that embeds the
        // name.
        if (ElbedorBuildConfig.isGuideApp()) {
            builder.setTitle(act.getString(R.string.guide_no_map, name));
        }

        // Index 0, the download with articles, is preselected; because the item listener is null,
        // the positive handler can learn the choice only by querying the dialog's list.
        builder.setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.ok, positiveClick)
                .setNegativeButton(R.string.cancel, negativClick)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }


    /**
     * Rough check whether we have enough available space to download the complete map. We add 160% of extra space
     * because we need to unzip data to the sdcard which requires additional space.
     *
     * @param sizeNeeded the initial size of data to be downloaded
     * @return true if we know that we do not have enough space left. false if we dont know or have enough space left
     */
    private static boolean checkIfAvailableMemorySizeIsTooSmall(Context ctx, long sizeNeeded) {
        // Adds 1.6 times the size on top of the size itself, so the requirement is 2.6 times the
        // download: 100 MB needs 260 MB; the cast drops any fractional byte.
        long mapSizeWithExtractedContent = (long) (sizeNeeded + sizeNeeded * 1.6);

        File nmlExternalDir = ctx.getExternalFilesDir(null);
        // Both the null and the nonexistent-directory case return false, so an unknown amount of
        // free space never blocks a download.
        if (nmlExternalDir == null) {
            // we cant make any assumptions about the available space, assume enough space
            return false;
        }

        if (!nmlExternalDir.exists()) {
            Logger.i("checkAvailableMemorySize", "getExternalFilesDir doesn't exist");
            return false;
        }

        StatFs stat = new StatFs(nmlExternalDir.getPath());

        long bytesAvailable;
        // The long getters exist from API 18; on older releases the int block size and count are
        // widened before multiplying so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
        }

        long megAvailable = bytesAvailable / (1024L * 1024L);
        Logger.i("checkAvailableMemorySize", "Available MB: " + megAvailable + " - needed MB: " + mapSizeWithExtractedContent / (1024L * 1024L));
        // Same as bytesAvailable < mapSizeWithExtractedContent; true means too little space. The
        // logged MB values are truncated by integer division.
        return !(bytesAvailable >= mapSizeWithExtractedContent);
    }

    /**
     * Returns true only when the download broadcast was sent; it returns false with a toast when
     * offline, with a dialog when space is short, and silently when the map id is unknown.
     */
    public static boolean startMapDownload(Context ctx, int mapId, boolean loadMap, boolean loadWiki, boolean checkLimits, String discoverChannel) {

        Logger.v("DeviceHelper.startMapDownload", "mapId: " + mapId + " loadMap: " + loadMap + " loadWiki: " + loadWiki);

        if (!isOnline(ctx)) {
            Toast.makeText(ctx, ctx.getString(R.string.error_no_connection_toast), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            MapManager mapManager = MapManager.getInstance();
            AvailableMap map = mapManager.getAvailableMap(mapId);
            if (map != null) {
                AvailableMap.AvailableMapSizeHelper size = map.getSizeHelper();

                // Checks the combined size only when both map and wiki are requested; any other
                // flag combination checks the map-only size.
                if (checkIfAvailableMemorySizeIsTooSmall(ctx, loadMap && loadWiki ? size.getTotalSizeByte() : size.getMapSizeByte())) {
                    showDownloadTooBigDialog(ctx);
                    return false;
                }


                Intent intent = new Intent("download_map");
                intent.putExtra("map_id", mapId);
                intent.putExtra("download_map.load_map", loadMap);
                intent.putExtra("download_map.load_wiki", loadWiki);
                // The channel extra is left out entirely when null, so a receiver sees it as
                // absent rather than empty.
                if (discoverChannel != null) {
                    intent.putExtra("download_map.discover_channel", discoverChannel);
                }
                // Sent through LocalBroadcastManager, so only receivers registered with it inside
                // this process receive the request.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                return true;
            }
            return false;
        }
    }

    public static void startImplicitIntent(Context ctx, Intent intent) {
        if (intent != null) {
            PackageManager packageManager = ctx.getPackageManager();
            // startActivity throws ActivityNotFoundException when nothing resolves the intent, so
            // zero matches are logged instead; a null intent is ignored.
            List resolveInfo = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfo.size() > 0) {
                ctx.startActivity(intent);
            } else {
                Logger.d("DeviceHelper.startImplicitIntent", "No app found to handle this intent!");
            }

        }

    }

    public static boolean isAbleToMakeCalls(Context ctx) {
        final Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // The tel URI is a placeholder that only lets ACTION_DIAL resolve; nothing is dialed, only
        // the count of matching activities matters.
        callIntent.setData(Uri.parse("tel:5551231234"));
        PackageManager manager = ctx.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(callIntent, 0);

        if (infos.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTablet(Context ctx) {
        // The boolean comes from resources, so its value follows whichever resource qualifiers
        // match the current configuration.
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandscape() {
        // Reads through the application's context rather than a caller's, so no Context argument
        // is needed.
        return CityMaps2GoApplication.get().getApplicationContext().getResources().getBoolean(R.bool.isLandscape);
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // Any throwable, including NameNotFoundException for a missing package, is treated as
            // not installed.
            ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void openStoreForReview(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String siteName = ElbedorBuildConfig.getReviewStore();

        String app = ElbedorBuildConfig.getApplicationId();

        // Each store case first tries its native URI and, where a resolution check follows, falls
        // back to a web URL when no activity handles it; the third case sets its web URL directly.
        // An unrecognized store name leaves the data null and reaches the error log below.
        switch (siteName) {
            case "play":
                intent.setData(Uri.parse("market://details?id=" + app));

                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                    intent.setData(Uri.parse("http://market.android.com/details?id=" + app));
                }
                break;

            case "samsung":
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + ctx.getPackageName()));

                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                    // Samsung Apps is not installed, we redirect to the web page.
                    intent.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + app));
                }
                break;

            case "amazon":
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + app));
                break;
        }

        if (intent.getData() != null) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity; resolution is
            // checked once more because the web fallback may also have no handler.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                ctx.startActivity(intent);
            } else {
                Logger.e("No app could handle the View intent for " + intent.getDataString());
            }
        } else {
            Logger.e("Appropriate Appstore for this build could not be determined: " + siteName);
        }
    }

    /**
     * Failures after the intent is created are reported to analytics and the log, and the intent
     * is still returned, possibly without its text extras; null comes back only if the constructor
     * itself throws.
     */
    public static Intent getSupportIntent(Context ctx, String subject, String body) {
        Intent resultIntent = null;
        try {
            resultIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 MIME type limits the chooser to apps that handle email messages.
            resultIntent.setType("message/rfc822");
            resultIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mapsapp.example"});
            resultIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);

            String appPackage = CityMaps2GoApplication.get().getPackageName();
            String appVersionName = ElbedorBuildConfig.getVersionName() + " (" + ElbedorBuildConfig.getVersionCode() + ")";
            String deviceVersion = android.os.Build.VERSION.RELEASE + " ( - SDK level " + android.os.Build.VERSION.SDK_INT + ")";
            String deviceModel = android.os.Build.MODEL;

            // A non-null body is followed by a blank line, then the resource template filled with
            // package, version as "name (code)", OS release with SDK level, and device model.
            String msg = ((body != null ? body + "\n\n" : "") + ctx.getResources().getString(R.string.contact_elbedor_support_email_text, appPackage, appVersionName, deviceVersion, deviceModel));
            resultIntent.putExtra(Intent.EXTRA_TEXT, msg);
        } catch (Exception e) {
            GoogleAnalyticsTracking.exception(e, false);
            Logger.e("CommunitySettingsFragment::getSupportIntent", e);
        }
        return resultIntent;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density: 16 dp at density 2.0 gives 32 px, and 3 dp at 1.5 gives
        // 4.5, truncated to 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
