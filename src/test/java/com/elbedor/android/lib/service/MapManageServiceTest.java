/*
 * Drives MapManageService through local broadcasts under Robolectric and checks the whole life of
 * a downloaded map: download with its wiki, registration with the renderer, reading back after a
 * registry reset, deletion, a failed download, cancellation and a repeated request. Each test
 * sends a request through download() and then polls with waitFor, which idles the main looper
 * between checks so the service's main-thread steps run while its background work goes on.
 * progressReceiver, registered in setUp, fills the progress list that tests read. setUp must reset
 * the singletons before MapManager or the renderer is touched, and tearDown releases any held
 * download before destroying the service.
 */
package com.elbedor.android.lib.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.host.MapsStandIn;
import com.elbedor.android.host.ShadowMapRendererGL;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapRendererGlue;
import com.elbedor.android.lib.maps.MapsTestSupport;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;
import com.elbedor.android.maprenderergl.MapRendererGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapManageServiceTest {

    private Application app;
    private LocalBroadcastManager lbm;
    private ServiceController<MapManageService> service;
    /**
     * Every progress value broadcast during the test, in arrival order; heldDownload takes a
     * non-empty list as the sign that the download has started, and the first test expects the
     * last entry to be 100.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is recorded as -1, so it shows up as a wrong value
            // instead of being dropped.
            progress.add(intent.getIntExtra("download_map.progress", -1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before anything reads MapManager, so no map or renderer state from an earlier test
        // carries over.
        MapsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // MapsStandIn.register is given the server that StandInServer.start returns; the tests
        // rely on it to serve map zips such as salzburg.zip.
        MapsStandIn.register(StandInServer.start());
        // The launch sets the glue as the renderer's listener; the map view starts the renderer.
        MapRendererGL.setListener(MapRendererGlue.getInstance(app));
        MapRendererGL.getInstance(app);
        lbm = LocalBroadcastManager.getInstance(app);
        // Registered before the service is created, so no progress broadcast of the first download
        // can be missed.
        lbm.registerReceiver(progressReceiver, new IntentFilter(MapManageService.BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE));
        service = Robolectric.buildService(MapManageService.class).create();
    }

    @After
    public void tearDown() {
        // Passing null stops holding, so a test that failed while a download was held leaves the
        // next test's downloads unblocked.
        MapsStandIn.holdDownloads(null);
        service.destroy();
    }

    @Test
    public void downloadsAMapWithItsWikiAndDeletesIt() throws Exception {
        download(1, true, true);
        final DownloadedMap vienna = MapManager.getInstance().getDownloadedMap(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.not_download_complete).equals(lastNotificationText())
                        && ShadowMapRendererGL.getMapIds().contains(1);
            }
        });
        assertEquals(Status.DOWNLOADED_UPTODATE, vienna.getStatus());
        assertTrue(vienna.isWikiIsDownloadedLocalized());
        assertTrue(vienna.filesExist());
        assertEquals(Integer.valueOf(40), vienna.getVersion());
        assertTrue(vienna.covers(new com.elbedor.android.lib.poi.GeoPoint(48.2084, 16.3731)));
        assertTrue(new File(vienna.getWikiDirLocalized(), "Stephansdom.html").isFile());
        assertTrue(new File(vienna.getWikiDirLocalized(), "images/stephansdom.png").isFile());
        assertEquals(1, MapManager.getInstance().getRenderableDownloadedMaps().size());
        // The renderer resolves the Vienna coordinates to map 1 only once the downloaded files
        // have been registered with it.
        assertEquals(1, MapRendererGL.getInstance().getMapIDForLatLng(48.2084, 16.3731));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The stored row reads back as installed after a restart of the maps registry.
        MapsTestSupport.resetSingletons();
        assertEquals(Status.DOWNLOADED_UPTODATE, MapManager.getInstance().getDownloadedMap(1).getStatus());

        final DownloadedMap stored = MapManager.getInstance().getDownloadedMap(1);
        // The reset also cleared the renderer side, so the listener and renderer are set up again
        // in the same order as setUp before deletion is tested.
        MapRendererGL.setListener(MapRendererGlue.getInstance(app));
        MapRendererGL.getInstance(app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowMapRendererGL.getMapIds().contains(1);
            }
        });
        // Read before deleting, so that afterwards the test can check the file is gone.
        File boundaryIndex = stored.getBoundaryIndexFile();
        MapManager.getInstance().deleteDownloadedMap(stored);
        // Deletion finishes off the calling thread, so the test polls until both the map file and
        // the wiki folder are gone before it checks the status.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stored.getUlmbinFile().exists() && !stored.getWikiDirLocalized().exists();
            }
        });
        assertEquals(Status.NOT_INSTALLED, stored.getStatus());
        assertFalse(boundaryIndex.exists());
        assertFalse(ShadowMapRendererGL.getMapIds().contains(1));
        assertTrue(MapManager.getInstance().getRenderableDownloadedMaps().isEmpty());
    }

    @Test
    public void failedOrSkippedDownloadsLeaveNoWaitingMap() throws Exception {
        // The server has no file: the new map ends as failed, with an error notice and no zip left.
        File zip = MapsStandIn.mapZip("salzburg.zip");
        // Renaming the zip makes the server find no file; the finally block renames it back so map
        // 2 can still be downloaded by the other tests.
        File away = new File(zip.getPath() + ".away");
        assertTrue(zip.renameTo(away));
        try {
            download(2, true, false);
            final DownloadedMap salzburg = MapManager.getInstance().getDownloadedMap(2);
            waitForStatus(salzburg, Status.DOWNLOAD_FAILED);
            assertEquals(app.getString(R.string.notification_error_map_download), lastNotificationText());
            assertFalse(new File(MapManager.getInstance().getDownloadedMapsDirectory(), "salzburg.zip").exists());
        } finally {
            assertTrue(away.renameTo(zip));
        }
        // Articles asked for a map that has none: nothing to do, the map stays installed.
        download(3, true, false);
        final DownloadedMap tyrol = MapManager.getInstance().getDownloadedMap(3);
        // This wait makes sure the map download is finished, so the articles-only request below
        // starts from an installed map.
        waitForStatus(tyrol, Status.DOWNLOADED_UPTODATE);
        download(3, false, true);
        // The status already matches, but waitFor still idles the looper, sleeps 50 ms and idles
        // again, so the articles request's main-thread steps have run before the check.
        waitForStatus(tyrol, Status.DOWNLOADED_UPTODATE);
        assertTrue(tyrol.getStatus().isRenderable());
    }

    /** Starts the map's download, held by the stand-in until release, and waits until it runs. */
    private DownloadedMap heldDownload(int mapId, boolean articles, CountDownLatch release) throws Exception {
        // The server holds each download until release counts down; the caller acts on the running
        // download first and then releases it.
        MapsStandIn.holdDownloads(release);
        download(mapId, true, articles);
        final DownloadedMap map = MapManager.getInstance().getDownloadedMap(mapId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: DOWNLOADING alone may be set before any data flows,
                // while a progress broadcast shows the transfer has begun.
                return map.getStatus() == Status.DOWNLOADING && !progress.isEmpty();
            }
        });
        return map;
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        final DownloadedMap berlin = heldDownload(4, true, release);
        Intent cancel = new Intent(MapManageService.BROADCAST_CANCEL_DOWNLOAD);
        cancel.putExtra("map_id", 4);
        lbm.sendBroadcast(cancel);
        // Idling delivers the cancel broadcast to the service before the latch opens, so the
        // download sees the cancel as soon as it resumes.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        // A cancelled new map goes back to NOT_INSTALLED rather than DOWNLOAD_FAILED.
        waitForStatus(berlin, Status.NOT_INSTALLED);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.not_download_canceled).equals(lastNotificationText());
            }
        });
        assertFalse(new File(MapManager.getInstance().getDownloadedMapsDirectory(), "berlin.zip").exists());
        assertFalse(berlin.getUlmbinFile().exists());
    }

    @Test
    public void aSecondRequestWhileDownloadingStartsNoSecondDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        final DownloadedMap salzburg = heldDownload(2, false, release);
        // A second tap on the same map leaves the running download as it is.
        download(2, true, false);
        // Checked straight after the second request was delivered, while the first download is
        // still held by the latch.
        assertEquals(Status.DOWNLOADING, salzburg.getStatus());
        release.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.not_download_complete).equals(lastNotificationText());
            }
        });
        assertEquals(Status.DOWNLOADED_UPTODATE, salzburg.getStatus());
        assertTrue(salzburg.filesExist());
    }

    /**
     * Sends the request the service listens for and idles the main looper so the receiver runs
     * before returning; the closing assert requires MapManager to know the map by then, and the
     * discover channel is always country_list.
     */
    private void download(int mapId, boolean map, boolean wiki) {
        Intent intent = new Intent(MapManageService.BROADCAST_DOWNLOAD_MAP);
        intent.putExtra("map_id", mapId);
        intent.putExtra("download_map.load_map", map);
        intent.putExtra("download_map.load_wiki", wiki);
        intent.putExtra("download_map.discover_channel", "country_list");
        lbm.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MapManager.getInstance().getDownloadedMap(mapId));
    }

    /**
     * Returns the text of the newest notification, or null when none was posted or it has no text;
     * tests compare it with string resources.
     */
    private String lastNotificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (all.isEmpty()) {
            return null;
        }
        // The last element of the shadow's list is treated as the newest notification.
        CharSequence text = all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT);
        return text != null ? text.toString() : null;
    }

    private static void waitForStatus(final DownloadedMap m, final Status status) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return m.getStatus() == status;
            }
        });
    }

    /**
     * Polls every 20 ms for up to 30000 ms, idling the main looper before each check because
     * background tasks hand their results over there; on timeout fail throws, which ends the loop.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                // Let the tasks' last steps on the main thread run too.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
