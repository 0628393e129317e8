/*
 * Keeps one process-wide, background-priority thread, created lazily under the class lock, whose
 * Handler can be given to a ContentObserver so that change callbacks run there.
 */
package com.elbedor.android.lib.db;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * One background thread, started on first use, whose looper delivers ContentObserver callbacks off the
 * main thread.
 */
public final class ContentObserverHandlerThread extends HandlerThread {

    private static ContentObserverHandlerThread instance;

    private final Handler handler;

    private ContentObserverHandlerThread() {
        super("ContentObserverHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive; the Handler is then bound to this thread's looper.
        start();
        handler = new Handler(getLooper());
    }

    public static synchronized ContentObserverHandlerThread getInstance() {
        if (instance == null) {
            instance = new ContentObserverHandlerThread();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
