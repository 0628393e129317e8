/*
 * Holds the constants MapRendererGL reads when it loads its native library, builds file paths,
 * picks colours and maps memory trim levels, plus camera, zoom and language defaults.
 */
package com.elbedor.android.maprenderergl;

import android.graphics.Color;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Language;

/**
 * Contains default values used by the map renderer
 */
public class Defaults {
    public static final int DEFAULT_MULTISAMPLE_COUNT = 0;
    /**
     * Passed to System.loadLibrary, which on Android looks for libMapRendererGL.so.
     */
    public static final String DEFAULT_LIBRARY_MAPRENDERERGL = "MapRendererGL";
    public static final String DEFAULT_FN_MINIDUMP_UPLOAD = "libminidump_upload.so";
    public static final String DEFAULT_FN_GLMAPVIEW_PREFERENCES = "GLMapView";
    /**
     * Name passed to Context.getDir, whose styles subdirectory becomes the renderer's base
     * directory.
     */
    public static final String DEFAULT_DIR_ASSETS = "rendererassets";
    public static final String DEFAULT_DIR_STYLES = "styles";
    /**
     * Packed ARGB ints; MapRendererGL splits each into four byte channels for nativeInitRenderer,
     * so alpha here is 38 of 255.
     */
    public static final int COLOR_LOCATION_CIRCLE_FILL = Color.argb(38, 26, 102, 227);
    public static final int COLOR_LOCATION_CIRCLE_OUTLINE = Color.argb(38, 26, 102, 227);
    public static final int COLOR_NO_MAP = Color.argb(255, 85, 85, 85);

    // Sane defaults
    public static final CamProperties DEFAULT_CAM_PROPERTIES = new CamProperties(
            48.2084324, 16.3732847,
            14f, 0f, (float) (Math.PI / 2));
    public static final int DEFAULT_ZOOM_LEVEL = 15;
    public static final int DEFAULT_ZOOMLEVEL_LOCATIONFOUND = 18;
    public static final float DEFAULT_LOCATION_LOCK_BREAK_THRESHOLD = 40f;
    public static final double DEFAULT_ACCURACY = -1;
    public static final boolean DEFAULT_CAM_PINCH_ON = true;
    public static final boolean DEFAULT_CAM_ROTATION_ON = false;
    public static final boolean DEFAULT_CAM_TILT_ON = false;
    public static final Language DEFAULT_LANGUAGE = Language.EN;
    /**
     * Used by freeMemory for any trim level it does not recognise, which sends native value 1.
     */
    public static final MapRendererGL.TrimMemoryVerbosity DEFAULT_TRIM_MEMORY_VERBOSITY = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW;
}
