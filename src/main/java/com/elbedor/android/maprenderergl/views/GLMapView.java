/*
 * Hosts a natively rendered map in a SurfaceView and routes camera, overlay, user location and
 * gesture commands to one render thread. Public methods and touch callbacks wrap each command in a
 * Runnable and queue it on RenderThread. RenderThread creates the native client when the surface
 * appears, runs queued events in order, draws frames, and releases the client when the surface is
 * destroyed or exit is requested. Queries that need an answer use RunnableWithResult and block the
 * caller until the render thread has run them; several fall back to cached camera, accuracy and
 * bounding box values when the client is not initialized. VsyncCallback delivers vsync ticks to
 * the native client. The camera and location lock are saved to shared preferences in onPause and
 * restored in onResume.
 */
package com.elbedor.android.maprenderergl.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elbedor.android.maprenderergl.Defaults;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.gesturedetectors.TwoFingerGestureDetector;
import com.elbedor.android.maprenderergl.helpers.ZoomListenerWrapper;
import com.elbedor.android.maprenderergl.interfaces.Interruptible;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.MapInCenterListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public class GLMapView extends SurfaceView implements SurfaceHolder.Callback, TwoFingerGestureDetector.OnTwoFingerGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * Location lock modes held in locationLock. LOCATION keeps the camera centered on the user
     * position, and ROTATION also turns the camera to follow the user heading in setUserHeading;
     * any value other than OFF makes gestures focus on the view center.
     */
    public static final int LOCATION_LOCK_OFF = 0;
    public static final int LOCATION_LOCK_LOCATION = 1;
    public static final int LOCATION_LOCK_ROTATION = 2;

    /**
     * Upper bound on overlays passed to a single native update call; updateOverlays splits larger
     * collections into batches of this size.
     */
    private static final int MAX_ITEMS_IN_OVERLAY_UPDATE = 128;

    /**
     * Shared preference keys used by onPause to write the camera, accuracy, lock mode and visible
     * bounding box, and by onResume to read them back.
     */
    private static final String PREFKEY_LAT = "lat";
    private static final String PREFKEY_LNG = "lng";
    private static final String PREFKEY_ZOOM = "zoom";
    private static final String PREFKEY_AZI = "azi";
    private static final String PREFKEY_ELE = "ele";
    private static final String PREFKEY_ACCU = "accu";
    private static final String PREFKEY_LOCLOCK = "locLock";
    private static final String PREFKEY_BBOX_P1_LAT = "bboxP1Lat";
    private static final String PREFKEY_BBOX_P1_LNG = "bboxP1Lng";
    private static final String PREFKEY_BBOX_P2_LAT = "bboxP2Lat";
    private static final String PREFKEY_BBOX_P2_LNG = "bboxP2Lng";
    private static final String PREFKEY_BBOX_CENTER_LAT = "bboxCenterLat";
    private static final String PREFKEY_BBOX_CENTER_LNG = "bboxCenterLng";


    /**
     * Handle of the native client, returned by nativeInitClient on the render thread and reset to
     * 0 by wrapNativeReleaseClient; every wrapNative call passes the current value.
     */
    private int id = 0;

    /**
     * Written on the caller's thread as soon as a lock-changing method is called, before the
     * matching render event runs, so gesture callbacks see the new mode at once.
     */
    private int locationLock = LOCATION_LOCK_OFF;

    /**
     * Cached camera, accuracy and visible area, refreshed each time a live query succeeds and from
     * preferences in onResume; the getters return them when the render thread cannot answer.
     */
    private CamProperties lastKnownCamProperties = null;
    private double lastKnownAccuracy = Defaults.DEFAULT_ACCURACY;
    private VisibleMapAreaBBox lastKnownVisibleMapAreaBBox = null;

    /**
     * Drag distance in pixels beyond which a two-finger gesture breaks the location lock; init
     * multiplies it by the renderer scale factor, e.g. a default of 10 on a 2.0 display becomes
     * 20.
     */
    private float locationLockBreakPixelThreshold = Defaults.DEFAULT_LOCATION_LOCK_BREAK_THRESHOLD;

    /**
     * Stays null when init fails, and most public methods then do nothing, which keeps a view with
     * no usable renderer inert instead of throwing.
     */
    private RenderThread renderThread = null;

    private TwoFingerGestureDetector twoFingerGestureDetector = null;
    private GestureDetector gestureDetector = null;

    private ZoomListenerWrapper zoomListenerWrapper = null;

    private TouchableItemTouchListener touchableItemTouchListener = null;
    private NewUserPinListener newUserPinListener = null;

    private LocationLockBrokenListener locationLockBrokenListener = null;
    private TouchNotifiable touchNotifiable = null;
    private MapInCenterListener mapInCenterListener = null;

    /**
     * Handed to nativeInitClient so the native client can report map changes back to this view.
     */
    private final ClientCallback clientCallback = new ClientCallback();

    private class ClientCallback {

        /**
         * Called by the native client, which may run on the render thread, so it posts the
         * listener call to the main looper. The listener field is read when the Runnable runs, so
         * a listener set or cleared in between takes effect.
         */
        void notifyMapChange(final int newMapID, final int oldMapID) {
            Handler mainHandler = new Handler(getContext().getMainLooper());
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mapInCenterListener != null) {
                        mapInCenterListener.onMapInCenterChanged(newMapID, oldMapID);
                    }
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
     * Source of vsync ticks for the native client. It holds the view weakly so the tick source
     * alone does not keep a detached view reachable, and a tick after the view is collected does
     * nothing.
     */
    private static abstract class VsyncCallback {

        private WeakReference<GLMapView> view = null;

        protected VsyncCallback(WeakReference<GLMapView> view) {
            this.view = view;
        }

        /**
         * Picks Choreographer-driven ticks on Jelly Bean and later and a timer-thread emulation on
         * older releases.
         */
        public static VsyncCallback getInstance(WeakReference<GLMapView> view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d("MapRendererGL", "VsyncCallback: Real VSync possible (Jelly Bean)");
                return new PostJBVsyncCallback(view);
            } else {
                Log.d("MapRendererGL", "VsyncCallback: Using VSync emulation (Pre Jelly Bean)");
                return new PreJBVsyncCallback(view);
            }
        }

        /**
         * Forwards one tick to the native client through the view, if the view still exists.
         */
        public void vsync() {
            GLMapView view = this.view.get();
            if (view != null) {
                view.wrapNativeVsyncCallback();
            }
        }

        public abstract void startCallbacks();
        public abstract void stopCallbacks();
    }

    /**
     * Ticks from Choreographer frame callbacks. Choreographer.getInstance returns the instance of
     * the calling thread's looper, so the callbacks run on the thread that built the RenderThread,
     * not on the render thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class PostJBVsyncCallback extends VsyncCallback implements Choreographer.FrameCallback {

        private Choreographer choreographer;
        /**
         * Set by stopCallbacks so that a frame callback already handed out returns without calling
         * vsync or posting itself again.
         */
        private boolean shouldStop;

        public PostJBVsyncCallback(WeakReference<GLMapView> view) {
            super(view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                choreographer = Choreographer.getInstance();
            }
            shouldStop = false;
        }

        /**
         * Posting once is enough because doFrame re-posts itself after every tick; clearing
         * shouldStop lets a restart after a stop keep ticking.
         */
        @Override
        public synchronized void startCallbacks() {
            if (choreographer != null) {
                choreographer.postFrameCallback(this);
                shouldStop = false;
            }
        }

        /**
         * Removes any pending callback and sets shouldStop to cover a doFrame that Choreographer
         * may already be dispatching.
         */
        @Override
        public synchronized void stopCallbacks() {
            if (choreographer != null) {
                choreographer.removeFrameCallback(this);
                shouldStop = true;
            }
        }

        /**
         * Consumes a pending stop by resetting the flag and returning, which ends the chain of
         * self-posted callbacks; otherwise it ticks and re-posts for the next frame.
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            if (shouldStop) {
                shouldStop = false;
                return;
            }

            vsync();

            if (choreographer != null) {
                choreographer.postFrameCallback(this);
            }
        }

    }

    /**
     * Emulates vsync with a dedicated timer thread that calls vsync roughly every sixtieth of a
     * second.
     */
    private static class PreJBVsyncCallback extends VsyncCallback implements Runnable {

        /**
         * Guarded by this object's monitor; the timer loop checks it after every sleep and exits
         * once it is false.
         */
        private boolean running;
        private Thread thread;

        public PreJBVsyncCallback(WeakReference<GLMapView> view) {
            super(view);
        }

        /**
         * Each pass measures the time left until the next tick. If time remains, it parks and
         * loops again without ticking; only a pass that finds the deadline reached calls vsync.
         */
        @Override
        public void run() {
            // Starting at 0 makes the first pass tick at once, since the deadline is already in
            // the past.
            long nextVsyncNanos = 0;
            for (;;) {
                long currentNanos = System.nanoTime();
                long sleepNanos = nextVsyncNanos - currentNanos;
                boolean doSync = true;
                // parkNanos may return early or be woken by interrupt, so after sleeping the loop
                // only re-checks running and measures again instead of ticking.
                if (sleepNanos > 0) {
                    LockSupport.parkNanos(sleepNanos);
                    doSync = false;
                }

                synchronized (PreJBVsyncCallback.this) {
                    // Did we get interrupted during sleeping, and should stop running now?
                    if (!running) {
                        return;
                    }
                }

                // Only run the vsync callback if we are not too early.
                // If we don't get it exactly on time, don't add a missed vsync,
                // continue trying to sleep until it's time
                if (doSync) {
                    vsync();
                    // The next deadline counts from the time this pass measured, 16666667 ns being
                    // one sixtieth of a second. Example: a tick measured at t=100 ms sets the
                    // deadline to about 116.67 ms; a pass waking late at 118 ms ticks once and
                    // sets 134.67 ms, so missed ticks are never replayed.
                    nextVsyncNanos = currentNanos + 16666667L;
                }
            }
        }

        /**
         * Starts a new timer thread only when none is running, so repeated starts do not stack
         * threads; maximum priority keeps the ticks close to their deadlines.
         */
        @Override
        public synchronized void startCallbacks() {
            if (!running) {
                running = true;
                thread = new Thread(this);
                thread.setName("GLMapView PreJB VSync Emulation Timer Thread");
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }

        /**
         * Clearing running and interrupting the thread unparks a sleeping timer, which then sees
         * running false and returns.
         */
        @Override
        public synchronized void stopCallbacks() {
            running = false;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Single thread that owns the native client. The view's other threads request state changes
     * through the should* flags and post work through eventQueue; guardedRun applies both under
     * this object's monitor and uses wait/notify to sleep and to wake threads that wait for a
     * state change.
     */
    private static class RenderThread extends Thread {

        /**
         * Surface handed over by surfaceCreated and consumed when the native client is
         * initialized, then cleared.
         */
        private SurfaceHolder surfaceHolder;

        private WeakReference<GLMapView> view = null;

        private VsyncCallback vsyncCallback = null;

        /**
         * FIFO of pending work, guarded by this object's monitor; events are removed one at a time
         * and run outside the lock.
         */
        private List<Runnable> eventQueue = new ArrayList<>();

        /**
         * Each pair is a request set by other threads and the state the render thread has applied;
         * guardedRun copies the request into the state at the top of each loop pass.
         */
        private boolean shouldPause = false;
        private boolean isPaused = false;

        private boolean shouldStop = false;
        private boolean isStopped = false;

        private boolean shouldInitialize = false;
        private boolean isInitialized = false;

        /**
         * The vsync source is built here, on the constructing thread, which matters for the
         * Choreographer variant.
         */
        public RenderThread(WeakReference<GLMapView> view) {
            super();
            this.view = view;
            vsyncCallback = VsyncCallback.getInstance(view);
            setName("GLMapView RenderThread");
        }

        /**
         * An interrupt while waiting ends the thread without cleanup, unlike the stop path in
         * guardedRun.
         */
        @Override
        public void run() {
            try {
                guardedRun();
            } catch (InterruptedException e) {
                // fall through and exit normally
            }
        }

        /*
         * Called from run(), which catches the InterruptedException.
         */
        public void guardedRun() throws InterruptedException {

            // Each pass applies pending state changes, then runs at most one event or draws one
            // frame, or sleeps when nothing can be done.
            Runnable event;
            while (true) {
                event = null;

                synchronized (this) {
                    // Pause and stop requests take effect here, at the start of a pass.
                    if (shouldPause != isPaused) {
                        isPaused = shouldPause;
                    }

                    if (shouldStop != isStopped) {
                        isStopped = shouldStop;
                    }

                    // A differing initialize request means either the surface went away, so vsync
                    // stops and the native client is released, or a surface arrived, so the client
                    // is created on it and vsync starts.
                    if (shouldInitialize != isInitialized) {
                        if (isInitialized) {
                            vsyncCallback.stopCallbacks();
                            GLMapView view = this.view.get();
                            if (view != null) {
                                view.wrapNativeReleaseClient();
                            }
                        } else {
                            GLMapView view = this.view.get();
                            if (view != null && surfaceHolder != null) {
                                // The returned handle goes into the view's id field, which all
                                // later wrapNative calls use; 0 is passed as the old handle.
                                view.id = nativeInitClient(0, surfaceHolder.getSurface(), view.clientCallback);
                            }
                            vsyncCallback.startCallbacks();
                            // The holder is only needed for this one initialization and is dropped
                            // afterwards.
                            surfaceHolder = null;
                        }
                        isInitialized = shouldInitialize;
                    }

                    // Events stay queued while the client is not initialized, so commands issued
                    // before the surface exists run once it does.
                    if (isInitialized && !eventQueue.isEmpty()) {
                        event = eventQueue.remove(0);
                    }

                    // Wakes threads waiting in surfaceCreated or surfaceDestroyed so they can
                    // re-check isInitialized, and enqueuers waiting on this monitor.
                    notify();
                }


                // Run all enqueued events before drawing or going to sleep.
                if (event != null) {
                    event.run();
                    // Looping back re-checks state and drains further events before any frame is
                    // drawn, so a burst of commands is applied in order ahead of the next draw.
                    continue;
                }

                synchronized (this) {

                    // Clean up and exit if requested
                    if (isStopped) {
                        // A stop first releases a still-initialized client and clears both init
                        // flags so nothing remains bound to the surface.
                        if (isInitialized) {
                            vsyncCallback.stopCallbacks();
                            GLMapView view = this.view.get();
                            if (view != null) {
                                view.wrapNativeReleaseClient();
                            }
                            isInitialized = false;
                            shouldInitialize = false;
                        }

                        // Interrupting queued RunnableWithResult events wakes callers blocked in
                        // getResult, which then see an InterruptedException instead of waiting
                        // forever.
                        for (Runnable item : eventQueue) {
                            if (item instanceof Interruptible) {
                                ((Interruptible) item).interrupt();
                            }
                        }

                        eventQueue.clear();

                        Log.d("MapRendererGL", "RenderThread: Stopping");
                        return;
                    }

                    // Only draw if we are not paused, or initialized, otherwise, sleep
                    if (isPaused || !isInitialized) {

                        // Waits only when nothing is queued; enqueueEvent, onResume,
                        // surfaceCreated and requestExit all notify to end the wait.
                        if (eventQueue.isEmpty()) {
                            // This can throw an InterruptedException,
                            // which will be caught by the caller of guardedRun
                            wait();
                        }

                        continue;
                    }
                }

                // Reached only when initialized, not paused and with an empty queue, so one frame
                // is drawn per pass.
                GLMapView view = this.view.get();
                if (view != null) {
                    view.wrapNativeDrawFrame();
                }
            }
        }

        /**
         * The event runs in queue order once the client is initialized, unless the thread is
         * stopping, in which case an interruptible event is interrupted instead. Null is ignored.
         */
        public synchronized void enqueueEvent(Runnable r) {
            // After a stop, interruptible events are interrupted right away so their waiters do
            // not block; other events are still queued.
            if (r != null) {
                if (isStopped && r instanceof Interruptible) {
                    ((Interruptible) r).interrupt();
                } else {
                    eventQueue.add(r);
                    notify();
                }
            }
        }

        /**
         * Reports the request, not whether the thread has actually stopped.
         */
        private synchronized boolean isExitRequested() {
            return shouldStop;
        }

        /**
         * Returns false without queuing when the client is not initialized, so callers can fail
         * fast instead of blocking; a null argument counts as success and queues nothing.
         */
        public synchronized boolean enqueueEventIfInitialized(Runnable r) {
            boolean result = true;
            if (r != null) {
                if (isInitialized) {
                    eventQueue.add(r);
                    notify();
                } else {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Only suppresses drawing; queued events are still run while paused.
         */
        public synchronized void onPause() {
            shouldPause = true;
            notify();
        }

        public synchronized void onResume() {
            shouldPause = false;
            notify();
        }

        /**
         * Blocks the calling thread until the render thread has released the native client. An
         * interrupt while waiting returns early with the client possibly still bound.
         */
        public synchronized void  surfaceDestroyed() {
            shouldInitialize = false;
            notify();
            try {
                while (isInitialized) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Blocks the calling thread until the render thread has created the native client on this
         * surface, so the view is ready to render when the call returns.
         */
        public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
            shouldInitialize = true;
            this.surfaceHolder = surfaceHolder;
            notify();
            try {
                while (!isInitialized) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Asks the loop to release the client, interrupt queued interruptible events, and return
         * on its next pass.
         */
        public synchronized void requestExit() {
            shouldStop = true;
            notify();
        }
    }

    /**
     * Event that carries a return value back to the thread that queued it. run and getResult
     * synchronize on this object, so the result written on the render thread is visible to the
     * waiter; interrupt lets the render thread release waiters of an event it will never run.
     */
    private static abstract class RunnableWithResult<ResultType> implements Runnable, Interruptible {

        private ResultType result = null;
        private boolean hasRun = false;
        private boolean interrupted = false;

        /**
         * Runs the task on the render thread and wakes any caller blocked in getResult.
         */
        @Override
        public synchronized void run() {
            this.result = task();
            this.hasRun = true;
            notify();
        }

        @Override
        public synchronized void interrupt() {
            interrupted = true;
            notify();
        }

        /**
         * Waits until either run or interrupt has happened. Interruption wins even if a result
         * exists, and callers turn the exception into NotInitializedException.
         */
        public synchronized ResultType getResult() throws InterruptedException{
            while (!hasRun && !interrupted) {
                wait();
            }
            if (interrupted) {
                throw new InterruptedException();
            }
            return result;
        }

        public abstract ResultType task();
    }

    /**
     * If init fails the error is logged and the view is still constructed, but without a render
     * thread, so most calls on it do nothing.
     */
    public GLMapView(Context context) {
        super(context);
        try {
            init(context);
        } catch (InitializationError error) {
            Log.e("MapRendererGL", "Could not init() GLMapView", error);
        }
    }

    public GLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            init(context);
        } catch (InitializationError error) {
            Log.e("MapRendererGL", "Could not init() GLMapView", error);
        }
    }

    /**
     * Takes a snapshot of the camera and accuracy, live when the client can answer and otherwise
     * cached, writes it to preferences, then pauses drawing.
     */
    public synchronized void onPause(Context context) {
        if (renderThread != null) {
            lastKnownCamProperties = getCam();
            lastKnownAccuracy = getAccuracy();

            SharedPreferences prefs = context.getSharedPreferences(Defaults.DEFAULT_FN_GLMAPVIEW_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Preferences store floats, so latitude and longitude are narrowed from double to
            // float precision.
            editor.putFloat(PREFKEY_LAT, (float)lastKnownCamProperties.getLat())
                    .putFloat(PREFKEY_LNG, (float)lastKnownCamProperties.getLon())
                    .putFloat(PREFKEY_ZOOM, lastKnownCamProperties.getZoom())
                    .putFloat(PREFKEY_AZI, lastKnownCamProperties.getAzimuth())
                    .putFloat(PREFKEY_ELE, lastKnownCamProperties.getElevation())
                    .putFloat(PREFKEY_ACCU, (float)lastKnownAccuracy)
                    .putInt(PREFKEY_LOCLOCK, locationLock);

            // The bounding box is only written once one has been fetched at least once.
            if (lastKnownVisibleMapAreaBBox != null) {
                editor.putFloat(PREFKEY_BBOX_P1_LAT, (float)lastKnownVisibleMapAreaBBox.getP1Lat())
                        .putFloat(PREFKEY_BBOX_P1_LNG, (float)lastKnownVisibleMapAreaBBox.getP1Lng())
                        .putFloat(PREFKEY_BBOX_P2_LAT, (float)lastKnownVisibleMapAreaBBox.getP2Lat())
                        .putFloat(PREFKEY_BBOX_P2_LNG, (float)lastKnownVisibleMapAreaBBox.getP2Lng())
                        .putFloat(PREFKEY_BBOX_CENTER_LAT, (float)lastKnownVisibleMapAreaBBox.getCenterLat())
                        .putFloat(PREFKEY_BBOX_CENTER_LNG, (float)lastKnownVisibleMapAreaBBox.getCenterLng());
            }

            // apply writes the preferences asynchronously, so this method does not wait for
            // storage.
            editor.apply();

            renderThread.onPause();
        }
    }

    public synchronized void onResume(Context context) {
        if (renderThread != null) {
            SharedPreferences prefs = context.getSharedPreferences(Defaults.DEFAULT_FN_GLMAPVIEW_PREFERENCES, Context.MODE_PRIVATE);

            // Only latitude, longitude and zoom come from preferences; azimuth and elevation
            // always restart at the defaults even though onPause stores them.
            lastKnownCamProperties = new CamProperties(
                    (double)prefs.getFloat(PREFKEY_LAT, (float)Defaults.DEFAULT_CAM_PROPERTIES.getLat()),
                    (double)prefs.getFloat(PREFKEY_LNG, (float)Defaults.DEFAULT_CAM_PROPERTIES.getLon()),
                    prefs.getFloat(PREFKEY_ZOOM, Defaults.DEFAULT_CAM_PROPERTIES.getZoom()),
                    Defaults.DEFAULT_CAM_PROPERTIES.getAzimuth(),
                    Defaults.DEFAULT_CAM_PROPERTIES.getElevation());
            // A missing accuracy entry yields -1.
            lastKnownAccuracy = prefs.getFloat(PREFKEY_ACCU, -1);
            locationLock = prefs.getInt(PREFKEY_LOCLOCK, LOCATION_LOCK_OFF);

            // The bounding box is restored only when all six keys exist, so a partial set leaves
            // the previous value in place.
            if (prefs.contains(PREFKEY_BBOX_P1_LAT) && prefs.contains(PREFKEY_BBOX_P1_LNG) &&
                    prefs.contains(PREFKEY_BBOX_P2_LAT) && prefs.contains(PREFKEY_BBOX_P2_LNG) &&
                    prefs.contains(PREFKEY_BBOX_CENTER_LAT)  && prefs.contains(PREFKEY_BBOX_CENTER_LNG)) {

                lastKnownVisibleMapAreaBBox = new VisibleMapAreaBBox(
                        prefs.getFloat(PREFKEY_BBOX_P1_LAT, 0),
                        prefs.getFloat(PREFKEY_BBOX_P1_LNG, 0),
                        prefs.getFloat(PREFKEY_BBOX_P2_LAT, 0),
                        prefs.getFloat(PREFKEY_BBOX_P2_LNG, 0),
                        prefs.getFloat(PREFKEY_BBOX_CENTER_LAT, 0),
                        prefs.getFloat(PREFKEY_BBOX_CENTER_LNG, 0));
            }

            // Queued as an event, so the camera is applied once the client is initialized,
            // including after the surface is recreated.
            setCam(lastKnownCamProperties);

            renderThread.onResume();
        }
    }

    /**
     * Asks the render thread to exit when the view is finalized.
     */
    @Override
    protected synchronized void finalize() throws Throwable {
        try {
            if (renderThread != null) {
                renderThread.requestExit();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * The camera setters queue their change and return at once; the move happens later on the
     * render thread, in call order with other queued commands.
     */
    public synchronized void setCam(final double lat, final double lng) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetCam(lat, lng);
                }
            });
        }
    }

    public synchronized void setCam(final double lat, final double lng, final float zoomlevel) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetCam(lat, lng, zoomlevel);
                    if (zoomListenerWrapper != null) {
                        // The listener gets the floored zoom level, e.g. 14.7 becomes 14, with the
                        // accuracy read right after the change.
                        zoomListenerWrapper.onChangedZoomlevel((int)Math.floor(zoomlevel), wrapNativeGetCurrentAccuracy());
                    }
                }
            });
        }
    }

    public synchronized void setCam(final CamProperties camProperties) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetCam(camProperties.getLat(), camProperties.getLon(), camProperties.getZoom(), camProperties.getAzimuth(), camProperties.getElevation());
                    if (zoomListenerWrapper != null) {
                        // Unlike the float overloads this reports the zoom the native client holds
                        // after the change, truncated to an int.
                        zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                    }
                }
            });
        }
    }

    /**
     * Changes only the zoom level and keeps the current position.
     */
    public synchronized void setCam(final float zoomlevel) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetCam(zoomlevel);
                    if (zoomListenerWrapper != null) {
                        zoomListenerWrapper.onChangedZoomlevel((int)Math.floor(zoomlevel), wrapNativeGetCurrentAccuracy());
                    }
                }
            });
        }
    }

    /**
     * The caller's onFinish is wrapped so the zoom listener is told the final zoom first; both run
     * from wherever the native animation reports completion.
     */
    public synchronized void animateCam(final double lat, final double lng, final float zoomlevel, final Runnable onFinish) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    Runnable myOnFinish = new Runnable() {
                        @Override
                        public void run() {
                            if (zoomListenerWrapper != null) {
                                zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                            }
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    };
                    wrapNativeAnimateCam(lat, lng, zoomlevel, myOnFinish);
                }
            });
        }
    }

    /**
     * Same as the zoom variant but also animates azimuth and elevation to the given pose.
     */
    public synchronized void animateCam(final CamProperties props, final Runnable onFinish) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    Runnable myOnFinish = new Runnable() {
                        @Override
                        public void run() {
                            if (zoomListenerWrapper != null) {
                                zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                            }
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    };
                    wrapNativeAnimateCam(props.getLat(), props.getLon(), props.getZoom(), props.getAzimuth(), props.getElevation(), myOnFinish);
                }
            });
        }
    }

    /**
     * Moves to a new position while keeping the current zoom; no zoom notification is sent, since
     * the zoom does not change.
     */
    public synchronized void animateCam(final double lat, final double lng, final Runnable onFinish) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    Runnable myOnFinish = new Runnable() {
                        @Override
                        public void run() {
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    };
                    // The current zoom is read when the event runs on the render thread, not when
                    // animateCam was called.
                    final CamProperties props = wrapNativeGetCam();
                    final float zoomlevel = props.getZoom();
                    wrapNativeAnimateCam(lat, lng, zoomlevel, myOnFinish);
                }
            });
        }
    }

    /**
     * Copies the collection into an array on the caller's thread, so later changes to the
     * collection do not affect this update; a null collection is ignored.
     */
    public synchronized void updateOverlays(final Collection<Overlay> overlays) {
        if (renderThread != null && overlays != null) {
            final Overlay[] overlaysArray = new Overlay[overlays.size()];
            overlays.toArray(overlaysArray);

            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    int itemsRemaining = overlaysArray.length;
                    int itemsSent = 0;
                    // Sends the overlays in consecutive batches, flagging only the last one.
                    // Example: 300 overlays go out as 128, 128 and 44 with isLastBatch true only
                    // on the third. An empty collection still makes one call with an empty batch
                    // flagged as last.
                    do {
                        int itemsInThisBatch = Math.min(itemsRemaining, MAX_ITEMS_IN_OVERLAY_UPDATE);
                        Overlay[] batch = Arrays.copyOfRange(overlaysArray, itemsSent, itemsSent + itemsInThisBatch);
                        itemsRemaining -= itemsInThisBatch;
                        itemsSent += itemsInThisBatch;

                        wrapNativeUpdateOverlays(batch, itemsRemaining == 0);
                    } while (itemsRemaining > 0);
                }
            });
        }
    }

    /**
     * Updates the user marker and, depending on the lock transition, moves the camera.
     */
    public synchronized void setUserLocation(final double lat, final double lng, final double radius, final int newLocationLock, final Runnable onFinish) {
        // The previous mode is captured and the new one stored on the caller's thread, so the
        // queued event compares the transition as of this call.
        final int oldLocationLock = locationLock;
        locationLock = newLocationLock;

        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetUserLocation(lat, lng, radius);
                    // With the lock off before and after, only the marker moves, and onFinish runs
                    // directly on the render thread without a camera animation.
                    if (newLocationLock == LOCATION_LOCK_OFF && oldLocationLock == LOCATION_LOCK_OFF) {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    } else {
                        Runnable myOnFinish = new Runnable() {
                            @Override
                            public void run() {
                                if (zoomListenerWrapper != null) {
                                    zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                                }
                                if (onFinish != null) {
                                    onFinish.run();
                                }
                            }
                        };
                        // The animation starts from the current camera and changes only what the
                        // transition needs; the three checks below can combine.
                        CamProperties camProperties = wrapNativeGetCam();
                        // Turning the lock on zooms to the location-found level, e.g. OFF to
                        // LOCATION zooms and recenters, while LOCATION to ROTATION only recenters.
                        if (oldLocationLock == LOCATION_LOCK_OFF && newLocationLock != LOCATION_LOCK_OFF) {
                            camProperties.setZoom(Defaults.DEFAULT_ZOOMLEVEL_LOCATIONFOUND);
                        }
                        // Turning the lock off resets azimuth to 0 and elevation to PI/2 without
                        // moving the position.
                        if (oldLocationLock != LOCATION_LOCK_OFF && newLocationLock == LOCATION_LOCK_OFF) {
                            camProperties.setAzimuth(0);
                            camProperties.setElevation((float)Math.PI/2);
                        }
                        if (newLocationLock != LOCATION_LOCK_OFF) {
                            camProperties.setLat(lat);
                            camProperties.setLon(lng);
                        }

                        wrapNativeAnimateCam(camProperties, myOnFinish);
                    }
                }
            });
        }
    }

    public synchronized void setUserHeading(final float heading) {
        // Copies the lock mode at call time, so the queued event follows the mode that held when
        // the heading arrived.
        final int locationLock = this.locationLock;
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeSetUserHeading(heading);
                    CamProperties props = wrapNativeGetCam();
                    // Only rotation lock turns the camera; it animates azimuth to the heading and
                    // keeps the current elevation.
                    if (locationLock == LOCATION_LOCK_ROTATION) {
                        wrapNativeAnimateCamPose(heading, props.getElevation(), null);
                    }
                }
            });
        }
    }

    public synchronized void clearUserLocation() {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeClearUserLocation();
                }
            });
        }
    }

    public synchronized void clearUserHeading() {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeClearUserHeading();
                }
            });
        }
    }

    /**
     * Returns the live accuracy when the client can answer and the cached value otherwise. Blocks
     * until the render thread runs the query.
     */
    public synchronized double getAccuracy() {
        double result;
        try {
            result = getCurrentAccuracy();
        } catch (NotInitializedException e) {
            result = lastKnownAccuracy;
        }
        return result;
    }

    /**
     * Returns the live visible area or the cached one, which may be null if none was ever fetched
     * or restored.
     */
    public synchronized VisibleMapAreaBBox getVisibleMapAreaBBox() {
        VisibleMapAreaBBox result;
        try {
            result = getCurrentVisibleMapAreaBBox();
        } catch (NotInitializedException e) {
            result = lastKnownVisibleMapAreaBBox;
        }
        return result;
    }

    /**
     * Looks up the map at the camera center through the shared renderer on the caller's thread;
     * returns 0 when no camera is known or no renderer exists.
     */
    public synchronized int getCenterMapID() {
        final CamProperties props = getCam();
        if (props != null) {
            MapRendererGL renderer = MapRendererGL.getInstance(getContext());
            if (renderer != null) {
                return renderer.getMapIDForLatLng(props.getLat(), props.getLon());
            }
        }
        return 0;
    }

    /**
     * Returns the live camera, blocking until the render thread answers, or the cached camera when
     * the client is not initialized; the cache may be null before any successful read or resume.
     */
    public synchronized CamProperties getCam() {
        CamProperties result;
        try {
            result = getCurrentCam();
        } catch (NotInitializedException e) {
            result = lastKnownCamProperties;
        }
        return result;
    }

    /**
     * Queues with enqueueEvent rather than enqueueEventIfInitialized, so when the client is not
     * yet initialized the caller waits until it is and the query has run, or until a render thread
     * stop interrupts the event.
     */
    public double getAccuracyBlocking(final int zoomlevel) throws NotInitializedException {
        RunnableWithResult<Double> runnable;
        // The view lock is held only while queuing; the wait happens outside it so other
        // synchronized methods of the view are not held up meanwhile.
        synchronized(this) {
            if (renderThread == null) {
                throw new NotInitializedException("No Render Thread");
            }

            runnable = new RunnableWithResult<Double>() {
                @Override
                public Double task() {
                    return wrapNativeGetCurrentAccuracy(zoomlevel);
                }
            };

            renderThread.enqueueEvent(runnable);
        }
        try {
            return runnable.getResult();
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Asks the native client for the camera that fits the given latitude and longitude range,
     * blocking like getAccuracyBlocking, including the wait for initialization.
     */
    public CamProperties getCamPropertiesForRectangleBlocking(final double minLat, final double maxLat,
                                                              final double minLng, final double maxLng) throws NotInitializedException {
        RunnableWithResult<CamProperties> runnable;
        synchronized (this) {
            if (renderThread == null) {
                throw new NotInitializedException("No Render Thread");
            }

            runnable = new RunnableWithResult<CamProperties>() {
                @Override
                public CamProperties task() {
                    return wrapNativeGetCamPropertiesForRectangle(minLat, maxLat, minLng, maxLng);
                }
            };

            renderThread.enqueueEvent(runnable);
        }

        try {
            return runnable.getResult();
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Turning off an active lock also animates the camera back to azimuth 0 and elevation PI/2,
     * the same pose used when setUserLocation switches the lock off.
     */
    public synchronized void disableLocationLock() {
        if (locationLock != LOCATION_LOCK_OFF) {
            locationLock = LOCATION_LOCK_OFF;
            if (renderThread != null) {
                renderThread.enqueueEvent(new Runnable() {
                    @Override
                    public void run() {
                        wrapNativeAnimateCamPose(0, (float)(Math.PI/2), null);
                    }
                });
            }
        }
    }

    /**
     * Delegates to the wrapper, which exists only after a successful init; otherwise the listener
     * is dropped.
     */
    public synchronized void setZoomListener(ZoomListener zoomListener) {
        if (zoomListenerWrapper != null) {
            zoomListenerWrapper.setListener(zoomListener);
        }
    }

    /**
     * The listener setters below only store the reference; each is read later when its event
     * fires.
     */
    public synchronized void setNewUserPinListener(NewUserPinListener newUserPinListener) {
        this.newUserPinListener = newUserPinListener;
    }

    public synchronized void setTouchableItemTouchListener(TouchableItemTouchListener touchableItemTouchListener) {
        this.touchableItemTouchListener = touchableItemTouchListener;
    }

    public synchronized void setLocationLockBrokenListener(LocationLockBrokenListener locationLockBrokenListener) {
        this.locationLockBrokenListener = locationLockBrokenListener;
    }

    public synchronized void setTouchNotifiable(TouchNotifiable touchNotifiable) {
        this.touchNotifiable = touchNotifiable;
    }

    public synchronized void setMapInCenterListener(MapInCenterListener mapInCenterListener) {
        this.mapInCenterListener = mapInCenterListener;
    }

    /**
     * Order matters: the renderer check must pass before the surface callback and render thread
     * are set up, and a failure leaves every later field null.
     */
    private void init(Context context) throws InitializationError {
        final MapRendererGL rendererGL = MapRendererGL.getInstance(context);

        if (rendererGL == null || !rendererGL.isSane()) {
            throw new InitializationError("Renderer not sane");
        }

        // Applied once per view, so the threshold tracks the display density.
        locationLockBreakPixelThreshold *= rendererGL.getScaleFactor();

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // The thread gets only a weak reference, so a running thread does not by itself keep the
        // view reachable.
        renderThread = new RenderThread(new WeakReference<>(this));
        renderThread.start();

        twoFingerGestureDetector = new TwoFingerGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);

        zoomListenerWrapper = new ZoomListenerWrapper();
    }

    /**
     * Converts a screen pixel to a geographic point on the render thread. Fails fast with
     * NotInitializedException when the client is not ready instead of queuing and waiting.
     */
    private GeoPoint getLatLng(final int x, final int y) throws NotInitializedException {
        if (renderThread == null) {
            throw new NotInitializedException("No Render Thread");
        }

        RunnableWithResult<GeoPoint> runnable = new RunnableWithResult<GeoPoint>() {
            @Override
            public GeoPoint task() {
                return wrapNativeGetLatLng(x, y);
            }
        };
        if (!renderThread.enqueueEventIfInitialized(runnable)) {
            throw new NotInitializedException("Client is not initialized");
        }

        try {
            return runnable.getResult();
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    private VisibleMapAreaBBox getCurrentVisibleMapAreaBBox() throws NotInitializedException {
        if (renderThread == null) {
            throw new NotInitializedException("No Render Thread");
        }

        RunnableWithResult<VisibleMapAreaBBox> runnable = new RunnableWithResult<VisibleMapAreaBBox>() {
            @Override
            public VisibleMapAreaBBox task() {
                return wrapNativeGetVisibleMapAreaBBox();
            }
        };

        if (!renderThread.enqueueEventIfInitialized(runnable)) {
            throw new NotInitializedException("Client is not initialized");
        }

        try {
            // Each successful read refreshes the cache used by getVisibleMapAreaBBox and onPause.
            lastKnownVisibleMapAreaBBox = runnable.getResult();
            return lastKnownVisibleMapAreaBBox;
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Asks the native client what lies at a screen pixel; blocks the caller until the render
     * thread answers and fails fast when the client is not ready.
     */
    private TouchableItem touch(final int x, final int y) throws NotInitializedException {
        if (renderThread == null) {
            throw new NotInitializedException("No Render Thread");
        }

        RunnableWithResult<TouchableItem> runnable = new RunnableWithResult<TouchableItem>() {
            @Override
            public TouchableItem task() {
                return wrapNativeTouch(x, y);
            }
        };

        if (!renderThread.enqueueEventIfInitialized(runnable)) {
            throw new NotInitializedException("Client is not initialized");
        }

        try {
            return runnable.getResult();
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Each successful read refreshes lastKnownAccuracy, which getAccuracy and onPause fall back
     * on.
     */
    private double getCurrentAccuracy() throws NotInitializedException {
        if (renderThread == null) {
            throw new NotInitializedException("No Render Thread");
        }

        RunnableWithResult<Double> runnable = new RunnableWithResult<Double>() {
            @Override
            public Double task() {
                return wrapNativeGetCurrentAccuracy();
            }
        };

        if (!renderThread.enqueueEventIfInitialized(runnable)) {
            throw new NotInitializedException("Client is not initialized");
        }

        try {
            lastKnownAccuracy = runnable.getResult();
            return lastKnownAccuracy;
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Same blocking pattern as the other queries; the view lock covers only the check and the
     * queuing, not the wait.
     */
    private CamProperties getCurrentCam() throws NotInitializedException {
        RunnableWithResult<CamProperties> runnable;
        synchronized(this) {
            if (renderThread == null) {
                throw new NotInitializedException("No Render Thread");
            }

            runnable = new RunnableWithResult<CamProperties>() {
                @Override
                public CamProperties task() {
                    return wrapNativeGetCam();
                }
            };

            if (!renderThread.enqueueEventIfInitialized(runnable)) {
                throw new NotInitializedException("Client is not initialized");
            }
        }

        try {
            // Each successful read refreshes the cache used by getCam, onPause and the resume
            // path.
            lastKnownCamProperties = runnable.getResult();
            return lastKnownCamProperties;
        } catch (InterruptedException e) {
            throw new NotInitializedException(e);
        }
    }

    /**
     * Blocks the UI thread until the native client is initialized on this surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.surfaceCreated(holder);
        }
    }

    /**
     * The resize is queued, so it runs after any commands already waiting and before the next
     * frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderThread != null) {
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeResize();
                }
            });
        }
    }

    /**
     * Blocks until the native client has released the surface, so the surface is no longer in use
     * once the holder callback returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.surfaceDestroyed();
        }
    }

    /**
     * Starts a fresh render thread after a detach had requested exit, since a thread that was
     * asked to exit is never restarted.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (this) {
            // A previous detach asked the render thread to exit, so a new one serves this window.
            if (renderThread != null && renderThread.isExitRequested()) {
                renderThread = new RenderThread(new WeakReference<>(this));
                renderThread.start();
            }
        }
    }

    /**
     * The exit request releases the native client and ends the thread asynchronously; this method
     * does not wait for it.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Make sure the render thread is stopped
        if (renderThread != null) {
            renderThread.requestExit();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Every touch first notifies touchNotifiable, then goes to both gesture detectors as separate
     * copies; the event counts as handled if the superclass or either detector handled it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (touchNotifiable != null) {
            touchNotifiable.notifyOnTouch();
        }
        boolean detectorResult = false;
        if (twoFingerGestureDetector != null && event != null) {
            detectorResult = twoFingerGestureDetector.onTouchEvent(MotionEvent.obtain(event));
        }

        boolean gestureDetectorResult = false;
        if (gestureDetector != null && event != null) {
            gestureDetectorResult = gestureDetector.onTouchEvent(MotionEvent.obtain(event));
        }
        result = super.onTouchEvent(event) || result || detectorResult || gestureDetectorResult;
        return result;
    }

    @Override
    public boolean onTwoFingerGesture(TwoFingerGestureDetector detector) {
        boolean result = false;

        if (renderThread != null) {
            final int touchedPix_x = Math.round(detector.getFocusX());
            final int touchedPix_y = Math.round(detector.getFocusY());

            // While the location is locked, pinches zoom around the view center, so the user
            // position stays in place, instead of around the fingers.
            final boolean locationLocked = locationLock != LOCATION_LOCK_OFF;
            final int focusX = locationLocked ? getWidth()/2 : touchedPix_x;
            final int focusY = locationLocked ? getHeight()/2 : touchedPix_y;
            final float rotationDegrees = -detector.getRotationDegrees();
            final float scale = detector.getScaleFactor();
            final float focusDistance = detector.getDistanceFromInitialFocus();

            // Dragging farther than the threshold, other than in an elevation gesture, breaks the
            // lock. Example: with a threshold of 20 px, a focus moved 25 px from where the gesture
            // began breaks it.
            if (locationLocked &&
                    !detector.isCamElevationGesture() &&
                    focusDistance > locationLockBreakPixelThreshold) {
                locationLock = LOCATION_LOCK_OFF;
                // Starting a pan at the current fingers gives the pan a fresh anchor, so the map
                // does not jump by the distance already dragged while locked.
                renderThread.enqueueEvent(new Runnable() {
                    @Override
                    public void run() {
                        wrapNativeStartPan(touchedPix_x, touchedPix_y);
                    }
                });

                // The listener is called synchronously on the thread that delivered the touch.
                if (locationLockBrokenListener != null) {
                    locationLockBrokenListener.onLocationLockBroken();
                }
            }

            // This pinch still uses the focus computed before the lock broke, i.e. the view
            // center; later gesture events use the fingers.
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativePinch(focusX, focusY, scale);
                    if (zoomListenerWrapper != null) {
                        zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                    }
                }
            });

            // Panning is skipped while locked, keeping the camera on the user, except for
            // elevation gestures; the check uses the lock state from the start of this call, so no
            // pan runs in the same event that breaks the lock.
            if (!locationLocked || detector.isCamElevationGesture()) {
                renderThread.enqueueEvent(new Runnable() {
                    @Override
                    public void run() {
                        wrapNativePan(touchedPix_x, touchedPix_y);
                    }
                });
            }

            result = true;
        }

        return result;
    }

    /**
     * Marks the start of an elevation gesture at the fingers' focus.
     */
    @Override
    public boolean onCamElevationGestureBegin(TwoFingerGestureDetector detector) {
        boolean result = false;

        if (renderThread != null) {
            final int touchedPix_x = Math.round(detector.getFocusX());
            final int touchedPix_y = Math.round(detector.getFocusY());

            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeStartCamElevationPan(touchedPix_x, touchedPix_y);
                }
            });

            result = true;
        }

        return result;
    }

    /**
     * Starts a pinch at scale 1 and a pan together, since later gesture events update both; the
     * pinch focus is the view center while locked.
     */
    @Override
    public boolean onTwoFingerGestureBegin(TwoFingerGestureDetector detector) {
        boolean result = false;

        if (renderThread != null) {
            final int touchedPix_x = Math.round(detector.getFocusX());
            final int touchedPix_y = Math.round(detector.getFocusY());

            final boolean locationLocked = locationLock != LOCATION_LOCK_OFF;
            final int focusX = locationLocked ? getWidth()/2 : touchedPix_x;
            final int focusY = locationLocked ? getHeight()/2 : touchedPix_y;

            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeStartPinch(focusX, focusY, 1);
                }
            });

            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeStartPan(touchedPix_x, touchedPix_y);
                }
            });

            result = true;
        }

        return result;
    }

    /**
     * Mirrors onTwoFingerGesture, ending the pinch and pan instead of updating them, with the same
     * lock-breaking check.
     */
    @Override
    public void onTwoFingerGestureEnd(TwoFingerGestureDetector detector) {
        if (renderThread != null) {
            final int touchedPix_x = Math.round(detector.getFocusX());
            final int touchedPix_y = Math.round(detector.getFocusY());

            final boolean locationLocked = locationLock != LOCATION_LOCK_OFF;
            final int focusX = locationLocked ? getWidth()/2 : touchedPix_x;
            final int focusY = locationLocked ? getHeight()/2 : touchedPix_y;
            final float rotationDegrees = -detector.getRotationDegrees();
            final float scale = detector.getScaleFactor();
            final float focusDistance = detector.getDistanceFromInitialFocus();

            if (locationLocked &&
                    !detector.isCamElevationGesture() &&
                    focusDistance > locationLockBreakPixelThreshold) {
                locationLock = LOCATION_LOCK_OFF;
                renderThread.enqueueEvent(new Runnable() {
                    @Override
                    public void run() {
                        wrapNativeStartPan(touchedPix_x, touchedPix_y);
                    }
                });

                if (locationLockBrokenListener != null) {
                    locationLockBrokenListener.onLocationLockBroken();
                }
            }

            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeEndPinch(focusX, focusY, scale);
                    if (zoomListenerWrapper != null) {
                        zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                    }
                }
            });

            if (!locationLocked || detector.isCamElevationGesture()) {
                renderThread.enqueueEvent(new Runnable() {
                    @Override
                    public void run() {
                        wrapNativeEndPan(touchedPix_x, touchedPix_y);
                    }
                });
            }
        }
    }

    /**
     * A two-finger single tap is passed as one tap with two fingers, at the view center while
     * locked; the zoom listener is updated when the native tap finishes.
     */
    @Override
    public boolean onTwoFingerTap(MotionEvent event) {
        boolean result = false;
        if (renderThread != null) {
            PointF focal = TwoFingerGestureDetector.determineFocalPoint(event);
            final boolean locationLocked = locationLock != LOCATION_LOCK_OFF;
            final int x = locationLocked ? getWidth()/2 : Math.round(focal.x);
            final int y = locationLocked ? getHeight()/2 : Math.round(focal.y);
            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeTap(x, y, 1, 2, new Runnable() {
                        @Override
                        public void run() {
                            if (zoomListenerWrapper != null) {
                                zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                            }
                        }
                    });
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Blocks the UI thread for the hit test. When the client cannot answer, the listener still
     * receives a freshly constructed TouchableItem.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean result = false;
        if (renderThread != null) {
            final int x = Math.round(event.getX());
            final int y = Math.round(event.getY());

            TouchableItem item = new TouchableItem();
            try {
                item = touch(x, y);
            } catch (NotInitializedException e) {
                // Nothing to do
            }

            if (touchableItemTouchListener != null) {
                touchableItemTouchListener.onTouchableItemTouched(item);
            }

            result = true;
        }

        return result;
    }

    /**
     * Reports two taps with the event's pointer count as the finger count, focused on the view
     * center while locked.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean result = false;
        if (renderThread != null) {
            PointF focal = TwoFingerGestureDetector.determineFocalPoint(event);

            final boolean locationLocked = locationLock != LOCATION_LOCK_OFF;
            final int x = locationLocked ? getWidth()/2 : Math.round(focal.x);
            final int y = locationLocked ? getHeight()/2 : Math.round(focal.y);
            final int numTouches = event.getPointerCount();


            renderThread.enqueueEvent(new Runnable() {
                @Override
                public void run() {
                    wrapNativeTap(x, y, 2, numTouches, new Runnable() {
                        @Override
                        public void run() {
                            if (zoomListenerWrapper != null) {
                                zoomListenerWrapper.onChangedZoomlevel((int)wrapNativeGetCam().getZoom(), wrapNativeGetCurrentAccuracy());
                            }
                        }
                    });
                }
            });

            result = true;
        }
        return result;
    }

    /**
     * The remaining gesture callbacks return false or do nothing, leaving those events unconsumed.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Converts the pressed pixel to a geographic point and reports it as a new user pin; when the
     * client is not ready the stack trace is printed and no pin is reported.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        if (renderThread != null) {
            try {
                final int x = Math.round(event.getX());
                final int y = Math.round(event.getY());

                GeoPoint location = getLatLng(x, y);

                if (newUserPinListener != null) {
                    newUserPinListener.onNewUserPinCreated(location);
                }
            } catch (NotInitializedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * After release the handle is reset to 0 until the next initialization assigns a new one.
     */
    private void wrapNativeReleaseClient() {
        nativeReleaseClient(id);
        id = 0;
    }

    /**
     * The wrapNative methods pass the current client handle to the matching native call; they run
     * on the render thread, either from guardedRun or from queued events.
     */
    private void wrapNativeDrawFrame() {
        nativeDrawFrame(id);
    }

    private void wrapNativeVsyncCallback() {
        nativeVsyncCallback(id);
    }

    private void wrapNativeResize() {
        nativeResize(id);
    }

    private void wrapNativeSetCam(double lat, double lng) {
        nativeSetCam(id, lat, lng);
    }

    private void wrapNativeSetCam(double lat, double lng, float zoomlevel) {
        nativeSetCam(id, lat, lng, zoomlevel);
    }

    private void wrapNativeSetCam(double lat, double lng, float zoomlevel, float azi, float ele) {
        nativeSetCam(id, lat, lng, zoomlevel, azi, ele);
    }

    private void wrapNativeSetCam(float zoomlevel) {
        nativeSetCam(id, zoomlevel);
    }

    /**
     * Expands a CamProperties into the full position, zoom and pose overload.
     */
    private void wrapNativeAnimateCam(CamProperties camProperties, Runnable onFinish) {
        nativeAnimateCam(id, camProperties.getLat(), camProperties.getLon(), camProperties.getZoom(), camProperties.getAzimuth(), camProperties.getElevation(), onFinish);
    }

    private void wrapNativeAnimateCam(double lat, double lng, float zoomlevel, Runnable onFinish) {
        nativeAnimateCam(id, lat, lng, zoomlevel, onFinish);
    }

    private void wrapNativeAnimateCam(double lat, double lng, float zoomlevel, float azi, float ele, Runnable onFinish) {
        nativeAnimateCam(id, lat, lng, zoomlevel, azi, ele, onFinish);
    }

    private void wrapNativeAnimateCamPose(float azimuth, float elevation, Runnable onFinish) {
        nativeAnimateCamPose(id, azimuth, elevation, onFinish);
    }

    private CamProperties wrapNativeGetCam() {
        return nativeGetCam(id);
    }

    private TouchableItem wrapNativeTouch(int screenX, int screenY) {
        return nativeTouch(id, screenX, screenY);
    }

    private void wrapNativeStartRotate(int x, int y, float angle) {
        nativeStartRotate(id, x, y, angle);
    }

    private void wrapNativeRotate(int x, int y, float angle) {
        nativeRotate(id, x, y, angle);
    }

    private void wrapNativeEndRotate(int x, int y, float angle) {
        nativeEndRotate(id, x, y, angle);
    }

    private void wrapNativeStartPinch(int x, int y, float scale) {
        nativeStartPinch(id, x, y, scale);
    }

    private void wrapNativePinch(int x, int y, float scale) {
        nativePinch(id, x, y, scale);
    }

    private void wrapNativeEndPinch(int x, int y, float scale) {
        nativeEndPinch(id, x, y, scale);
    }

    private void wrapNativeStartCamElevationPan(int x, int y) {
        nativeStartCamElevationPan(id, x, y);
    }

    private void wrapNativeStartPan(int x, int y) {
        nativeStartPan(id, x, y);
    }

    private void wrapNativePan(int x, int y) {
        nativePan(id, x, y);
    }

    private void wrapNativeEndPan(int x, int y) {
        nativeEndPan(id, x, y);
    }

    private void wrapNativeTap(int x, int y, int numTaps, int numFingers, Runnable onFinish) {
        nativeTap(id, x, y, numTaps, numFingers, onFinish);
    }

    private GeoPoint wrapNativeGetLatLng(final int x, final int y) {
        return nativeGetLatLng(id, x, y);
    }

    private VisibleMapAreaBBox wrapNativeGetVisibleMapAreaBBox() {
        return nativeGetVisibleMapAreaBBox(id);
    }

    private void wrapNativeUpdateOverlays(Overlay[] overlays, boolean isLastBatch) {
        nativeUpdateOverlays(id, overlays, isLastBatch);
    }

    private void wrapNativeSetUserLocation(double lat, double lng, double radius) {
        nativeSetUserLocation(id, lat, lng, radius);
    }

    private void wrapNativeSetUserHeading(float heading) {
        nativeSetUserHeading(id, heading);
    }

    private void wrapNativeClearUserLocation() {
        nativeClearUserLocation(id);
    }

    private void wrapNativeClearUserHeading() {
        nativeClearUserHeading(id);
    }

    private int wrapNativeGetCenterMapID() {
        return nativeGetCenterMapID(id);
    }

    private double wrapNativeGetCurrentAccuracy() {
        return nativeGetCurrentAccuracy(id);
    }

    private double wrapNativeGetCurrentAccuracy(float zoom) {
        return nativeGetCurrentAccuracy(id, zoom);
    }

    private CamProperties wrapNativeGetCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng) {
        return nativeGetCamPropertiesForRectangle(id, minLat, maxLat, minLng, maxLng);
    }

    /**
     * Native entry points, all static, which address a client by the handle that nativeInitClient
     * returns.
     */
    private static native int  nativeInitClient(int oldId, Surface surface, ClientCallback clientCallback);
    private static native void nativeReleaseClient(int id);

    private static native void nativeVsyncCallback(int id);
    private static native void nativeDrawFrame(int id);
    private static native void nativeResize(int id);

    private static native void        nativeSetCam(int id, double lat, double lng);
    private static native void        nativeSetCam(int id, double lat, double lng, float zoom);
    private static native void        nativeSetCam(int id, double lat, double lng, float zoom, float azimuth, float elevation);
    private static native void        nativeSetCam(int id, float zoom);
    /**
     * The animation and tap calls take a Runnable that the wrappers use to report completion.
     */
    private static native void        nativeAnimateCam(int id, double lat, double lng, float zoom, float azimuth, float elevation, Runnable onFinish);
    private static native void        nativeAnimateCam(int id, double lat, double lng, float zoom, Runnable onFinish);
    private static native void        nativeAnimateCamPose(int id, float azimuth, float elevation, Runnable onFinish);
    private static native CamProperties nativeGetCam(int id);

    private static native TouchableItem nativeTouch(int id, int x, int y);

    private static native void   nativeStartRotate(int id, int x, int y, float angle);
    private static native void   nativeRotate(int id, int x, int y, float angle);
    private static native void      nativeEndRotate(int id, int x, int y, float angle);

    private static native void    nativeStartPinch(int id, int x, int y, float scale);
    private static native void    nativePinch(int id, int x, int y, float scale);
    private static native void    nativeEndPinch(int id, int x, int y, float scale);

    private static native void    nativeStartCamElevationPan(int id, int x, int y);
    
    private static native void    nativeStartPan(int id, int x, int y);
    private static native void    nativePan(int id, int x, int y);
    private static native void    nativeEndPan(int id, int x, int y);

    private static native void      nativeTap(int id, int x, int y, int numTaps, int numFingers, Runnable onFinish);

    private static native GeoPoint nativeGetLatLng(int id, int x, int y);
    private static native VisibleMapAreaBBox nativeGetVisibleMapAreaBBox(int id);

    /**
     * Receives one batch at a time; isLastBatch marks the final batch of one updateOverlays call.
     */
    private static native void nativeUpdateOverlays(int id, Overlay[] overlays, boolean isLastBatch);

    private static native void nativeSetUserLocation(int id, double lat, double lng, double radius);
    private static native void nativeSetUserHeading(int id, float heading);

    private static native void nativeClearUserLocation(int id);
    private static native void nativeClearUserHeading(int id);

    private static native int nativeGetCenterMapID(int id);
    private static native double nativeGetCurrentAccuracy(int id);
    private static native double nativeGetCurrentAccuracy(int id, float zoom);

    private static native CamProperties nativeGetCamPropertiesForRectangle(int id, double minLat, double maxLat, double minLng, double maxLng);
}
