/*
 * A GLSurfaceView.Renderer used only to get a GL context. On the GL thread, the first
 * onSurfaceCreated builds GpuProperties from that context and passes them to the callback, then
 * posts the view's removal to the UI thread. The other two renderer callbacks do nothing.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the GPU vendor and renderer once the GL surface exists, hands them to the collector and
 * takes its temporary GL view off the screen again.
 */
class GpuRenderer implements GLSurfaceView.Renderer {

    private final Activity activity;
    private final GLSurfaceView glView;
    private final GpuCallback callback;
    /**
     * Read and written only on the GL thread, so a recreated surface, such as one after context
     * loss, does not report twice.
     */
    private boolean collected = false;

    GpuRenderer(Activity activity, GLSurfaceView glView, GpuCallback callback) {
        this.activity = activity;
        this.glView = glView;
        this.callback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // runs on the GL thread, where the context is current
        if (collected) {
            return;
        }
        collected = true;
        callback.collectStats(new GpuProperties(gl));

        // The removal is posted only after the properties are built. The view hierarchy may be
        // changed only on the UI thread, and detaching the view ends the surface.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (glView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) glView.getParent()).removeView(glView);
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
