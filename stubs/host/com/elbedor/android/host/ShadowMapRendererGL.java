/*
 * Keeps, in static fields guarded by the class lock, what the Java side passes to the renderer, so
 * every instance and the test share one state that both nativeReleaseRenderer and the Robolectric
 * resetter wipe. Adding maps reads each map's bounds by swapping a trailing .ulmbin for .ulmdb and
 * taking the first MAP_CONFIG row, with each corner pair sorted into min and max. A missing or
 * unreadable file leaves the bounds null, so that map never covers a point. Maps stay in insertion
 * order, and a re-added id keeps its first slot, so a lookup returns the earliest added map that
 * covers the point, or 0. Adding and removing maps both notify ShadowGLMapView after the lock is
 * released.
 */
package com.elbedor.android.host;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.maprenderergl.MapRendererGL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native map renderer library "MapRendererGL" (the natives of MapRendererGL) under
 * Robolectric. It draws nothing: it keeps what the Java side hands it (the start settings, the added maps
 * with their bounds read from each map's .ulmdb, the last trim level) and answers the queries (which map
 * covers a point, version, sanity). ShadowGLMapView holds the per-view state and asks this class which map
 * lies under the camera. Tests read the state back through the static getters.
 */
@Implements(MapRendererGL.class)
public class ShadowMapRendererGL {

    /** A map file the renderer was given. */
    public static final class RendererMap {
        public final int id;
        public final String ulmbinPath;
        public final int languageStyle;
        public final long stylesheetCreatedAt;
        public final String stylesheetName;
        /** Bounds from the .ulmdb beside the .ulmbin; null when it can't be read. */
        public final double[] bounds; // minLat, maxLat, minLng, maxLng

        RendererMap(int id, String ulmbinPath, int languageStyle, long stylesheetCreatedAt, String stylesheetName, double[] bounds) {
            this.id = id;
            this.ulmbinPath = ulmbinPath;
            this.languageStyle = languageStyle;
            this.stylesheetCreatedAt = stylesheetCreatedAt;
            this.stylesheetName = stylesheetName;
            this.bounds = bounds;
        }

        boolean covers(double lat, double lng) {
            return bounds != null && lat >= bounds[0] && lat <= bounds[1] && lng >= bounds[2] && lng <= bounds[3];
        }
    }

    private static final Map<Integer, RendererMap> maps = new LinkedHashMap<>();
    private static boolean initialized = false;
    private static String mapLanguage = null;
    private static String baseDir = null;
    private static int lastFreeMemoryLevel = -1;

    @Resetter
    public static synchronized void reset() {
        maps.clear();
        initialized = false;
        mapLanguage = null;
        baseDir = null;
        lastFreeMemoryLevel = -1;
    }

    @Implementation
    protected void nativeInitRenderer(AssetManager assetManager, String miniDumpDirectory, String miniDumpExecutable, String userAgent, String baseDir,
                                      float scaleFactor, byte colorLocationCircleRed, byte colorLocationCircleGreen, byte colorLocationCircleBlue, byte colorLocationCircleAlpha,
                                      byte colorLocationCircleOutlineRed, byte colorLocationCircleOutlineGreen, byte colorLocationCircleOutlineBlue, byte colorLocationCircleOutlineAlpha,
                                      String mapLanguage, String wikiLanguage,
                                      byte colorNoMapRed, byte colorNoMapGreen, byte colorNoMapBlue, byte colorNoMapAlpha) {
        synchronized (ShadowMapRendererGL.class) {
            ShadowMapRendererGL.mapLanguage = mapLanguage;
            ShadowMapRendererGL.baseDir = baseDir;
            initialized = true;
        }
    }

    @Implementation
    protected void nativeInitServer() {
    }

    @Implementation
    protected boolean nativeIsSane() {
        return isInitialized();
    }

    @Implementation
    protected void nativeAddMaps(String[] mapFileNames, int[] mapIDs, int[] languageStyles, long[] stylesheetCreatedAts, String[] mapStyleSheets, int mapCount) {
        for (int i = 0; i < mapCount; i++) {
            RendererMap m = new RendererMap(mapIDs[i], mapFileNames[i], languageStyles[i], stylesheetCreatedAts[i], mapStyleSheets[i],
                    readBounds(mapFileNames[i]));
            synchronized (ShadowMapRendererGL.class) {
                maps.put(m.id, m);
            }
        }
        ShadowGLMapView.mapsChanged();
    }

    @Implementation
    protected void nativeRemoveMaps(int[] mapIDs, int mapCount) {
        synchronized (ShadowMapRendererGL.class) {
            for (int i = 0; i < mapCount; i++) {
                maps.remove(mapIDs[i]);
            }
        }
        ShadowGLMapView.mapsChanged();
    }

    @Implementation
    protected void nativeFreeMemory(int verbosity) {
        synchronized (ShadowMapRendererGL.class) {
            lastFreeMemoryLevel = verbosity;
        }
    }

    @Implementation
    protected String nativeGetVersionName() {
        return "stand-in";
    }

    @Implementation
    protected void nativeReleaseRenderer() {
        reset();
    }

    @Implementation
    protected int nativeGetMapIDForLatLng(double latitude, double longitude) {
        return mapIdAt(latitude, longitude);
    }

    /** The first added map that covers the point, 0 if none. */
    static synchronized int mapIdAt(double lat, double lng) {
        for (RendererMap m : maps.values()) {
            if (m.covers(lat, lng)) {
                return m.id;
            }
        }
        return 0;
    }

    private static double[] readBounds(String ulmbinPath) {
        File ulmdb = new File(ulmbinPath.replaceAll("\\.ulmbin$", ".ulmdb"));
        if (!ulmdb.isFile()) {
            return null;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(ulmdb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT CORD1_LATITUDE, CORD1_LONGITUDE, CORD2_LATITUDE, CORD2_LONGITUDE FROM MAP_CONFIG", null);
            if (!c.moveToFirst()) {
                return null;
            }
            return new double[]{Math.min(c.getDouble(0), c.getDouble(2)), Math.max(c.getDouble(0), c.getDouble(2)),
                    Math.min(c.getDouble(1), c.getDouble(3)), Math.max(c.getDouble(1), c.getDouble(3))};
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized List<Integer> getMapIds() {
        return Collections.unmodifiableList(new ArrayList<>(maps.keySet()));
    }

    public static synchronized RendererMap getMap(int id) {
        return maps.get(id);
    }

    public static synchronized String getMapLanguage() {
        return mapLanguage;
    }

    public static synchronized String getBaseDir() {
        return baseDir;
    }

    public static synchronized int getLastFreeMemoryLevel() {
        return lastFreeMemoryLevel;
    }
}
