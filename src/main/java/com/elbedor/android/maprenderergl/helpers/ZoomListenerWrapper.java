/*
 * Both methods are synchronized on the wrapper, so the listener and the last reported values
 * change together. A report equal to the last one is dropped, and a changed one is posted to the
 * main looper.
 */
package com.elbedor.android.maprenderergl.helpers;

import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.maprenderergl.interfaces.ZoomListener;

/**
 * Takes zoom reports from the render thread and hands the changed ones to the listener on the
 * main thread.
 */
public class ZoomListenerWrapper {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ZoomListener listener = null;
    private int lastZoomlevel = Integer.MIN_VALUE;
    private double lastAccuracy = Double.NaN;

    public synchronized void setListener(ZoomListener listener) {
        this.listener = listener;
        // A new listener hears the next report even if nothing changed.
        lastZoomlevel = Integer.MIN_VALUE;
        lastAccuracy = Double.NaN;
    }

    public synchronized void onChangedZoomlevel(final int zoomlevel, final double accuracy) {
        // Double.compare treats NaN as equal to NaN, which == would not.
        if (zoomlevel == lastZoomlevel && Double.compare(accuracy, lastAccuracy) == 0) {
            return;
        }
        lastZoomlevel = zoomlevel;
        lastAccuracy = accuracy;
        // Captured now, so a later setListener does not retarget a report already posted.
        final ZoomListener l = listener;
        if (l != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onChangedZoomlevel(zoomlevel, accuracy);
                }
            });
        }
    }
}
