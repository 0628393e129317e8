/*
 * Wraps a native map renderer behind a process-wide singleton: getInstance(Context) builds it
 * once, loading the native library, reading display density and app directories, and calling
 * nativeInitRenderer then nativeInitServer. Later calls such as addMaps, removeMaps,
 * getMapIDForLatLng and freeMemory translate Java objects and platform constants into arrays and
 * ints for the matching native methods. The listeners are static and outlive any instance, so
 * setListener must run before the first getInstance(Context) for its callbacks to fire during
 * setup. release() frees the native side and clears the instance, after which getInstance()
 * returns null until getInstance(Context) builds a new one.
 */
package com.elbedor.android.maprenderergl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.elbedor.android.maprenderergl.entities.Language;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.interfaces.ErrorListener;
import com.elbedor.android.maprenderergl.interfaces.RendererListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MapRendererGL {

    public final static String TAG = "MapRendererGL";
    /**
     * Single shared renderer, set and cleared only inside the synchronized static methods.
     */
    private static MapRendererGL instance = null;
    private static ErrorListener errorListener = null;
    private static RendererListener listener = null;
    /**
     * Only read by availMem.
     */
    private ActivityManager activityManager = null;
    private float scaleFactor = 1.0f;
    /**
     * Upper bound on maps per native call in addMaps and removeMaps.
     */
    private final static int MAX_MAPS_TO_SEND_PER_BATCH = 64;

    /**
     * Gets (or creates and gets) instance of MapRendererGL
     *
     * @param context Application context
     * @return MapRendererGL
     * @throws InitializationError Will be thrown when the native renderer can't be initialized
     */
    public static synchronized MapRendererGL getInstance(Context context)
            throws InitializationError {
        // Only the first call constructs; later calls ignore their Context and return the existing
        // instance, even if it was built with a different one.
        if (instance == null) {
            instance = new MapRendererGL(context);
        }

        return instance;
    }

    /**
     * Gets instance of MapRendererGL
     *
     * @return MapRendererGL
     */
    public static synchronized MapRendererGL getInstance() {
        // Null until getInstance(Context) has succeeded, and again after release().
        return instance;
    }

    /**
     * Releases native renderer instance
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.nativeReleaseRenderer();
        }

        // Cleared even when no instance existed, so the next getInstance(Context) constructs and
        // initialises the native side again.
        instance = null;
    }

    /**
     * Constructs MapRendererGL
     *
     * @param context Application context
     * @throws InitializationError Will be thrown when the native renderer can't be initialized
     */
    private MapRendererGL(Context context) throws InitializationError {
        // Every failure below, including a missing native library or a veto from the listener,
        // reaches the catch and is rethrown wrapped in InitializationError.
        try {
            System.loadLibrary(Defaults.DEFAULT_LIBRARY_MAPRENDERERGL);
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Display density, e.g. 2.0 on a screen where one density-independent pixel spans two
            // pixels; passed to the native side and returned by getScaleFactor.
            scaleFactor = metrics.density;

            // getDir creates the private directory if needed; the styles path under it is only
            // built here, not created.
            File rendererAssetsDirectory = context.getDir(Defaults.DEFAULT_DIR_ASSETS, Context.MODE_PRIVATE);
            File miniDumpDirectory = context.getFilesDir();
            File miniDumpExecutable = new File(
                    context.getApplicationInfo().nativeLibraryDir,
                    Defaults.DEFAULT_FN_MINIDUMP_UPLOAD);
            File stylesDirectory = new File(rendererAssetsDirectory, Defaults.DEFAULT_DIR_STYLES);

            // Both languages come from the same system setting, so both native language arguments
            // start equal.
            Language mapLanguage = Language.getSystemLanguage();
            Language wikiLanguage = Language.getSystemLanguage();

            if (listener != null) {
                // Lets the listener veto setup; the InitializationError thrown here is caught
                // below and wrapped a second time.
                if (!listener.beforeNativeInitialization()) {
                    throw new InitializationError("beforeNativeInitialization() returned false!");
                }
            }

            // Each colour is split into channels and cast to byte, which keeps the low 8 bits: the
            // fill blue 227 arrives as the signed byte -29, while red 26 stays 26.
            nativeInitRenderer(
                    context.getAssets(),
                    miniDumpDirectory.getAbsolutePath(),
                    miniDumpExecutable.getAbsolutePath(),
                    // Device info joined by "|"
                    Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.BOARD + "|" + Build.HARDWARE,
                    stylesDirectory.getAbsolutePath(), // basedir
                    scaleFactor, // scaleFactor
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_FILL), // colorLocationCircleRed
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_FILL), // colorLocationCircleGreen
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_FILL), // colorLocationCircleBlue
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_FILL), // colorLocationCircleAlpha
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE), // colorLocationCircleOutlineRed
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE), // colorLocationCircleOutlineGreen
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE), // colorLocationCircleOutlineBlue
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE), // colorLocationCircleOutlineAlpha
                    mapLanguage.toString(), // mapLanguage
                    wikiLanguage.toString(), // wikiLanguage
                    (byte) Color.red(Defaults.COLOR_NO_MAP), // colorNoMapRed
                    (byte) Color.green(Defaults.COLOR_NO_MAP), // colorNoMapGreen
                    (byte) Color.blue(Defaults.COLOR_NO_MAP), // colorNoMapBlue
                    (byte) Color.alpha(Defaults.COLOR_NO_MAP) // colorNoMapAlpha
            );

            // Runs only after nativeInitRenderer has returned without throwing.
            nativeInitServer();

            if (listener != null) {
                listener.rendererInitialized();
            }

            // getVersionName calls into native code, so a failure here is also caught and wrapped.
            Log.i(TAG, "Initialized native renderer version " + getVersionName());
        } catch (Throwable throwable) {
            throw new InitializationError("Could not initialize renderer", throwable);
        }
    }

    /**
     * Tests if the native side is still sane.
     *
     * @return True if everything is fine
     * @throws InitializationError Will be thrown when the native check can't be called
     */
    public boolean isSane() throws InitializationError {
        // Any Throwable from the native call, such as UnsatisfiedLinkError, becomes
        // InitializationError.
        try {
            return nativeIsSane();
        } catch (Throwable throwable) {
            throw new InitializationError("Could not call nativeIsSane()", throwable);
        }
    }

    /**
     * Gets the display density scaling factor
     *
     * @return Scaling factor that converts between pixels and density independent pixels
     */
    public float getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * Adds maps to the renderer, sending them in batches
     *
     * @param maps Maps that will be added
     */
    public void addMaps(List<Map> maps) {
        // mapsSent is the offset into maps of the next batch; mapsRemaining counts down to zero.
        int mapCount, mapsRemaining = maps.size(), mapsSent = 0;
        String[] mapFileNames;
        int[] mapIDs, languageStyles;
        long[] stylesheetCreatedAts;
        String[] mapStyleSheets;
        // The do-while runs at least once, so an empty list still makes one nativeAddMaps call
        // with count 0.
        do {
            // Batches of at most 64: for 150 maps this gives 64, 64 and 22, starting at offsets 0,
            // 64 and 128.
            mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);
            mapFileNames = new String[mapCount];
            mapIDs = new int[mapCount];
            languageStyles = new int[mapCount];
            stylesheetCreatedAts = new long[mapCount];
            mapStyleSheets = new String[mapCount];

            // The five arrays are parallel: index i in each describes the same map.
            for (int i = 0; i < mapCount; i++) {
                Map m = maps.get(mapsSent + i);
                mapFileNames[i] = m.getUlmbin().getAbsolutePath();
                mapIDs[i] = m.getMapID();
                languageStyles[i] = m.getLanguageStyle().getStyle();
                stylesheetCreatedAts[i] = m.getStyle().getCreatedAt();
                mapStyleSheets[i] = m.getStyle().getName();
            }

            // Fresh arrays per batch are sized exactly to mapCount, which is passed as well.
            nativeAddMaps(mapFileNames, mapIDs, languageStyles, stylesheetCreatedAts, mapStyleSheets, mapCount);

            mapsRemaining -= mapCount;
            mapsSent += mapCount;
        } while (mapsRemaining > 0);
    }

    /**
     * Adds a single map to the renderer
     *
     * @param m Map to add
     */
    public void addMap(Map m) {
        // Routed through addMaps so a single map uses the same array building as a batch.
        List<Map> list = new LinkedList<Map>();
        list.add(m);
        addMaps(list);
    }

    /**
     * Removes maps from the renderer, sending them in batches
     *
     * @param maps Maps to remove
     */
    public void removeMaps(List<Map> maps) {
        int mapCount, mapsRemaining = maps.size(), mapsSent = 0;
        int[] mapIDs;
        // Same batching as addMaps but sending only IDs; an empty list also gives one call with
        // count 0.
        do {
            mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);

            mapIDs = new int[mapCount];

            for (int i = 0; i < mapCount; i++) {
                Map m = maps.get(mapsSent + i);
                mapIDs[i] = m.getMapID();
            }
            nativeRemoveMaps(mapIDs, mapCount);

            mapsRemaining -= mapCount;
            mapsSent += mapCount;
        } while (mapsRemaining > 0);
    }

    /**
     * Removes map from renderer
     *
     * @param id ID of the map to remove
     */
    public void removeMap(int id) {
        // Calls native directly with a one-element array instead of going through removeMaps.
        int[] mapIDs = {id};
        nativeRemoveMaps(mapIDs, 1);
    }

    /**
     * Returns the mapID of a map containing the geolocation
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @return mapID of a map containing that geolocation
     */
    public int getMapIDForLatLng(double latitude, double longitude) {
        // Passes straight through; the value returned when no map covers the point is decided on
        // the native side.
        return nativeGetMapIDForLatLng(latitude, longitude);
    }

    /**
     * Frees memory used by the renderer
     *
     * @param level Trim level as defined in {@link android.content.ComponentCallbacks2}
     */
    public void freeMemory(int level) {
        int levelForNative;
        // Translates the platform trim constants into the native numbers from the enum, e.g.
        // TRIM_MEMORY_UI_HIDDEN becomes 3 and TRIM_MEMORY_COMPLETE becomes 6.
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_COMPLETE.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_MODERATE.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_BACKGROUND.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_UI_HIDDEN.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_CRITICAL.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_MODERATE.toInt();
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                levelForNative = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW.toInt();
                break;
            default:
                // Any level not listed above falls back to TRIM_MEMORY_RUNNING_LOW, native 1.
                levelForNative = Defaults.DEFAULT_TRIM_MEMORY_VERBOSITY.toInt();
        }
        nativeFreeMemory(levelForNative);
    }

    public String getVersionName() {
        return nativeGetVersionName();
    }

    public static void setErrorListener(ErrorListener errorListener) {
        // Static, so the listener persists across release() and applies to every later instance.
        MapRendererGL.errorListener = errorListener;
    }

    public static void setListener(RendererListener listener) {
        // Read only inside the constructor, so replacing it after setup has no effect until a new
        // instance is built.
        MapRendererGL.listener = listener;
    }

    /**
     * Available memory above the low-memory threshold, never negative
     */
    private long availMem() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Subtracts the low-memory threshold and clamps at zero: 500 MB available against a 600 MB
        // threshold gives 0, while 800 MB gives 200 MB.
        return Math.max(memoryInfo.availMem - memoryInfo.threshold, 0L);
    }

    private void reportError(String error, boolean fatal) {
        // Does nothing when no error listener is set.
        if (errorListener != null) {
            errorListener.reportError(error, fatal);
        }
    }

    /**
     * Argument order must match the native implementation; the fourth string carries the device
     * info built in the constructor.
     */
    private native void nativeInitRenderer(
            AssetManager assetManager, String miniDumpDirectory, String miniDumpExecutable, String userAgent, String baseDir,
            float scaleFactor, byte colorLocationCircleRed, byte colorLocationCircleGreen, byte colorLocationCircleBlue, byte colorLocationCircleAlpha,
            byte colorLocationCircleOutlineRed, byte colorLocationCircleOutlineGreen, byte colorLocationCircleOutlineBlue, byte colorLocationCircleOutlineAlpha,
            String mapLanguage, String wikiLanguage,
            byte colorNoMapRed, byte colorNoMapGreen, byte colorNoMapBlue, byte colorNoMapAlpha);

    private native void nativeInitServer();

    private native boolean nativeIsSane();

    private native void nativeAddMaps(String[] mapFileNames, int[] mapIDs,
                                      int[] languageStyles, long[] stylesheetCreatedAts, String[] mapStyleSheets, int mapCount);

    private native void nativeRemoveMaps(int[] mapIDs, int mapCount);

    private native void nativeFreeMemory(int verbosity);

    private native String nativeGetVersionName();

    private native void nativeReleaseRenderer();

    private native int nativeGetMapIDForLatLng(double latitude, double longitude);

    /**
     * Numbers sent to nativeFreeMemory; each constant's number equals its declaration position,
     * which fromInt relies on.
     */
    public enum TrimMemoryVerbosity {
        TRIM_MEMORY_RUNNING_MODERATE(0),
        TRIM_MEMORY_RUNNING_LOW(1),
        TRIM_MEMORY_RUNNING_CRITICAL(2),
        TRIM_MEMORY_UI_HIDDEN(3),
        TRIM_MEMORY_BACKGROUND(4),
        TRIM_MEMORY_MODERATE(5),
        TRIM_MEMORY_COMPLETE(6),
        /**
         * Value 7 is one past the last level freeMemory sends, and freeMemory never maps to it.
         */
        NUM_TRIM_MEMORY_VERBOSITIES(7);

        private final int verbosity;

        TrimMemoryVerbosity(int verbosity) {
            this.verbosity = verbosity;
        }

        /**
         * Indexes values() directly: fromInt(3) gives TRIM_MEMORY_UI_HIDDEN, fromInt(7) gives
         * NUM_TRIM_MEMORY_VERBOSITIES, and -1 or 8 give null.
         */
        public static TrimMemoryVerbosity fromInt(int verbosity) {
            TrimMemoryVerbosity[] trimMemoryVerbosities = TrimMemoryVerbosity.values();

            if (verbosity >= 0 && verbosity < trimMemoryVerbosities.length) {
                return trimMemoryVerbosities[verbosity];
            } else {
                return null;
            }
        }

        public int toInt() {
            return this.verbosity;
        }
    }
}
