/*
 * Creates an OpenGL surface view and attaches it to the activity's content view so a GpuRenderer
 * can obtain GPU details and report them to the given DataCollector.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

class GpuLoader {
    public void load(final Activity activityContext, final DataCollector callback) {
        // Views must be created and added on the UI thread, so the work is posted there even when
        // load is called from another thread.
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d("GpuLoader", "runOnUiThread");
                final GLSurfaceView glView = new GLSurfaceView(activityContext);
                glView.setZOrderOnTop(true);
                GpuRenderer renderer = new GpuRenderer(activityContext, glView, callback);
                glView.setRenderer(renderer);
                ViewGroup layout = (ViewGroup) activityContext.findViewById(android.R.id.content);
                layout.addView(glView);
            }
        });
    }
}
