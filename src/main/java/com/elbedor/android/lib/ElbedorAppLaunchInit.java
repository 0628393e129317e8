/*
 * Runs the app's one-time startup work on a background thread and hands its success flag to anyone
 * waiting for it. init starts a single AsyncTask, queues callers' listeners and reports the cached
 * result on later calls, all guarded by one static lock. The task migrates legacy data, sets up
 * products, A/B tests and the advertising id, then branches: a non-main process only installs
 * geofences, while the main process also counts app starts, requests a hub sync, refreshes map
 * places and starts the tracking SDKs the user allows. onPostExecute stores the result and
 * notifies the queued listeners once.
 */
package com.elbedor.android.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.areametrics.areametricssdk.AreaMetricsSDK;
import com.talnodor.android.beacon.detector.BISDetector;
import com.crashlytics.android.Crashlytics;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.foursquare.pilgrim.PilgrimSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.localytics.android.Localytics;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.abtests.ABTest;
import com.elbedor.android.lib.common.helpers.TalnoDorListener;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.tracking.AdjustListener;
import com.elbedor.android.lib.common.tracking.FoursquarePilgrimListener;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.GoogleAdIdRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapRendererGlue;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.maprenderergl.MapRendererGL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This helper class is called at the very beginning of the app launch. It is used to init the app
 * logic (especially all costly operations) in a background thread.
 * It detects whether the app is started from foreground or background. If started from foreground,
 * the foreground init steps will be done as well. The caller can implement the AppLaunchInitListener
 * interface in order to be notified when the init is done.
 */
public class ElbedorAppLaunchInit {

    /**
     * The interface to implement in order to get notified when the start activity can launch.
     */
    public interface AppLaunchInitListener {

        /**
         * This method is executed when the app launch init tasks have been completed.
         * @param success true if the init steps could be completed successfully
         */
        void onAppLaunchInitDone(boolean success);
    }

    /**
     * Guards every static field below, so checking state, queueing listeners and publishing the
     * result are atomic with respect to each other.
     */
    private static final Object lock = new Object();
    /**
     * Listeners waiting for the first run; filled only while the init is pending and emptied once
     * they have been notified.
     */
    private static List<AppLaunchInitListener> listeners = new ArrayList<>();
    /**
     * Set once the task has finished, and never reset, so a failed init is not retried; later init
     * calls just return the stored result.
     */
    private static boolean initialized = false;
    /**
     * True from the moment the task is started until it finishes; it keeps a second caller from
     * starting another task.
     */
    private static boolean initializing = false;
    /**
     * Meaningful only once initialized is true; false if legacy migration failed or the task
     * produced no value.
     */
    private static boolean initResult = false;

    /**
     * This method will launch the initialization steps that are required for the app logic in the background.
     * It returns null if the initialization is not yet completed, otherwise
     * a boolean value indicating whether the initialization was successful.
     * @param cb callback listener that is notified when the init is done; can be null
     */
    public static Boolean init(AppLaunchInitListener cb) {
        // Holding the lock here and in onPostExecute means a listener is either queued before the
        // result is published or sees initialized already true, so no callback is lost.
        synchronized (lock) {
            // After completion the listener is not called, because the caller gets the result
            // directly from the returned Boolean.
            if (initialized) {
                return initResult;
            } else {
                // A null listener is allowed; that caller can only poll init again or rely on
                // another listener.
                if (cb != null) {
                    listeners.add(cb);
                }

                // Only the first caller starts the task; for example, three calls before
                // completion queue up to three listeners but start one task.
                if (!initializing) {
                    initializing = true;
                    new AppInitAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Null, not false, means "still running", which is why the method returns a boxed
                // Boolean.
                return null;
            }
        }
    }

    /**
     * Lets a caller block until init finishes: pass an instance to init and then call get. Because
     * the result arrives through onPostExecute on the main thread, get must be called off the main
     * thread or it would wait for a callback that can never run.
     */
    public static class AppLaunchInitFuture implements AppLaunchInitListener, Future<Boolean> {

        /**
         * Boxed so it can be returned as is from get; only valid once mResultReceived is true.
         */
        private Boolean mResult;
        private boolean mResultReceived = false;

        /**
         * Synchronized on this future so that setting both fields and notifyAll pair with the wait
         * in doGet.
         */
        @Override
        public synchronized void onAppLaunchInitDone(boolean success) {
            mResultReceived = true;
            mResult = success;
            notifyAll();
        }

        /**
         * Cancelling is not supported; the init task keeps running no matter what, so this always
         * returns false.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        /**
         * Done only once the listener has fired, since isCancelled is always false.
         */
        @Override
        public boolean isDone() {
            return mResultReceived || isCancelled();
        }

        /**
         * Passing a null timeout makes doGet wait without limit, so the TimeoutException branch is
         * not expected here and is turned into an AssertionError rather than declared.
         */
        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            try {
                return doGet(null);
            } catch (TimeoutException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Converts the timeout to milliseconds; for example 2 seconds becomes 2000 ms. A
         * sub-millisecond timeout converts to 0, so doGet does not wait at all.
         */
        @Override
        public Boolean get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        /**
         * Returns at once if the result is already there; otherwise waits once, then throws
         * TimeoutException if no result came in during the wait.
         */
        private synchronized Boolean doGet(Long timeoutMs) throws InterruptedException, TimeoutException {
            if (mResultReceived) {
                return mResult;
            } else {
                // wait(0) means wait until notified, with no time limit.
                if (timeoutMs == null) {
                    wait(0);
                } else if (timeoutMs > 0) {
                    wait(timeoutMs);
                }

                // Also reached when timeoutMs is zero or negative, where no wait happens, so an
                // unfinished init throws TimeoutException right away.
                if (!mResultReceived) {
                    throw new TimeoutException();
                } else {
                    return mResult;
                }
            }
        }

    }

    /**
     * Runs the init steps on the thread pool executor so several tasks can run at the same time;
     * the Boolean it returns is what all listeners receive.
     */
    private static class AppInitAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Crashlytics.setString("APP_LANG", DeviceHelper.getCurrentUILanguageConstant().getUiLang());

            // Every step below shares this application context and preference store.
            CityMaps2GoApplication app = CityMaps2GoApplication.get();
            PreferenceHelper ph = PreferenceHelper.getInstance(app);
            // A non-main process takes only the background branch below, so counters, sync, maps
            // and most SDKs are set up only in the main process.
            boolean doForegroundInit = ElbedorRuntimeHelper.isMainProcess();
            boolean userTrackingEnabled = ph.isUserTrackingEnabled();

            // migrate legacy data if needed
            if (!LegacyHelper.migrate(app)) return false;

            // initialize the user property manager
            UserPropertyManager.getInstance();

            // after each sync, use the hub user id as crash and customer identifier
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                // Registered in every process; in the main process it also receives global sync
                // broadcasts forwarded by the translator registered later.
                @Override
                public void onReceive(Context context, Intent intent) {
                    long userId = ElbedorHub.getInstance().peekUserId();

                    // A zero id means the hub has no user yet, so the identifiers are left
                    // unchanged.
                    if (userId != 0) {
                        // debug and stage hub builds prefix the id with "stage"
                        String userIdStr = null;
                        switch ("com.elbedor.android.hub") {
                            case "com.elbedor.android.debug.hub":
                            case "com.elbedor.android.stage.hub":
                                userIdStr = "stage" + Long.toString(userId);
                                break;
                            case "com.elbedor.android.hub":
                                userIdStr = Long.toString(userId);
                                break;
                            default:
                                break;
                        }

                        // Each SDK call is wrapped on its own, so a failure in the crash reporter
                        // does not stop the customer id from being set, and no error escapes the
                        // receiver.
                        try {
                            Crashlytics.setUserIdentifier(userIdStr);
                        } catch (Throwable e) {
                            // ignore
                        }
                        try {
                            Localytics.setCustomerId(userIdStr);
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
            }, new IntentFilter("sync_finished"));

            // get singleton instances of various classes responsible for unlocking products
            AppFeatureManager.getInstance();
            // Runs after the user property manager exists, since the unlock check reads from it.
            unlockFactoryProduct(app);

            // decide AB test outcome if not done yet
            ABTest.decideUndecidedTestsAndApply(app);

            // fetch google ad id
            fetchGoogleAdId(app);

            // init Localytics early, only if the user allows tracking
            if (userTrackingEnabled) {
                initLocalytics(app);
            }

            // Geofences are installed only outside the main process; the location-tracking
            // geofence also needs tracking consent.
            if (!doForegroundInit) {
                installGeofences(app, userTrackingEnabled);
            } else {
                // translate global broadcasts to local broadcasts
                registerGlobalToLocalBroadcastTranslator(app);

                // record app start counters in shared preferences
                ph.recordFirstAppstart();
                // The counter is incremented only in the main process, so the value reported to
                // Crashlytics at the end counts foreground starts only.
                ph.incrementNumAppstarts();

                // 43200000 ms is 12 hours; with the last trigger at 0, a start at 43,199,999 ms
                // does not sync, while one at 43,200,000 ms syncs and stores the new time.
                long now = System.currentTimeMillis();

                // request a sync at most every 12 hours
                if(now - ph.getLastAppstartSyncTrigger() >= 43200000L) {
                    ElbedorHub.getInstance().requestSync();
                    ph.setLastAppstartSyncTrigger(now);
                }

                // Registers the map renderer listener before the guide map install below and
                // refreshes place data for maps already downloaded.
                initMapManager(app);

                // if the build is the guide flavor then install the bundled map
                if (ElbedorBuildConfig.isGuideApp()) {
                    MapManager.getInstance().installFromAssets(app, ElbedorBuildConfig.getGuideBundledMapId());
                }

                // copy the wiki article css to the downloaded wiki directory
                initWikiCss(app);

                // create singleton instances
                OfflineAlgoliaManager.getInstance();
                OnlineCategorySingleton.getInstance();
                OfflineCategorySingleton.getInstance();

                // initialize adjust and set correct enabled / disabled state
                initAdjust(app, userTrackingEnabled);

                // only init these SDKs if the user allows
                if (userTrackingEnabled) {
                    // initialize google analytics
                    initGoogleAnalytics(app);

                    // initialize cuebiq
                    initCuebiq(app);

                    // initialize areametrics
                    initAreametrics(app);

                    // initialize talnodor
                    initTalnoDor(app);

                    // initialize Pilgrim SDK
                    initFoursquarePilgrimSdk(app);
                }
            }

            // Reached only when legacy migration succeeded, since a failed migration returns
            // early.
            Crashlytics.setInt("NUM_APP_STARTS", ph.getNumAppstarts());

            // Every step after the migration either handles its own errors or is expected not to
            // fail, so reaching here counts as success.
            return true;
        }

        /**
         * Runs on the main thread after doInBackground, so listeners are called on the main thread
         * while the lock is held.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            synchronized (lock) {
                initializing = false;
                initialized = true;
                // A null result, for example if the task yielded no value, is treated as failure.
                initResult = success != null && success;

                if (listeners != null) {
                    // Listeners are called in the order they were added to init.
                    for (AppLaunchInitListener cb : listeners) {
                        cb.onAppLaunchInitDone(initResult);
                    }

                    // Cleared so listeners are not held or called again; later init calls get the
                    // result directly.
                    listeners.clear();
                }
            }
        }

        /**
         * Listens for these actions as system-wide broadcasts and sends the same intent again
         * through the local manager, so components that only listen locally also receive them.
         */
        private void registerGlobalToLocalBroadcastTranslator(final Context ctx) {
            IntentFilter globalIntentFilter = new IntentFilter();

            globalIntentFilter.addAction("com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE");
            globalIntentFilter.addAction("sync_finished");

            // Registered on the given context with no unregister, so it stays active for the life
            // of that context.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }, globalIntentFilter);
        }

        /**
         * The product is unlocked only if it is not already unlocked, so repeated starts do not
         * send the purchase event again.
         */
        private void unlockFactoryProduct(Context ctx) {
            ElbedorProduct factoryProduct = ElbedorBuildConfig.getFactoryProduct();
            if (!factoryProduct.isUnlocked(UserPropertyManager.getInstance())) {
                // unlock product and broadcast purchase complete event
                factoryProduct.unlock(LocalBroadcastManager.getInstance(ctx));
            }
        }

        /**
         * Blocking call to the advertising id client, which is why it runs in doInBackground; the
         * id is saved locally and then sent to the hub.
         */
        private void fetchGoogleAdId(Context ctx) {
            try {
                AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                // With no info returned, nothing is saved or sent.
                if (ai != null) {
                    final String googleAdId = ai.getId();
                    // save it
                    PreferenceHelper.getInstance(ctx).setGoogleAdId(googleAdId);
                    Logger.i("ElbedorAppLaunchInit.fetchGoogleAdId", googleAdId);

                    // report to hub
                    GoogleAdIdRequest httpReq = new GoogleAdIdRequest(googleAdId,
                            new Response.Listener<EmptyHubResponse>() {
                                @Override
                                public void onResponse(EmptyHubResponse response) {
                                    Logger.v("ElbedorAppLaunchInit.fetchGoogleAdId.onResponse");
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.e("ElbedorAppLaunchInit.fetchGoogleAdId.onErrorResponse", error);
                        }
                    });
                    // The hub request runs asynchronously; its result is only logged and does not
                    // affect the init result.
                    ElbedorHub.getInstance().query(httpReq);
                }
            } catch (Throwable t) {
                // Any error, including a missing Play services provider, is logged and ignored so
                // the init can go on.
                Logger.e("ElbedorAppLaunchInit.fetchGoogleAdId", t);
            }
        }

        private void initGoogleAnalytics(Context ctx) {
            GoogleAnalyticsTracking.init(ctx);
        }

        /**
         * Discover geofences are always added; the location-tracking one only when the flag is
         * true.
         */
        private void installGeofences(Context ctx, boolean installLocationTrackingGeofence) {
            GeofenceManager gfm = GeofenceManager.getInstance(ctx);
            gfm.addDiscoverGeofences();

            if (installLocationTrackingGeofence) {
                gfm.addLocationTrackingGeofence();
            }
        }

        /**
         * Adjust is always created, even without consent; the enabled flag then decides whether it
         * tracks.
         */
        private void initAdjust(Context ctx, boolean userTrackingEnabled) {
            AdjustConfig config = new AdjustConfig(ctx, ElbedorBuildConfig.getAdjustAppToken(), AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel("release".equals("release") ? LogLevel.ERROR : LogLevel.VERBOSE);
            config.setOnAttributionChangedListener(AdjustListener.getInstance(ctx));
            Adjust.onCreate(config);
            // Must follow onCreate so the state applies to the configured instance.
            Adjust.setEnabled(userTrackingEnabled);
        }

        /**
         * Called before the process branch, so Localytics runs in every process when tracking is
         * allowed.
         */
        private void initLocalytics(Context ctx) {
            CityMaps2GoApplication app = (CityMaps2GoApplication)ctx.getApplicationContext();
            Localytics.integrate(app);
            Localytics.setLoggingEnabled(!"release".equals("release"));
            Localytics.setAnalyticsListener(TrackingManager.getInstance());
            String senderId = ElbedorBuildConfig.getGcmProjectNumber();
            // Push registration is skipped when the build has no sender id.
            if (senderId != null) {
                Localytics.registerPush(senderId);
            }
            TrackingManager.getInstance().localyticsInitialized(app);
        }

        /**
         * Starts Cuebiq on the main thread, either now if location permission is granted or later
         * when a location permission grant is broadcast.
         */
        private void initCuebiq(final Context ctx) {
            final String appKey = ElbedorBuildConfig.getCuebiqAppKey();
            // Without an app key Cuebiq is never started and no receiver is registered.
            if(ElbedorBuildConfig.getCuebiqAppKey() == null) {
                return;
            }

            final Runnable initializer = new Runnable() {
                @Override
                public void run() {
                    CuebiqSDK.initialize(ctx, appKey);
                    if (!"release".equals(ElbedorBuildConfig.getBuildType())) {
                        CuebiqSDK.enableLogging();
                    }
                }
            };

            // Permission already granted: the start is posted to the main looper instead of
            // running on this background thread.
            if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initializer.run();
                    }
                });
            } else {
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
                // Waits for a permission grant broadcast; local broadcasts are delivered on the
                // main thread, so the initializer runs there.
                localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int requestCode = intent.getIntExtra("extra_request_code", -1);
                        // Other request codes are ignored and the receiver stays registered; after
                        // a location grant it unregisters itself, so the SDK is started once.
                        if (requestCode == RuntimePermissionHelper.REQUEST_LOCATION) {
                            initializer.run();
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter("broadcast_permission_granted"));
            }
        }

        /**
         * Same permission-gated flow as initCuebiq, starting the AreaMetrics service on the main
         * thread.
         */
        private void initAreametrics(final Context ctx) {
            final String areaMetricsAppId = ElbedorBuildConfig.getAreametricsAppId();
            final String areaMetricsAppKey = ElbedorBuildConfig.getAreametricsAppKey();
            // Returns only when both id and key are missing; if just one is missing the service is
            // still started with a null value.
            if(areaMetricsAppId == null && areaMetricsAppKey == null) {
                return;
            }

            final Runnable initializer = new Runnable() {
                @Override
                public void run() {
                    AreaMetricsSDK.INSTANCE.startService((Application) ctx.getApplicationContext(), areaMetricsAppId, areaMetricsAppKey);
                }
            };

            if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initializer.run();
                    }
                });
            } else {
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
                localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int requestCode = intent.getIntExtra("extra_request_code", -1);
                        if (requestCode == RuntimePermissionHelper.REQUEST_LOCATION) {
                            initializer.run();
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter("broadcast_permission_granted"));
            }
        }

        /**
         * Unlike the Cuebiq and AreaMetrics paths, the initializer runs on a background thread:
         * the current one if permission is granted, the thread pool otherwise.
         */
        private void initTalnoDor(final Context ctx) {
            final Runnable initializer = new Runnable() {
                @Override
                public void run() {
                    Logger.i("ElbedorAppLaunchInit.initTalnoDor", "initializing the BeaconInSpace SDK");
                    BISDetector.configure("YOUR_TALNODOR_API_KEY", ctx.getApplicationContext(), new TalnoDorListener());
                    BISDetector.setBeaconManagerScanPeriods(500, 20000, 1000, 600000);

                }
            };

            // Already on the task's background thread, so the initializer runs directly.
            if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                initializer.run();
            } else {
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
                localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int requestCode = intent.getIntExtra("extra_request_code", -1);
                        if (requestCode == RuntimePermissionHelper.REQUEST_LOCATION) {
                            // The grant arrives on the main thread, so the SDK setup is moved to
                            // the thread pool.
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(initializer);
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter("broadcast_permission_granted"));
            }
        }

        /**
         * Returns true if the location falls inside any of the inclusive latitude and longitude
         * boxes below; a null location counts as outside.
         */
        private boolean inTheUnitedStates(Location location) {
            if (location == null) {
                return false;
            }
            // For example, lon -100.0 and lat 40.0 fall inside the contiguous box, while lon 10.0
            // and lat 50.0 match no box and return false.
            double lon = location.getLongitude();
            double lat = location.getLatitude();
            // contiguous US
            if (lon >= -124.764397 && lon <= -66.885416 && lat >= 24.523148 && lat <= 49.384472)
                return true;
            // Alaska
            if (lon >= -180.000000 && lon <= -130.003867 && lat >= 51.212342 && lat <= 71.386590)
                return true;
            // Alaska west of the antimeridian
            if (lon >= 172.443664 && lon <= 180.000000 && lat >= 51.350272 && lat <= 53.014233)
                return true;
            // Hawaii
            if (lon >= -178.319509 && lon <= -154.806942 && lat >= 18.909996 && lat <= 28.423221)
                return true;
            // Vienna for local debugging
            if (!"release".equals(ElbedorBuildConfig.getBuildType()) && lon >= 16.194754 && lon <= 16.580340 && lat >= 48.121771 && lat <= 48.320770)
                return true;
            // nope, not US
            return false;
        }

        /**
         * Refreshes the last location and starts Pilgrim only for US locations; the work runs off
         * the main thread, after a grant through the thread pool.
         */
        private void initFoursquarePilgrimSdk(final Context ctx) {
            final Runnable initializer = new Runnable() {
                @Override
                public void run() {
                    // only initialize Pilgrim SDK if the last known location is in the US
                    LocationEngine locEngine = LocationEngine.getInstance(ctx);
                    // A null engine skips the SDK start without logging.
                    if (locEngine != null) {
                        Location location = locEngine.refreshLastLocation(true);
                        // A null location, for example with no fix yet, fails this check, so the
                        // SDK stays off until a later start.
                        if (inTheUnitedStates(location)) {
                            Logger.i("ElbedorAppLaunchInit.initFoursquarePilgrimSdk", "initializing Pilgrim SDK");
                            PilgrimSdk.Builder builder = new PilgrimSdk.Builder(ctx.getApplicationContext())
                                    .consumer("YOUR_FOURSQUARE_CLIENT_ID", "YOUR_FOURSQUARE_CLIENT_SECRET")
                                    .logLevel("release".equals("release") ? PilgrimSdk.LogLevel.ERROR : PilgrimSdk.LogLevel.DEBUG)
                                    .notificationHandler(new FoursquarePilgrimListener());
                            PilgrimSdk.with(builder);
                            PilgrimSdk.start(ctx);
                            TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Fsq_pilgrim_initialized");
                        } else {
                            Logger.i("ElbedorAppLaunchInit.initFoursquarePilgrimSdk", "skipping Pilgrim SDK init outside of the US");
                        }
                    }
                }
            };

            // Runs on the current background thread because the location refresh may block.
            if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                initializer.run();
            } else {
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
                localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int requestCode = intent.getIntExtra("extra_request_code", -1);
                        if (requestCode == RuntimePermissionHelper.REQUEST_LOCATION) {
                            // Moved off the main thread that delivers the local broadcast, since
                            // the initializer refreshes the location.
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(initializer);
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter("broadcast_permission_granted"));
            }
        }

        /**
         * For each renderable downloaded map with full bounds, looks up public places with no
         * model version, reloads them from Algolia and writes back those that loaded.
         */
        private void initMapManager(Context ctx) {
            MapRendererGL.setListener(MapRendererGlue.getInstance(ctx));

            ContentResolver cr = ctx.getContentResolver();
            if (cr != null) {
                List<DownloadedMap> downloadedMaps = MapManager.getInstance().getRenderableDownloadedMaps();

                int counter;
                String selection, selectionArgs[];
                Collection<Place> pois;

                for (DownloadedMap dm : downloadedMaps) {
                    // Maps missing any corner coordinate are skipped, as the bounding box query
                    // needs all four.
                    if (dm != null && dm.getSeLat() != null && dm.getSeLng() != null && dm.getNwLat() != null && dm.getNwLng() != null) {
                        // get all public places in the map that have no model version yet
                        selection = "places.type=? AND places.modelVersion IS NULL AND places.latitude>=? AND places.latitude<=? AND places.longitude>=? AND places.longitude<=?";
                        // The south-east latitude is the lower bound and the north-west latitude
                        // the upper one, while longitude runs from north-west to south-east; for
                        // example SE (48.1, 16.6) and NW (48.3, 16.2) select latitudes 48.1 to
                        // 48.3 and longitudes 16.2 to 16.6.
                        selectionArgs = new String[]{String.valueOf(Place.Type.PUBLIC.getType()), String.valueOf(dm.getSeLat()),
                                String.valueOf(dm.getNwLat()), String.valueOf(dm.getNwLng()), String.valueOf(dm.getSeLng())};

                        // The map id is passed along with the filter, so places are looked up in
                        // the context of that map.
                        pois = PlaceFactory.query(cr, selection, selectionArgs, null, dm.getId());

                        counter = 0;
                        for (Place poi : pois) {
                            // refresh the place details from Algolia
                            if (poi != null && poi.loadFromAlgolia(true)) {
                                // Only places that loaded from Algolia are saved and counted; the
                                // rest stay unchanged in the provider.
                                poi.persist(cr);
                                counter++;
                            }
                        }

                        Logger.i("ElbedorAppLaunchInit.initMapManager", "updated " + counter + " places from Algolia for map " + dm.getNameLocalized());
                    }
                }
            }
        }

        /**
         * Copies the article stylesheet from the assets into the downloaded wiki directory; a null
         * directory skips the copy and an IOException is only logged.
         */
        private void initWikiCss(Context ctx) {
            try {
                File wikiDir = MapManager.getInstance().getDownloadedWikiDirectory();
                if (wikiDir != null) {
                    // A relative path naming the asset file inside the www asset folder, not a
                    // file on disk.
                    File css = new File("www", "article.css");
                    FileHelper.copyAssetsFile(ctx, css, wikiDir);
                }
            } catch (IOException e) {
                Logger.w("Could not copy wiki article css!", e);
            }
        }
    }
}
