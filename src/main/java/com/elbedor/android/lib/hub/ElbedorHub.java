/*
 * Gives the app one shared access point to the hub backend: a lazily created singleton holding two
 * Volley request queues, the account manager, the content resolver and a multi-process preferences
 * file. Login state lives in one account of a fixed type, which getAccount finds or creates and
 * which every sync, token, login and logout method goes through. The device token is kept in three
 * stores (account user data, preferences and a properties file on external storage) and reconciled
 * by picking the oldest timestamp, while the app installation token lives only in preferences.
 * Methods that block on futures refuse to run on the main thread.
 */
package com.elbedor.android.lib.hub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.helpers.ServerHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.AppInstallationTokenRequest;
import com.elbedor.android.lib.hub.requests.DeviceTokenRequest;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.sync.SyncObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("unused")
public class ElbedorHub {
    public final static String BROADCAST_SYNC_FINISHED = "sync_finished";
    /**
     * Same key names are used in account user data, in preferences and in the properties file, so
     * all three device-token stores read and write identical keys.
     */
    private static final String KEY_DEVICETOKEN = "deviceToken";
    private static final String KEY_DEVICETOKEN_DATE = "deviceTokenDate";
    private static final String KEY_APPINSTALLATIONTOKEN = "appInstallationToken";
    /**
     * Token types passed to the account manager; logout invalidates both, while getAccessToken
     * only requests the access type.
     */
    static final String ELBEDOR_TOKEN_TYPE_REFRESH = "refreshToken";
    static final String ELBEDOR_TOKEN_TYPE_ACCESS = "accessToken";
    /**
     * Used both as account user data and as a local preference; comparing the two is how
     * getAccessToken detects that a different user signed in.
     */
    static final String KEY_USERID = "userId";
    private static final String HUB_PREFERENCES = "hub";
    @SuppressWarnings("FieldCanBeLocal")
    private static ElbedorHub instance = null;
    /**
     * Receives the requests callers submit through query, while the blocking token fetches go to
     * the second queue.
     */
    private RequestQueue requestQueue = null;
    private RequestQueue secondaryRequestQueue = null;
    private AccountManager accountManager = null;
    private ContentResolver contentResolver = null;
    private SharedPreferences preferences = null;
    /**
     * Built once in the constructor and never changed afterwards.
     */
    private String userAgent = null;

    /**
     * Lives under a package-wide directory rather than this app's own, so apps built from this
     * library can see one device token.
     */
    private File deviceTokenFile;
    /**
     * Null until a token is found or fetched; while it stays null, every getDeviceToken call
     * searches the stores and the network again.
     */
    private String deviceToken;
    /**
     * Same lazy scheme as the device token, but backed only by preferences.
     */
    private String appInstallationToken;


    @NonNull public static ElbedorHub getInstance() {
        if (instance == null) {
            instance = new ElbedorHub();
        }
        return instance;
    }

    public enum Service {
        HUB,
        IMAGE,
        BITMAP
    }

    /**
     * Everything here is read once; a change in display size or build values after construction is
     * not reflected in the user agent.
     */
    private ElbedorHub() {
        Logger.v("ElbedorHub.ctor");
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        requestQueue = Volley.newRequestQueue(app);
        secondaryRequestQueue = Volley.newRequestQueue(app);
        accountManager = AccountManager.get(app);
        contentResolver = app.getContentResolver();
        preferences = app.getSharedPreferences(HUB_PREFERENCES, Context.MODE_MULTI_PROCESS);
        // Whitespace is stripped from the app name and id, and the version name has runs of
        // whitespace turned into dots and is lowercased, so a version "2.1 Beta" appears as
        // "2.1.beta"; the remaining fields are SDK level, release, density, dpi, display width x
        // height and six Build strings.
        userAgent = String.format(Locale.US, "%1$s %2$s %3$s %4$d (%5$d|%6$s|%7$f|%8$dppi|%9$dx%10$d|%11$s|%12$s|%13$s|%14$s|%15$s|%16$s)",
                ElbedorRuntimeHelper.getAppNameEnglish().replaceAll("\\s+", ""),
                ElbedorBuildConfig.getApplicationId().replaceAll("\\s+", ""),
                ElbedorBuildConfig.getVersionName().replaceAll("\\s+", ".").toLowerCase(),
                ElbedorBuildConfig.getVersionCode(),
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.VERSION.RELEASE,
                ElbedorRuntimeHelper.getDeviceDensity(),
                ElbedorRuntimeHelper.getDeviceDpi(),
                ElbedorRuntimeHelper.getDeviceDisplayWidth(),
                ElbedorRuntimeHelper.getDeviceDisplayHeight(),
                android.os.Build.MANUFACTURER,
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                android.os.Build.DEVICE,
                android.os.Build.PRODUCT,
                android.os.Build.ID);
        // Prefers the app-specific external files directory; when that is unavailable the
        // equivalent path is assembled by hand under external storage, or under /sdcard when even
        // that is null.
        File externalFilesDir = app.getExternalFilesDir(null);
        String baseDirectory;
        if (externalFilesDir != null)
            baseDirectory = externalFilesDir.getAbsolutePath();
        else {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            baseDirectory = (new File(
                    (externalStorageDirectory != null) ? externalStorageDirectory.getAbsolutePath() : "/sdcard",
                    "Android/data/" + ElbedorBuildConfig.getApplicationId() + "/files"
            )).getAbsolutePath();
        }
        // the device token file is shared between all apps under the common package directory
        deviceTokenFile = new File(baseDirectory.replaceAll(ElbedorBuildConfig.getApplicationId(),
                "com.elbedor.android"), KEY_DEVICETOKEN);
        // Starting with null forces the first token getter call to consult the stores.
        deviceToken = null;
        appInstallationToken = null;
    }

    /**
     * Full, expedited sync of the default authority with no completion callback.
     */
    public void requestSync() {
        requestSync(null, null, false);
    }

    public void requestSync(@Nullable SyncObserver.Callback syncCallback) {
        requestSync(syncCallback, null, false);
    }

    /**
     * With an applicationId the sync targets that app's authority instead of this app's;
     * uploadOnly adds the upload extra so only local changes are pushed.
     */
    @SuppressWarnings("WeakerAccess")
    void requestSync(@Nullable SyncObserver.Callback syncCallback,
                     @Nullable String applicationId,
                     boolean uploadOnly) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        if (uploadOnly) {
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        }
        // Without an account nothing is requested and the callback is never invoked.
        final Account account = getAccount();
        if (account != null) {
            final String contentAuthority;
            if (applicationId != null) {
                contentAuthority = HubContract.getContentAuthority(applicationId);
            } else {
                contentAuthority = HubContract.getContentAuthority();
            }
            // The observer is registered before the sync is requested so that the pending and
            // active transitions of this very sync are not missed.
            if (syncCallback != null) {
                SyncObserver observer = new SyncObserver(account, contentAuthority, syncCallback);
                Object providerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
                observer.setProviderHandle(providerHandle);
            }
            ContentResolver.requestSync(account, contentAuthority, bundle);
        }
    }

    /**
     * Joins the service base with apiCall without adding a separator, so "users/me" on HUB becomes
     * the API base followed directly by "users/me"; the result is then passed through
     * ServerHelper.url.
     */
    public String getUrl(Service service, String apiCall) {
        String url;
        switch (service) {
            case HUB:
                url = String.format("%1$s%2$s", "https://hub.maps.example/api/2/", apiCall);
                break;
            case IMAGE:
                url = String.format("%1$s%2$s", "http://image2.maps.example/", apiCall);
                break;
            case BITMAP:
                url = String.format("%1$s%2$s", "http://bitmap.maps.example/", apiCall);
                break;
            // Reached only if a new Service value is added without a case here.
            default:
                throw new RuntimeException("Enum value " + service + " not handled!");
        }
        return ServerHelper.url(url);
    }

    public String getUserAgent() {
        return userAgent;
    }


    /**
     * Synchronized so concurrent callers cannot each see no account and each try to add one;
     * returns null when the account manager is missing, adding fails, or any listed exception is
     * thrown.
     */
    private synchronized Account getAccount() {
        Account account = null;
        if (accountManager != null) {
            try {
                Account[] accounts = accountManager.getAccountsByType("com.elbedor.android.hub");
                // With several accounts of this type the first one listed is always used; the
                // background sync policy is applied on every lookup.
                if (accounts.length >= 1) {
                    account = accounts[0];
                    HubAuthenticator.setBackgroundSyncPolicy(account);
                } else {
                    // No activity is passed, so the authenticator cannot show UI here, and
                    // getResult blocks until it answers.
                    AccountManagerFuture<Bundle> futureResult = accountManager.addAccount("com.elbedor.android.hub", null, null, null, null, null, null);
                    Bundle result = futureResult.getResult();
                    // Normal case: the authenticator reports the new account's type and name, and
                    // an Account is built from them.
                    if (result != null && "com.elbedor.android.hub".equals(result.getString(AccountManager.KEY_ACCOUNT_TYPE, null))
                            && result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                        account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), "com.elbedor.android.hub");
                    } else if (result != null && result.containsKey(AccountManager.KEY_ERROR_CODE) && result.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
                        String msg = "adding account failed: errorCode=" + result.getInt(AccountManager.KEY_ERROR_CODE)
                                + ", errorMessage=" + result.getString(AccountManager.KEY_ERROR_MESSAGE);
                        Logger.w("ElbedorHub.getAccount", msg);
                        Crashlytics.logException(new Exception(msg));
                    } else {
                        Logger.w("ElbedorHub.getAccount", "Talking to an old Authenticator!");
                        Crashlytics.logException(new Exception("Talking to an old Authenticator!"));
                        account = new Account("Elbedor Hub", "com.elbedor.android.hub");
                        HubAuthenticator.setBackgroundSyncPolicy(account);
                        accountManager.addAccountExplicitly(account, null, null);
                    }
                }
            } catch (SecurityException | IllegalStateException | OperationCanceledException | IOException | AuthenticatorException e) {
                Logger.w("ElbedorHub.getAccount", e);
                Crashlytics.logException(e);
            }
        }
        return account;
    }

    /**
     * Blocks until the authenticator answers, which is why the main thread is rejected; returns
     * null when there is no account, the result has no token, or anything throws.
     */
    public String getAccessToken() {
        Logger.v("ElbedorHub.getAccessToken");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAccessToken must not be called on the main thread");
        }

        String token = null;
        final Account account = getAccount();
        if (account != null) {
            // notifyAuthFailure is false, so a failure produces no user notification and simply
            // yields a null token.
            final AccountManagerFuture<Bundle> futureToken = accountManager.getAuthToken(account, ELBEDOR_TOKEN_TYPE_ACCESS, null, false, null, null);
            Bundle textToken;
            try {
                textToken = futureToken.getResult();
                if (textToken.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    token = textToken.getString(AccountManager.KEY_AUTHTOKEN);
                    String oldUserid = preferences.getString(KEY_USERID, null);
                    String newUserId = accountManager.getUserData(account, KEY_USERID);
                    // Only a known previous id triggers the wipe: on first use the stored id is
                    // null and is just recorded, but if "17" was stored and the account now
                    // reports "42", all hub and event data is deleted and a fresh sync requested
                    // before "42" is saved.
                    if (oldUserid != null && !oldUserid.equals(newUserId)) {
                        Logger.i("ElbedorHub.getAccessToken", "clearing storage due to userid different than expected");
                        resetStorage();
                        requestSync();
                    }
                    // Written asynchronously with apply, unlike the token preferences, which use
                    // commit.
                    preferences.edit().putString(KEY_USERID, newUserId).apply();
                }
            } catch (Exception e) {
                Logger.e("ElbedorHub.getAccessToken", e);
            }
        }
        return token;
    }

    public void invalidateAccessToken() {
        Logger.v("ElbedorHub.invalidateAccessToken");
        invalidateToken(getAccount(), ELBEDOR_TOKEN_TYPE_ACCESS);
    }

    private void invalidateToken(Account account, String tokenType) {
        Logger.v("ElbedorHub.invalidateToken(" + tokenType + ")");
        if (account != null) {
            // Only the cached token is read, with no authenticator call; an empty or missing token
            // means there is nothing to invalidate.
            String token = accountManager.peekAuthToken(account, tokenType);
            if (!StringHelper.isEmpty(token)) {
                accountManager.invalidateAuthToken("com.elbedor.android.hub", token);
            }
        }
    }

    /**
     * Goes to the primary queue; the request's own listeners receive the response.
     */
    public void query(Request request) {
        requestQueue.add(request);
    }

    /**
     * Returns 0 when there is no account, no stored id, or the stored id is not a number.
     */
    public long peekUserId() {
        long userId = 0;
        Account account = getAccount();
        if (account != null) {
            try {
                String userIdString = accountManager.getUserData(account, KEY_USERID);
                if (userIdString != null) {
                    userId = Long.valueOf(userIdString);
                }
            } catch (NumberFormatException | SecurityException e) {
                Logger.e("ElbedorHub.peekUserId", "Couldn't read userId from AccountManager", e);
                Crashlytics.logException(e);
            }
        }
        return userId;
    }

    /**
     * Returns false only when no account exists; the account itself stays, as does the local user
     * id preference, which lets getAccessToken detect a different user after the next login.
     */
    public boolean logout() {
        Account account = getAccount();
        boolean accountFound = false;
        if (account != null) {
            invalidateToken(account, ELBEDOR_TOKEN_TYPE_ACCESS);
            invalidateToken(account, ELBEDOR_TOKEN_TYPE_REFRESH);
            accountManager.setUserData(account, KEY_USERID, null);
            accountFound = true;
        }
        return accountFound;
    }

    /**
     * Storing the tokens is left to HubAuthenticator; this only supplies the account, returning
     * false when there is none.
     */
    public boolean login(@NonNull TokenResponse tokenResponse) {
        boolean result = false;
        Account account = getAccount();
        if (account != null) {
            HubAuthenticator.storeTokenResponse(accountManager, account, tokenResponse);
            result = true;
        }
        return result;
    }

    /**
     * Deletes every row under the hub and events content URIs.
     */
    private void resetStorage() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("logout must not be called on the main thread");
        }

        contentResolver.delete(HubContract.getBaseContentUri(), null, null);
        contentResolver.delete(EventsContract.getBaseContentUri(), null, null);
    }

    /**
     * Looks in memory first, then the oldest stored token, then fetches one from the hub on the
     * secondary queue; a found or fetched token is written back to all three stores so they agree
     * afterwards. Returns null if every step fails.
     */
    public String getDeviceToken() {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getDeviceToken must not be called on the main thread");
        }

        if (deviceToken == null) {

            Logger.v("ElbedorHub.getDeviceToken", "token in memory is null");

            Pair<String, Long> newDeviceTokenPair = getDeviceTokenPair();

            // All three stores were empty or unreadable, so a new token is requested.
            if (newDeviceTokenPair.first == null) {

                Logger.v("ElbedorHub.getDeviceToken", "stored token is null");

                RequestFuture<DeviceTokenResponse> future = RequestFuture.newFuture();
                secondaryRequestQueue.add(new DeviceTokenRequest(future, future));
                try {
                    // Blocks until Volley delivers the response or an error, which is rethrown and
                    // caught below.
                    DeviceTokenResponse result = future.get();
                    if (result != null) {
                        // A fresh token is stamped with the current time, so any later-found older
                        // copy in another store would win over it.
                        newDeviceTokenPair = new Pair<String, Long>(result.getDeviceToken(), System.currentTimeMillis());
                        Logger.v("ElbedorHub.getDeviceToken", "got token from hub: " + newDeviceTokenPair.first);
                    }
                } catch (Exception e) {
                    Logger.w("ElbedorHub.getDeviceToken", "failed to retrieve deviceToken from Hub", e);
                }
            }

            // Also runs for a token read from storage, which copies it into the stores that lacked
            // it.
            if (newDeviceTokenPair.first != null) {
                setDeviceTokenPair(newDeviceTokenPair);
                deviceToken = newDeviceTokenPair.first;
                Logger.v("ElbedorHub.getDeviceToken", "put token to preferences: (" + newDeviceTokenPair.first + "|" + newDeviceTokenPair.second + ")");
            }
        }
        Logger.v("ElbedorHub.getDeviceToken", "returning: " + deviceToken);
        return deviceToken;
    }

    /**
     * Memory, then preferences, then a blocking hub request; a fetched token is saved with commit
     * so it is on disk before the method returns. Returns null when nothing succeeds.
     */
    public String getAppInstallationToken() {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAppInstallationToken must not be called on the main thread");
        }

        if (appInstallationToken == null) {

            Logger.v("ElbedorHub.getAppInstallationToken", "token in memory is null");

            appInstallationToken = preferences.getString(KEY_APPINSTALLATIONTOKEN, null);

            if (appInstallationToken == null) {

                Logger.v("ElbedorHub.getAppInstallationToken", "token in preferences is null");

                RequestFuture<AppInstallationTokenResponse> future = RequestFuture.newFuture();
                secondaryRequestQueue.add(new AppInstallationTokenRequest(future, future));
                try {
                    AppInstallationTokenResponse result = future.get();
                    if (result != null) {
                        appInstallationToken = result.getAppInstallationToken();
                        Logger.v("ElbedorHub.getAppInstallationToken", "got token from hub: " + appInstallationToken);
                    }
                } catch (Exception e) {
                    Logger.w("ElbedorHub.getAppInstallationToken", "failed to retrieve appInstallationToken from Hub", e);
                }

                if (appInstallationToken != null) {
                    preferences.edit().putString(KEY_APPINSTALLATIONTOKEN, appInstallationToken).commit();
                    Logger.v("ElbedorHub.getAppInstallationToken", "put token to preferences: " + appInstallationToken);
                }
            }
        }
        Logger.v("ElbedorHub.getAppInstallationToken", "returning: " + appInstallationToken);
        return appInstallationToken;

    }


    // picks the oldest of the stored tokens (account, preferences, sd card)
    private Pair<String, Long> getDeviceTokenPair() {

        // Each reader returns Long.MAX_VALUE as its time when it has no token, so a store holding
        // one always beats an empty one.
        Pair<String, Long> deviceTokenFromAccount = getDeviceTokenPair(getAccount());
        Pair<String, Long> deviceTokenFromPreferences = getDeviceTokenPair(preferences);
        Pair<String, Long> deviceTokenFromSdcard = getDeviceTokenPair(deviceTokenFile);

        Logger.v("ElbedorHub.getDeviceTokenPair", "token from Account: (" + deviceTokenFromAccount.first + "|" + deviceTokenFromAccount.second+ ")");
        Logger.v("ElbedorHub.getDeviceTokenPair", "token from Prefs:   (" + deviceTokenFromPreferences.first + "|" + deviceTokenFromPreferences.second + ")");
        Logger.v("ElbedorHub.getDeviceTokenPair", "token from SD Card: (" + deviceTokenFromSdcard.first + "|" + deviceTokenFromSdcard.second + ")");

        Pair<String, Long> newDeviceTokenPair = deviceTokenFromAccount;
        // Comparisons are strict, so ties keep the earlier store: with account 1000, preferences
        // 1000 and file 500 the file wins; with all three at 1000 the account wins.
        if (newDeviceTokenPair.second > deviceTokenFromPreferences.second) {
            newDeviceTokenPair = deviceTokenFromPreferences;
        }
        if (newDeviceTokenPair.second > deviceTokenFromSdcard.second) {
            newDeviceTokenPair = deviceTokenFromSdcard;
        }
        return newDeviceTokenPair;
    }

    /**
     * Needs both the token and its time in user data; a missing value or a non-numeric time yields
     * the empty result.
     */
    private Pair<String, Long> getDeviceTokenPair(Account account) {
        String deviceToken;
        Long deviceTokenTime;
        try {
            if (account != null) {
                deviceToken = accountManager.getUserData(account, KEY_DEVICETOKEN);
                String deviceTokenTimeString = accountManager.getUserData(account, KEY_DEVICETOKEN_DATE);
                if (deviceToken != null && deviceTokenTimeString != null) {
                    deviceTokenTime = Long.valueOf(deviceTokenTimeString);
                    return new Pair<String, Long>(deviceToken, deviceTokenTime);
                }
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.getDeviceTokenPair", e);
        }
        // Empty result shared by all three readers: no token and the largest possible time.
        return new Pair<String, Long>(null, Long.MAX_VALUE);
    }

    /**
     * Unlike the other readers, token and time are read independently, each with its own default.
     */
    private Pair<String, Long> getDeviceTokenPair(SharedPreferences preferences) {
        String deviceToken;
        Long deviceTokenTime;
        try {
            if (preferences != null) {
                deviceToken = preferences.getString(KEY_DEVICETOKEN, null);
                deviceTokenTime = preferences.getLong(KEY_DEVICETOKEN_DATE, Long.MAX_VALUE);
                return new Pair<String, Long>(deviceToken, deviceTokenTime);
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.getDeviceTokenPair", e);
        }
        return new Pair<String, Long>(null, Long.MAX_VALUE);
    }

    /**
     * Reads the device token file as Java properties; an absent file or any read or parse error
     * gives the empty result.
     */
    private Pair<String, Long> getDeviceTokenPair(File propertiesFile) {
        try {
            if (propertiesFile != null && propertiesFile.isFile()) {
                Properties properties = new Properties();
                FileInputStream fis = new FileInputStream(propertiesFile);
                properties.load(fis);
                fis.close();
                // A missing date falls back to Long.MAX_VALUE as text, and a non-numeric date
                // throws and is caught, giving the empty result.
                return new Pair<String, Long>(
                        properties.getProperty(KEY_DEVICETOKEN),
                        Long.valueOf(properties.getProperty(KEY_DEVICETOKEN_DATE, String.valueOf(Long.MAX_VALUE)))
                );
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.getDeviceTokenPair", e);
        }
        return new Pair<String, Long>(null, Long.MAX_VALUE);
    }

    /**
     * Writes to account, preferences and file in that order; each writer swallows its own errors,
     * so one failing store does not stop the others.
     */
    private void setDeviceTokenPair(Pair<String, Long> deviceTokenPair) {
        setDeviceTokenPair(getAccount(), deviceTokenPair);
        setDeviceTokenPair(preferences, deviceTokenPair);
        setDeviceTokenPair(deviceTokenFile, deviceTokenPair);
    }

    /**
     * Time is stored as decimal text because account user data holds only strings.
     */
    private void setDeviceTokenPair(Account account, Pair<String, Long> deviceTokenPair) {
        try {
            if (account != null && deviceTokenPair != null && deviceTokenPair.first != null && deviceTokenPair.second != null) {
                accountManager.setUserData(account, KEY_DEVICETOKEN, deviceTokenPair.first);
                accountManager.setUserData(account, KEY_DEVICETOKEN_DATE, deviceTokenPair.second.toString());
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }

    private void setDeviceTokenPair(SharedPreferences preferences, Pair<String, Long> deviceTokenPair) {
        try {
            if (preferences != null && deviceTokenPair != null && deviceTokenPair.first != null && deviceTokenPair.second != null) {
                // Token and time go in one edit, committed synchronously.
                preferences.edit().putString(KEY_DEVICETOKEN, deviceTokenPair.first).putLong(KEY_DEVICETOKEN_DATE, deviceTokenPair.second).commit();
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }

    /**
     * Overwrites the whole file with just the two properties.
     */
    private void setDeviceTokenPair(File propertiesFile, Pair<String, Long> deviceTokenPair) {
        try {
            if (propertiesFile != null && deviceTokenPair.first != null && deviceTokenPair.second != null) {
                File propertiesDirectory = propertiesFile.getParentFile();
                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked too; if neither holds, nothing is written.
                if (propertiesDirectory.mkdirs() || propertiesDirectory.isDirectory()) {
                    Properties properties = new Properties();
                    properties.setProperty(KEY_DEVICETOKEN, deviceTokenPair.first);
                    properties.setProperty(KEY_DEVICETOKEN_DATE, String.valueOf(deviceTokenPair.second));
                    FileOutputStream fos = new FileOutputStream(propertiesFile);
                    properties.store(fos, null);
                    fos.close();
                }
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }
}
