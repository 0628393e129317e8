package com.elbedor.android.maprenderergl.interfaces;

/**
 * Follows the native renderer's start.
 */
public interface RendererListener {

    /**
     * Called before the native renderer is set up.
     *
     * @return false to stop the start
     */
    boolean beforeNativeInitialization();

    /**
     * Called once the native renderer is set up (before MapRendererGL.getInstance() returns it).
     */
    void rendererInitialized();
}
