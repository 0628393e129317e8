package com.elbedor.android.lib.maps;

import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.host.MapsStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.maprenderergl.MapRendererGL;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/** Shared steps of the maps tests. */
public final class MapsTestSupport {

    private MapsTestSupport() {
    }

    /**
     * Robolectric gives every test a new Application but keeps static fields: the maps singletons
     * are dropped so they bind to the current one.
     */
    public static void resetSingletons() throws Exception {
        // The renderer is released and its listener removed before the singletons are cleared, so
        // that nothing from the earlier test still holds on to them.
        MapRendererGL.release();
        MapRendererGL.setListener(null);
        clear(MapManager.class, "instance");
        clear(MapRendererGlue.class, "instance");
    }

    /**
     * Installs a catalogue map from the download stand-in's package the way a finished download
     * or the bundled guide map does: unzip into the maps directory, read it, register and store it
     * (off the main thread, as MapManager requires).
     */
    public static DownloadedMap installMap(final int mapId) throws Exception {
        MapsStandIn.register(StandInServer.start());
        // A separate single-thread executor keeps the MapManager calls off the test's main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(new Callable<DownloadedMap>() {
                @Override
                public DownloadedMap call() throws Exception {
                    MapManager mm = MapManager.getInstance();
                    AvailableMap available = mm.getAvailableMap(mapId);
                    FileHelper.unzip(MapsStandIn.mapZip(available.getDownloadZipFilename()), mm.getDownloadedMapsDirectory());
                    // A null first argument makes createOrUpdateDownloadedMap create a new entry
                    // for the available map.
                    DownloadedMap m = mm.createOrUpdateDownloadedMap(null, available, DownloadedMap.Status.DOWNLOADED_UPTODATE);
                    mm.addDownloadedMap(m);
                    CityMaps2GoApplication app = CityMaps2GoApplication.get();
                    m.persist(app.getContentResolver(), LocalBroadcastManager.getInstance(app));
                    return m;
                }
            }).get();
        } finally {
            // The worker is shut down even when the install fails.
            worker.shutdown();
        }
    }

    /**
     * Nulls a static field by reflection; getDeclaredField throws if the field is renamed.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
