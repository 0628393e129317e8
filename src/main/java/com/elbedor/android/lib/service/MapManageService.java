/*
 * Downloads map archives and, optionally, localized wiki article archives in the background,
 * unpacks them, and keeps each map's stored status in step with every stage. Requests arrive as
 * local broadcasts: the receiver starts one MapDownloadAsyncTask per map id on a private thread
 * pool, or cancels a running one. The `tasks` map links a map id to its running task and guards
 * against starting the same map twice. Each task reports byte progress through its nested
 * Listener, which sends percentage broadcasts and refreshes one notification per map. When the
 * service is created it deletes leftover zip archives in a background task.
 */
package com.elbedor.android.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.listeners.FileDownloadProgressListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work is triggered only by local broadcasts registered in onCreate, not by start intents or
 * binding.
 */
public class MapManageService extends Service {
    /**
     * Action of the request broadcast; its extras are "map_id" plus optional
     * "download_map.load_map", "download_map.load_wiki" and "download_map.discover_channel".
     */
    public final static String BROADCAST_DOWNLOAD_MAP = "download_map";
    /**
     * Action of the outgoing progress broadcast, carrying "map_id" and "download_map.progress" as
     * a percentage.
     */
    public final static String BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE = "download_map.progress_update";
    /**
     * Action of the cancel broadcast; only its "map_id" extra is read.
     */
    public final static String BROADCAST_CANCEL_DOWNLOAD = "cancel_download";

    /**
     * Pool sizes follow the processor count: with 4 processors the core size is 5 and the maximum
     * is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Threads above the core count end after one idle second (the unit is given as
     * TimeUnit.SECONDS when the pool is built).
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Static, so the thread number keeps counting up, starting at 1, across every service instance
     * in the process.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MapDownloadAsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * With a bounded queue, ThreadPoolExecutor adds threads beyond the core size only once all 128
     * slots are taken. This static queue is shared by the executor of every service instance.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);


    private ContentResolver contentResolver;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Each service instance builds its own executor, but every one of them draws on the static
     * queue and thread factory above.
     */
    private ExecutorService mapTaskExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    /**
     * Keyed by map id. The receiver callbacks and the AsyncTask callbacks change it, and all of
     * them run on the main thread, so it is not synchronized.
     */
    private Map<Integer, MapDownloadAsyncTask> tasks = new HashMap<>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("MapManageService", "onCreate()");
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Any notification still on screen when the service is created belongs to no task of this
        // instance, so all are removed.
        notificationManager.cancelAll();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_DOWNLOAD_MAP);
        intentFilter.addAction(BROADCAST_CANCEL_DOWNLOAD);
        // The receiver must be registered before any download or cancel broadcast can reach the
        // service; onDestroy undoes this.
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        this.contentResolver = getContentResolver();
        // No task of this instance exists yet, so any zip archive found now is treated as the
        // remains of an interrupted download.
        cleanCanceledZipFiles();
    }

    @Override
    public void onDestroy() {
        Logger.i("MapManageService", "onDestroy()");
        // Unregistering stops new requests only; tasks already running are not cancelled here.
        localBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.i("MapManageService", "onStartCommand():");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver this start.
        return START_NOT_STICKY;
    }


    /**
     * Returns the tracked task only when its current downloadedMap still carries the id it is
     * stored under. The check matters because the task swaps in a new DownloadedMap after
     * unpacking. Any mismatch or missing entry gives null.
     */
    private MapDownloadAsyncTask getTaskForMapId(int mapId) {
        if (tasks != null) {
            MapDownloadAsyncTask task = tasks.get(mapId);
            if (task == null || task.downloadedMap == null || task.downloadedMap.getId() != mapId) {
                task = null;
            }
            return task;
        }
        return null;
    }


    /**
     * Reads the request extras. Loading the map and loading the wiki both default to true, and the
     * channel defaults to an empty string. For example, extras {map_id=7,
     * download_map.load_wiki=false} download only the map of id 7. Nothing happens if the id is
     * absent or unknown to MapManager.
     */
    private void downloadMap(@NonNull Bundle extras) {
        if (extras.containsKey("map_id")) {
            boolean loadMap = true;
            boolean loadWiki = true;
            String mapDiscoverChannel = "";
            if (extras.containsKey("download_map.load_map")) {
                loadMap = extras.getBoolean("download_map.load_map");
            }
            if (extras.containsKey("download_map.load_wiki")) {
                loadWiki = extras.getBoolean("download_map.load_wiki");
            }
            if (extras.containsKey("download_map.discover_channel")) {
                mapDiscoverChannel = extras.getString("download_map.discover_channel");
            }
            // containsKey was checked above, so the default of 0 from getInt is not used here.
            int mapId = extras.getInt("map_id");
            MapManager mapManager = MapManager.getInstance();
            AvailableMap availableMap = mapManager.getAvailableMap(mapId);
            if (availableMap != null) {
                DownloadedMap downloadedMap = mapManager.getDownloadedMap(mapId);
                if (downloadedMap == null) {
                    // A map never downloaded before gets a fresh DownloadedMap; its null status
                    // makes the task constructor register it with MapManager.
                    downloadedMap = new DownloadedMap(availableMap);
                }

                // A map id that already has a tracked task is not started a second time.
                if (getTaskForMapId(mapId) != null) {
                    return;
                }
                // The constructor already runs on the main thread and persists
                // WAITING_FOR_DOWNLOAD before any background work starts.
                MapDownloadAsyncTask task = new MapDownloadAsyncTask(loadWiki, loadMap, availableMap, downloadedMap, mapDiscoverChannel);
                // Stored before execution, so a cancel broadcast processed afterwards can find the
                // task.
                tasks.put(mapId, task);
                task.executeOnExecutor(mapTaskExecutor);
            }
        }
    }


    /**
     * Cancels with interruption, flags the listener and drops the entry at once. Because of that
     * removal, a new request for the same id can start a new task while the old one is still
     * winding down.
     */
    private void cancelDownload(@NonNull Bundle extras) {
        if (extras.containsKey("map_id")) {
            int mapId = extras.getInt("map_id");
            MapDownloadAsyncTask task = getTaskForMapId(mapId);
            if (task != null) {
                Logger.i("MapManageService", "MapDownloadAsyncTask: cancel " + mapId);
                task.cancel(true);
                task.mListener.setIsCanceled(true);
                tasks.remove(mapId);
            }
        }
    }


    /**
     * Shared base for every notification of a task. Its "when" time is the moment doInBackground
     * started, which is 0 until then. A sort key is set only on API 20 and above.
     */
    @NonNull
    private Notification.Builder getNotificationTemplate(@NonNull MapDownloadAsyncTask task) {
        Notification.Builder b = new Notification.Builder(this)
            .setContentTitle(task.downloadedMap.getNameLocalized())
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_download))
            .setWhen(task.downloadStartTimeMillis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            b.setSortKey(task.downloadedMap.getNameLocalized());
        }
        return b;
    }


    /**
     * The notification id is the map id masked to its low 16 bits, so every state of one map
     * replaces the previous one. Example: map id 70000 gives 70000 & 0xFFFF = 4464, and a map with
     * id 4464 would share that slot.
     */
    private void showNotification(@NonNull DownloadedMap m, Notification n) {
        final int baseNotificationId = 0;
        final int notificationIdMask = 0xFFFF;
        notificationManager.notify(baseNotificationId + (m.getId() & notificationIdMask), n);
    }

    /**
     * Ongoing notification with an indeterminate bar, shown before the first byte arrives.
     */
    private void putInProgressNotification(@NonNull MapDownloadAsyncTask task) {
        Notification.Builder b = getNotificationTemplate(task)
            .setContentText(getString(R.string.not_download_in_progress))
            .setOngoing(true)
            .setProgress(0, 0, true);
        Notification not;
        // build() needs API 16; older releases use the deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }

    /**
     * Called by the Listener on the download thread with a percentage in the range 0 to 100, which
     * switches the bar to determinate.
     */
    private void updateInProgressNotification(@NonNull MapDownloadAsyncTask task, int progress) {
        Notification.Builder b = getNotificationTemplate(task)
            .setContentText(getString(R.string.not_download_in_progress))
            .setOngoing(true)
            .setProgress(100, progress, false);
        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }

    /**
     * Indeterminate bar while an archive is being extracted; it replaces the progress notification
     * because the id is the same.
     */
    private void putUnzipNotification(@NonNull MapDownloadAsyncTask task) {
        Notification.Builder b = getNotificationTemplate(task)
            .setContentText(getString(R.string.drawer_item_state_installing))
            .setOngoing(true)
            .setProgress(0, 0, true);
        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }

    /**
     * Tapping opens MapActivity on this map and marks the launch as "map_download_push". The
     * notification is no longer ongoing, and it auto-cancels when tapped.
     */
    private void putDoneNotification(@NonNull MapDownloadAsyncTask task) {
        Intent notifyIntent = MapActivity.getShowMapIntent(this, task.downloadedMap.getId());
        notifyIntent.putExtra("app_launch_trigger", "map_download_push");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with those
        // of this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = getNotificationTemplate(task)
                .setContentText(getString(R.string.not_download_complete))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent);
        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }


    /**
     * msg is a string resource id, chosen in onPostExecute from the error code. Tapping opens
     * AppLaunchActivity instead of the map.
     */
    private void putErrorNotification(@NonNull MapDownloadAsyncTask task, int msg) {
        Intent notifyIntent = new Intent(getApplicationContext(), AppLaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = getNotificationTemplate(task)
                .setContentText(getString(msg))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent);
        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }


    /**
     * Has no content intent, so tapping only dismisses it.
     */
    private void putCancelledNotification(@NonNull MapDownloadAsyncTask task) {
        Notification.Builder b = getNotificationTemplate(task)
                .setContentText(getString(R.string.not_download_canceled))
                .setAutoCancel(true)
                .setOngoing(false);
        Notification not;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            not = b.build();
        } else {
            //noinspection deprecation
            not = b.getNotification();
        }
        showNotification(task.downloadedMap, not);
    }

    /**
     * Runs when the user removes the app's task from recents. The notifications are cleared only
     * if some download is tracked, while the tasks themselves keep running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.i("MapManageService", "onTaskRemoved()");
        if (tasks != null && tasks.size() != 0) {
            notificationManager.cancelAll();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Uses the shared AsyncTask pool, not mapTaskExecutor, so cleanup does not take a download
     * slot.
     */
    private void cleanCanceledZipFiles() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final MapManager mapManager = MapManager.getInstance();

                final File mapsDir = mapManager.getDownloadedMapsDirectory();
                final File wikiDir = mapManager.getDownloadedWikiDirectory();

                try {
                    final FilenameFilter zipFilter = new FilenameFilter() {
                        public boolean accept(final File dir, final String name) {
                            // The name is lowercased first, so ".ZIP" and ".Zip" archives match as
                            // well.
                            return name.toLowerCase().endsWith(".zip");
                        }
                    };

                    if (mapsDir != null) {
                        // listFiles gives null when the path cannot be listed; the resulting
                        // exception is caught below and ends the cleanup early.
                        for (final File canceledDownloadMapFile : mapsDir.listFiles(zipFilter)) {
                            FileHelper.delete(canceledDownloadMapFile);
                        }
                    }

                    if (wikiDir != null) {
                        for (final File canceledDownloadWikiFile : wikiDir.listFiles(zipFilter)) {
                            FileHelper.delete(canceledDownloadWikiFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * This task downloads the map and possibly wiki articles data, extracts it, deletes
     * the zip after extraction etc.
     *
     * Several error conditions may happen in the middle of the task, so the status of the map
     * is restored on failure or cancellation.
     */
    public class MapDownloadAsyncTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Result codes of doInBackground. Codes 4 to 7 get their own error text in onPostExecute,
         * and every other nonzero code gets the generic text. When the task is cancelled,
         * AsyncTask calls onCancelled instead of onPostExecute.
         */
        public static final int NO_ERROR = 0;
        public static final int ERROR_CANCELLED = 1;
        public static final int ERROR_CANNOT_GET_MAP_DOWNLOAD_DIRECTORY = 2;
        public static final int ERROR_CANNOT_GET_WIKI_DOWNLOAD_DIRECTORY = 3;
        public static final int ERROR_MAP_DOWNLOAD = 4;
        public static final int ERROR_MAP_UNZIP = 5;
        public static final int ERROR_WIKI_DOWNLOAD = 6;
        public static final int ERROR_WIKI_UNZIP = 7;

        /**
         * A single listener serves both files; setOffset shifts it from the map part to the wiki
         * part of the total.
         */
        private Listener mListener = new Listener();

        /**
         * Status before this task touched the map, with WAITING_FOR_DOWNLOAD standing in for a map
         * never downloaded. isUpdate records whether that status counted as installed, and it
         * decides what failure or cancellation restores.
         */
        private DownloadedMap.Status statusAtStart;
        private boolean isUpdate;

        private MapManager mapManager;

        /**
         * Set when doInBackground begins; used as the notification time and to compute the
         * download duration for tracking.
         */
        private long downloadStartTimeMillis;
        private AvailableMap availableMap;
        private DownloadedMap downloadedMap;
        private boolean downloadMap;
        private boolean downloadWiki;
        private String mapDiscoverChannel;

        private String mapDownloadUrl = null;
        private String wikiDownloadUrl = null;
        private File mapDownloadDirectory = null;
        private File wikiDownloadDirectory = null;
        private File mapDownloadFile = null;
        private File wikiDownloadFile = null;
        /**
         * Byte counts for the progress scale. The sizes stay 0 for a part that is not downloaded,
         * and totalSize is their sum.
         */
        private long mapSize = 0;
        private long wikiSize = 0;
        private long totalSize = 0;

        /**
         * Runs on the main thread when the request is received. It marks the map
         * WAITING_FOR_DOWNLOAD, settles whether the wiki is wanted, registers a new map with
         * MapManager and persists all of this before the task is queued.
         */
        public MapDownloadAsyncTask(boolean downloadWiki, boolean downloadMap, @NonNull AvailableMap availableMap,
                @NonNull DownloadedMap downloadedMap, String mapDiscoverChannel) {
            Logger.i("MapManageService", "MapDownloadAsyncTask: " + downloadedMap.getId());
            mapManager = MapManager.getInstance();

            DownloadedMap.Status originalStatus = downloadedMap.getStatus();
            statusAtStart = originalStatus != null ? originalStatus : DownloadedMap.Status.WAITING_FOR_DOWNLOAD;
            isUpdate = statusAtStart.isInstalled();

            downloadedMap.setStatus(DownloadedMap.Status.WAITING_FOR_DOWNLOAD);
            if (downloadWiki) {
                Integer numWikiArticles = availableMap.getWikiArticleLocalized();
                // The wiki is dropped when the localized article count is null or 0, or the
                // localized wiki size is 0. For example, a request with the wiki wanted but 0
                // articles ends with setWikiIntended(false).
                if (numWikiArticles == null || numWikiArticles == 0 ||
                        availableMap.getWikiDownloadSizeLocalized() == 0) {
                    downloadWiki = false;
                }
            }
            if (downloadWiki) {
                downloadedMap.setWikiIntended(true);
                downloadedMap.setWikiEverIntended();
            } else {
                downloadedMap.setWikiIntended(false);
            }
            // A null original status means MapManager does not know this map yet, so it is added
            // exactly once, here.
            if (originalStatus == null) {
                mapManager.addDownloadedMap(downloadedMap);
            }
            downloadedMap.persist(contentResolver, localBroadcastManager);
            this.downloadMap = downloadMap;
            this.downloadWiki = downloadWiki;
            this.availableMap = availableMap;
            this.downloadedMap = downloadedMap;
            this.mapDiscoverChannel = mapDiscoverChannel;
        }

        /**
         * Runs the whole pipeline on a pool thread. It resolves the directories and URLs, sizes
         * both downloads, then downloads and unpacks the map, then the wiki. isCancelled() is
         * checked between stages because a cancel only takes effect at these checkpoints or by
         * interrupting I/O. Every early return still passes through the finally block.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            downloadStartTimeMillis = System.currentTimeMillis();
            Logger.i("MapDownloadAsyncTask.doInBackground", "starting - loadMap: " + downloadMap + " loadWiki: " + downloadWiki
                    + " mapId: " + downloadedMap.getId());

            // Assigned only on the success path at the end; every other path returns a code
            // directly.
            int desiredResult;

            // Failure and cancellation targets used by the finally block. An update falls back to
            // the status it had at the start; a new map becomes DOWNLOAD_FAILED on failure or
            // NOT_INSTALLED on cancellation.
            DownloadedMap.Status statusIfFailed = isUpdate ? statusAtStart : DownloadedMap.Status.DOWNLOAD_FAILED;
            DownloadedMap.Status statusIfCancelled = isUpdate ? statusAtStart : DownloadedMap.Status.NOT_INSTALLED;

            try {
                mapDownloadDirectory = mapManager.getDownloadedMapsDirectory();
                if (mapDownloadDirectory == null) {
                    return ERROR_CANNOT_GET_MAP_DOWNLOAD_DIRECTORY;
                }
                // The zip archive is written into the maps directory itself, which is why the
                // startup cleanup deletes zip files there.
                mapDownloadFile = new File(mapDownloadDirectory, availableMap.getDownloadZipFilename());
                mapDownloadUrl = availableMap.getMapDownloadUrl();
                wikiDownloadDirectory = mapManager.getDownloadedWikiDirectory();
                if (wikiDownloadDirectory == null) {
                    return ERROR_CANNOT_GET_WIKI_DOWNLOAD_DIRECTORY;
                }
                wikiDownloadFile = new File(wikiDownloadDirectory, availableMap.getWikiZipFilenameLocalized());
                wikiDownloadUrl = availableMap.getWikiDownloadUrlLocalized();

                // Determining download sizes (for scaling progress notification)
                if (isCancelled()) {
                    return ERROR_CANCELLED;
                } else {
                    if (downloadMap) {
                        // A result of -1 means the server size was not available, and the
                        // catalog's localized size is used instead.
                        mapSize = FileHelper.getSize(mapDownloadUrl);
                        // Checking if we got proper size data
                        if (mapSize == -1) {
                            mapSize = availableMap.getDownloadSizeLocalized();
                        }
                        totalSize += mapSize;
                    }
                    if (isCancelled()) {
                        return ERROR_CANCELLED;
                    } else {
                        if (downloadWiki) {
                            wikiSize = FileHelper.getSize(wikiDownloadUrl);
                            // Checking if we got proper size data
                            if (wikiSize == -1) {
                                wikiSize = availableMap.getWikiDownloadSizeLocalized();
                            }
                            totalSize += wikiSize;
                        }
                        // Narrowed to int for the listener, which turns bytes into percentages of
                        // this total.
                        mListener.setSize((int) totalSize);
                        // Downloading and extracting map file
                        if (isCancelled()) {
                            return ERROR_CANCELLED;
                        } else {
                            if (downloadMap) {
                                putInProgressNotification(this);
                                statusIfFailed = isUpdate ? statusAtStart : DownloadedMap.Status.DOWNLOAD_FAILED;
                                statusIfCancelled = isUpdate ? statusAtStart : DownloadedMap.Status.NOT_INSTALLED;
                                downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADING);
                                downloadedMap.persist(contentResolver, localBroadcastManager);
                                try {
                                    FileHelper.downloadFile(new URL(mapDownloadUrl), mapDownloadFile, mListener);
                                } catch (IOException e) {
                                    Logger.e("MapDownloadAsyncTask.doInBackground", "map download failed:", e);
                                    return ERROR_MAP_DOWNLOAD;
                                }
                                GoogleAnalyticsTracking.event("download",
                                        "map", availableMap.getNameEn(), availableMap.getId());
                                // Unzipping map
                                if (isCancelled()) {
                                    return ERROR_CANCELLED;
                                } else {
                                    putUnzipNotification(this);
                                    // From here on the installed map is deleted before extraction.
                                    // A failure now always means DOWNLOAD_FAILED, and cancelling
                                    // an update leaves UNEXPECTEDLY_MISSING because the old files
                                    // are gone.
                                    statusIfFailed = DownloadedMap.Status.DOWNLOAD_FAILED;
                                    statusIfCancelled = isUpdate ? DownloadedMap.Status.UNEXPECTEDLY_MISSING :
                                            DownloadedMap.Status.NOT_INSTALLED;

                                    // Clears the previous map data and leaves the map in UNZIPPING
                                    // while the new archive is extracted into the same directory.
                                    mapManager.deleteDownloadedMap(downloadedMap, DownloadedMap.Status.UNZIPPING, true, false, false, true);
                                    if (!unzip(mapDownloadFile, mapDownloadDirectory)) {
                                        return ERROR_MAP_UNZIP;
                                    }
                                    // The returned object replaces the task's downloadedMap, so
                                    // later steps, notifications and getTaskForMapId all use it.
                                    downloadedMap = mapManager.createOrUpdateDownloadedMap(
                                            downloadedMap, availableMap, DownloadedMap.Status.DOWNLOADED_UPTODATE);
                                    downloadedMap.persist(contentResolver, localBroadcastManager);
                                    if (!mapDownloadFile.delete()) {
                                        Logger.e("MapDownloadAsyncTask.doInBackground", "Could not delete map zip file after unpacking");
                                    }
                                    // The map is now complete, so a later failure or cancellation
                                    // in the wiki stage must not reset it through these two
                                    // targets.
                                    statusIfFailed = null;
                                    statusIfCancelled = null;
                                }
                            }
                            // Downloading and extracting wiki file
                            if (isCancelled()) {
                                return ERROR_CANCELLED;
                            } else {
                                if (downloadWiki) {
                                    putInProgressNotification(this);
                                    // The status the map returns to once the wiki stage ends:
                                    // DOWNLOADED_UPTODATE if the map was just installed in this
                                    // task, otherwise the status it had at the start.
                                    DownloadedMap.Status statusBeforeWiki = downloadMap ? downloadedMap.getStatus() : statusAtStart;
                                    statusIfFailed = statusIfCancelled = statusBeforeWiki;
                                    downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADING);
                                    downloadedMap.persist(contentResolver, localBroadcastManager);
                                    // Shifts wiki progress past the map bytes. Example: map 30 MB,
                                    // wiki 10 MB, total 40 MB; with 5 MB of the wiki received,
                                    // progress is (30+5)/40 = 87%. When only the wiki is loaded,
                                    // mapSize is 0 and no shift happens.
                                    mListener.setOffset((int) mapSize);
                                    try {
                                        FileHelper.downloadFile(new URL(wikiDownloadUrl), wikiDownloadFile, mListener);
                                    } catch (IOException e) {
                                        Logger.e("MapDownloadAsyncTask.doInBackground", "wiki download failed:", e);
                                        return ERROR_WIKI_DOWNLOAD;
                                    }
                                    GoogleAnalyticsTracking.event("download",
                                            "wiki", availableMap.getNameEn(), availableMap.getId());
                                    // Unzipping wiki file
                                    if (isCancelled()) {
                                        return ERROR_CANCELLED;
                                    } else {
                                        putUnzipNotification(this);

                                        // Existing localized articles are removed before
                                        // extraction so that no stale files stay next to the new
                                        // ones.
                                        downloadedMap.deleteWikiLocalized(false);
                                        if (isCancelled()) {
                                            return ERROR_CANCELLED;
                                        }
                                        downloadedMap.setStatus(DownloadedMap.Status.UNZIPPING);
                                        downloadedMap.persist(contentResolver, localBroadcastManager);
                                        if (!unzip(wikiDownloadFile, wikiDownloadDirectory)) {
                                            return ERROR_WIKI_UNZIP;
                                        }
                                        downloadedMap.setWikiIsDownloadedLocalized(true);
                                        // Restores the map's own status after the temporary
                                        // DOWNLOADING and UNZIPPING states of the wiki stage.
                                        downloadedMap.setStatus(statusBeforeWiki);
                                        downloadedMap.persist(contentResolver, localBroadcastManager);
                                        if (!wikiDownloadFile.delete()) {
                                            Logger.e("MapDownloadAsyncTask.doInBackground", "Could not delete map zip file after unpacking");
                                        }
                                        statusIfFailed = statusIfCancelled = null;
                                    }
                                }
                                // A last check before the success notification, so a cancel
                                // arriving after extraction still counts as cancelled.
                                if (isCancelled()) {
                                    return ERROR_CANCELLED;
                                } else {
                                    putDoneNotification(this);
                                    desiredResult = NO_ERROR;
                                }
                            }
                        }
                    }
                }
            } finally {
                // cleanup, deleting probably fragmented files if something went wrong
                if (isCancelled() && statusIfCancelled != null && downloadedMap.getStatus() != statusIfCancelled) {
                    downloadedMap.setStatus(statusIfCancelled);
                    downloadedMap.persist(contentResolver, localBroadcastManager);
                }
                // The failure target applies only when the task was not cancelled, so the two
                // branches above never both apply.
                if (!isCancelled() && statusIfFailed != null && downloadedMap.getStatus() != statusIfFailed) {
                    downloadedMap.setStatus(statusIfFailed);
                    downloadedMap.persist(contentResolver, localBroadcastManager);
                }
                // A cancelled first-time download whose status is not meant for display is removed
                // from MapManager altogether.
                if (isCancelled() && !isUpdate && !downloadedMap.getStatus().isUIDisplayable()) {
                    mapManager.deleteDownloadedMap(downloadedMap, downloadedMap.getStatus(), true, true, true, false);
                }
                // Deletes any partial archive left by an early return or a cancel; after a
                // successful extraction the file is already gone and exists() is false.
                if (mapDownloadFile != null && mapDownloadFile.exists() && !mapDownloadFile.delete()) {
                    Logger.e("MapDownloadAsyncTask.doInBackground", "Could not delete map zip file");
                }
                if (wikiDownloadFile != null && wikiDownloadFile.exists() && !wikiDownloadFile.delete()) {
                    Logger.e("MapDownloadAsyncTask.doInBackground", "Could not delete map zip file");
                }
            }
            return desiredResult;
        }

        @Override
        protected void onPostExecute(final Integer res) {
            String successStatus = "success_finish";
            if (res != null && res != NO_ERROR) {
                // We show a notification with a significant error
                Logger.d("MapDownloadAsyncTask.onPostExecute", "error has happened");
                // Codes 2 and 3 (no download directory) fall to the default branch and show the
                // generic error.
                switch (res) {
                    case ERROR_MAP_DOWNLOAD:
                        putErrorNotification(this, R.string.notification_error_map_download);
                        break;
                    case ERROR_MAP_UNZIP:
                        putErrorNotification(this, R.string.notification_error_map_unzip);
                        break;
                    case ERROR_WIKI_DOWNLOAD:
                        putErrorNotification(this, R.string.notification_error_wiki_download);
                        break;
                    case ERROR_WIKI_UNZIP:
                        putErrorNotification(this, R.string.notification_error_wiki_unzip);
                        break;
                    default:
                        putErrorNotification(this, R.string.not_generic_download_error);
                        break;
                }
                successStatus = "failure";
            }
            tasks.remove(downloadedMap.getId());

            tagMapDownloadAttemptEvent(successStatus);
        }

        @Override
        protected void onCancelled(final Integer integer) {
            super.onCancelled(integer);

            tagMapDownloadAttemptEvent("cancelled_download");

            putCancelledNotification(this);
            // This should be already removed (in cancelDownload)... Just to be extra sure
            tasks.remove(downloadedMap.getId());
        }


        /**
         * Extract {@code f} zip file into {@code targetDir} directory
         *
         * @param f zip file to be unzipped
         * @param targetDir directory to extract files into
         * @return true if file could be unzipped
         */
        private boolean unzip(@NonNull File f, File targetDir) {
            boolean succeeded = false;
            if (f.exists() && f.isFile()) {
                try {
                    FileHelper.unzip(f, targetDir);
                    succeeded = true;
                } catch (IOException e) {
                    Logger.e("MapManageService.MapDownloadAsyncTask.unzip", "Could not unzip " + f.getAbsolutePath(), e);
                }
            }
            return succeeded;
        }

        /**
         * Sends one tracking event per attempt. The duration is in whole seconds, and the sizes
         * are in MiB as decimal strings; for example, 31457280 bytes become "30.0".
         */
        private void tagMapDownloadAttemptEvent(final String successStatus) {
            Logger.i("MapManageService.tagMapDownloadAttemptEvent", successStatus);

            final String[] MAP_DOWNLOAD_ACTION_TYPES = new String[]{
                    "new_download",
                    "map_redownload",
                    "all_redownload",
                    "articles_download"
            };
            
            final long downloadTimeSec = (System.currentTimeMillis() - downloadStartTimeMillis) / 1000;
            final String downloadTimeStr = String.valueOf(downloadTimeSec);

            final String mapSizeStr = String.valueOf(mapSize / (1024 * 1024D));
            final String articlesSizeStr = String.valueOf(wikiSize / (1024 * 1024D));
            final String withArticlesStr = downloadWiki ? "yes" : "no";

            // Defaults to "new_download"; only the two channels below can change it.
            String actionType = MAP_DOWNLOAD_ACTION_TYPES[0];

            // guide_startup_dialog: "articles_download" when only the wiki is loaded, else
            // "new_download". wiki_on_demand: always "articles_download". contextual_menu:
            // "all_redownload" for map and wiki, "map_redownload" for the map alone,
            // "articles_download" for the wiki alone. Any other channel keeps the default.
            switch (this.mapDiscoverChannel) {
                case "guide_startup_dialog":
                    if (downloadMap) {
                        // actionType = new_download
                    } else {
                        // map downloadMap is false
                        if (downloadWiki) {
                            // actionType = articles_download
                            actionType = MAP_DOWNLOAD_ACTION_TYPES[3];
                        } else {
                            // both downloadMap and downloadWiki is false => it is meaningless
                        }
                    }
                    break;
                case "wiki_on_demand":
                    // action_type = articles_download
                    actionType = MAP_DOWNLOAD_ACTION_TYPES[3];
                    break;
                case "contextual_menu":
                    if (downloadMap) {
                        if (downloadWiki) {
                            // actionType = all_redownload
                            actionType = MAP_DOWNLOAD_ACTION_TYPES[2];
                        } else {
                            // actionType = map_redownload
                            actionType = MAP_DOWNLOAD_ACTION_TYPES[1];
                        }
                    } else {
                        // map downloadMap is false
                        if (downloadWiki) {
                            // actionType = articles_download
                            actionType = MAP_DOWNLOAD_ACTION_TYPES[3];
                        } else {
                            // both downloadMap and downloadWiki is false => it is meaningless
                        }
                    }
                    break;
                default:
                    break;
            }

            // The attributes are given as alternating key and value arguments.
            TrackingManager.getInstance().tagEvent("Map_download_attempt",
                    "success_status", successStatus,
                    "action_type", actionType,
                    "map_id", downloadedMap.getId(),
                    "map_discover_channel", mapDiscoverChannel,
                    "with_articles", withArticlesStr,
                    "map_size", mapSizeStr,
                    "articles_size", articlesSizeStr,
                    "download_time", downloadTimeStr);
        }


        /**
         * Listener for the map download process.
         * It publishes the download progress as a local broadcast and as a notification.
         */
        public class Listener implements FileDownloadProgressListener {
            /**
             * -1 means no size has been set yet, in which case the maximum reported by the
             * downloader is used.
             */
            private int totalSize = -1;
            private int offset = 0;
            /**
             * Starts at -1 so that the first call, even at 0%, is always published.
             */
            private int lastProgress = -1;
            /**
             * Set by cancelDownload on the main thread, alongside AsyncTask.cancel.
             */
            public boolean isCanceled;
            private Intent intent;

            /**
             * Set listener progress size. Needs to be set to work properly
             * @param s size of the file on download
             */
            public void setSize(int s) {
                this.totalSize = s;
            }

            /**
             * Set the amount already downloaded by previous files of this task,
             * so the progress displayed refers to the whole task, not just this file
             * @param o offset of current download
             */
            public void setOffset(int o) {
                this.offset = o;
            }

            public void setIsCanceled(boolean c) {
                this.isCanceled = c;
            }

            @Override
            public void publishProgress(int currentProgress, int maxProgress) {
                // Example: total 40,000,000 bytes, offset 0, 10,000,000 received gives p = 25.
                // Repeated calls until 10,400,000 bytes give 25 again and are skipped.
                int realMax = (this.totalSize != -1) ? totalSize : maxProgress;
                int realProgress = (currentProgress + offset);
                int p = (int) ((100.0*realProgress)/(realMax));
                // The second condition lets the final 100% through even if a rounded earlier value
                // already reached it.
                if ((lastProgress < p) || (realProgress >= realMax)) {
                    intent = new Intent(BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE);
                    intent.putExtra("map_id", downloadedMap.getId());
                    intent.putExtra("download_map.progress", p);

                    localBroadcastManager.sendBroadcast(intent);
                    // Called on the download thread, so the notification is refreshed outside the
                    // main thread.
                    updateInProgressNotification(MapDownloadAsyncTask.this, p);
                    lastProgress = p;
                }
            }
        }
    }


    /**
     * LocalBroadcastManager delivers on the main thread, which keeps every access to `tasks` on
     * that thread. Two separate checks dispatch by action.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            Logger.i("MapManageService", "onReceive(): " + action);

            if (action.equals(BROADCAST_DOWNLOAD_MAP)) {
                downloadMap(extras);
            }
            if (action.equals(BROADCAST_CANCEL_DOWNLOAD)) {
                cancelDownload(extras);
            }
        }
    };
}
