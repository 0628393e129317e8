/*
 * Keeps the map renderer's set of maps equal to the renderable downloaded maps. It is one
 * process-wide instance that listens for MapManager's renderable-maps broadcast and the renderer's
 * initialization callback. Both routes call syncMaps, which queues the work on one daemon thread.
 * mapsInRenderer records which ids the renderer holds; it is compared with the current renderable
 * list to decide what to add and remove.
 */
package com.elbedor.android.lib.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.maprenderergl.Defaults;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.interfaces.ErrorListener;
import com.elbedor.android.maprenderergl.interfaces.RendererListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Joins the downloaded maps to the renderer: once the renderer is up it gets every renderable map,
 * and whenever the set of renderable maps changes the renderer follows (new maps added, maps that
 * stopped being renderable removed). The work runs on one background thread, never the main one.
 */
public class MapRendererGlue implements RendererListener {

    private static MapRendererGlue instance;

    private final Context ctx;
    /**
     * A single thread runs the syncs one at a time in order, so two broadcasts can't interleave
     * their add and remove steps.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MapRendererGlue");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Ids of the maps the renderer holds; touched on the executor's thread and under its own lock.
     */
    private final Set<Integer> mapsInRenderer = new HashSet<Integer>();

    /**
     * Stores the application context, so the singleton never holds an activity.
     */
    public static synchronized MapRendererGlue getInstance(Context ctx) {
        if (instance == null) {
            instance = new MapRendererGlue(ctx.getApplicationContext());
        }
        return instance;
    }

    private MapRendererGlue(Context ctx) {
        this.ctx = ctx;
        // Every renderer error is logged; fatal ones are sent to Crashlytics at ERROR level and
        // the rest at WARN.
        MapRendererGL.setErrorListener(new ErrorListener() {
            @Override
            public void reportError(String error, boolean fatal) {
                Logger.e("MapRendererGL", (fatal ? "fatal: " : "") + error);
                Crashlytics.log(fatal ? Log.ERROR : Log.WARN, "MapRendererGL", error);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(MapManager.BROADCAST_RENDERABLE_MAPS_CHANGED);
        // The receiver stays registered for the life of the singleton; each broadcast only diffs
        // against the maps already held.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncMaps(false);
            }
        }, filter);
    }

    @Override
    public boolean beforeNativeInitialization() {
        // The renderer reads its styles from this directory; it has to exist.
        File styles = new File(ctx.getDir(Defaults.DEFAULT_DIR_ASSETS, Context.MODE_PRIVATE), Defaults.DEFAULT_DIR_STYLES);
        // True when the directory already exists or was created now; false only when mkdirs fails.
        return styles.isDirectory() || styles.mkdirs();
    }

    @Override
    public void rendererInitialized() {
        // Called from inside MapRendererGL's construction: the renderer is reachable through
        // MapRendererGL.getInstance() only once that returns, so the maps are added afterwards,
        // on the glue's thread (getInstance() waits for the construction to finish).
        syncMaps(true);
    }

    /**
     * Takes the map off the renderer, if it holds it.
     */
    public void removeMapFromRenderer(DownloadedMap m) {
        // With no renderer, or an id that isn't held, this does nothing and mapsInRenderer stays
        // as it was.
        MapRendererGL renderer = MapRendererGL.getInstance();
        synchronized (mapsInRenderer) {
            if (renderer != null && mapsInRenderer.remove(m.getId())) {
                renderer.removeMap(m.getId());
            }
        }
    }

    private void syncMaps(final boolean newRenderer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no renderer yet there is nothing to change; rendererInitialized later
                    // queues a full sync.
                    MapRendererGL renderer = MapRendererGL.getInstance();
                    if (renderer == null) {
                        return;
                    }
                    List<Map> toAdd = new ArrayList<Map>();
                    Set<Integer> renderable = new HashSet<Integer>();
                    for (DownloadedMap m : MapManager.getInstance().getRenderableDownloadedMaps()) {
                        renderable.add(m.getId());
                        synchronized (mapsInRenderer) {
                            // A new renderer holds no maps, so it gets every renderable map
                            // whatever the set says.
                            if (newRenderer || !mapsInRenderer.contains(m.getId())) {
                                toAdd.add(toRendererMap(m));
                            }
                        }
                    }
                    synchronized (mapsInRenderer) {
                        if (newRenderer) {
                            // The old ids belong to a previous renderer. Once they are cleared,
                            // the removal loop below finds nothing, and the set is rebuilt from
                            // toAdd.
                            mapsInRenderer.clear();
                        }
                        // Iterates a copy, because removing from the set while looping over it
                        // would throw ConcurrentModificationException.
                        for (Integer id : new ArrayList<Integer>(mapsInRenderer)) {
                            // Example: held {1, 2} and renderable {2, 3}; map 1 is removed here
                            // and map 3 is added below, leaving {2, 3}.
                            if (!renderable.contains(id)) {
                                renderer.removeMap(id);
                                mapsInRenderer.remove(id);
                            }
                        }
                        if (!toAdd.isEmpty()) {
                            renderer.addMaps(toAdd);
                            for (Map m : toAdd) {
                                // Ids are recorded only after addMaps returns, so a failing add
                                // leaves them out and the next sync tries them again.
                                mapsInRenderer.add(m.getMapID());
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // A failure only logs; the next broadcast starts a fresh diff against the set
                    // as it stands.
                    Logger.e("MapRendererGlue.syncMaps", e);
                }
            }
        });
    }

    private static Map toRendererMap(DownloadedMap m) {
        // A map with no stylesheet date gets 0. A map with the both-languages flag is drawn with
        // both languages, and any other map with the local language only.
        Long createdAt = m.getStylesheetCreatedAt();
        return new Map(m.getId(), m.getUlmbinFile(),
                m.isCountryLanguageRenderingStyleBoth() ? Map.LanguageStyle.BOTH : Map.LanguageStyle.LOCAL,
                new Map.Style(m.getStylesheetName(), createdAt != null ? createdAt : 0L));
    }
}
