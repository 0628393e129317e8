/*
 * The view passes every MotionEvent to onTouchEvent, which keeps the gesture state in fields and
 * calls the listener. The listener reads focus, scale, rotation and movement through the getters
 * during those calls. Each begin takes the current focus, span and angle as the baseline. end
 * always runs before begin, so End follows only a Begin that returned true.
 */
package com.elbedor.android.maprenderergl.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows the pointers on the map: a gesture runs from the first finger down to the last finger
 * up and reports its focus (the pointers' midpoint), the scale and rotation between two fingers
 * and how far the focus moved. Two fingers moving up or down together make a camera elevation
 * gesture; two fingers put down and lifted quickly without moving make a two-finger tap.
 * Whenever the number of fingers changes, the running gesture ends and a new one begins from the
 * current focus, so the map does not jump.
 */
public class TwoFingerGestureDetector {

    /**
     * onTwoFingerGestureBegin decides whether moves are followed. The return value of
     * onCamElevationGestureBegin is ignored, while those of onTwoFingerGesture and onTwoFingerTap
     * become onTouchEvent's result.
     */
    public interface OnTwoFingerGestureListener {
        boolean onTwoFingerGestureBegin(TwoFingerGestureDetector detector);

        boolean onTwoFingerGesture(TwoFingerGestureDetector detector);

        void onTwoFingerGestureEnd(TwoFingerGestureDetector detector);

        boolean onCamElevationGestureBegin(TwoFingerGestureDetector detector);

        boolean onTwoFingerTap(MotionEvent event);
    }

    private final OnTwoFingerGestureListener listener;
    private final int touchSlop;
    private final int tapTimeout;

    private boolean inGesture = false;
    private float focusX, focusY;
    private float initialFocusX, initialFocusY;
    private float initialSpan, currentSpan;
    private float initialAngle, currentAngle;
    private float initialY0, initialY1, initialX0, initialX1;
    private boolean twoFingers = false;
    private boolean camElevationGesture = false;
    private boolean elevationDecided = false;

    /**
     * Time the second finger went down; -1 means no two-finger tap is possible in the current
     * gesture.
     */
    private long twoFingerDownTime = -1;
    private boolean twoFingerMoved = false;

    public TwoFingerGestureDetector(Context context, OnTwoFingerGestureListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        // A two-finger tap may last twice the system tap timeout.
        this.tapTimeout = ViewConfiguration.getTapTimeout() * 2;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                twoFingerDownTime = -1;
                handled = begin(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer count already includes the new finger, so 2 means a second finger
                // just went down. A third finger rules out a tap.
                end();
                if (event.getPointerCount() == 2) {
                    twoFingerDownTime = event.getEventTime();
                    twoFingerMoved = false;
                } else {
                    twoFingerDownTime = -1;
                }
                handled = begin(event, -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inGesture) {
                    update(event, -1);
                    // Decided once per gesture, on the first move whose focus passes the touch
                    // slop. Moving that far also rules out a tap.
                    if (twoFingers && !elevationDecided && getDistanceFromInitialFocus() > touchSlop) {
                        elevationDecided = true;
                        twoFingerMoved = true;
                        camElevationGesture = isVerticalTogether(event);
                        if (camElevationGesture) {
                            listener.onCamElevationGestureBegin(this);
                        }
                    }
                    // A pinch can keep the focus still, so a span change beyond the slop also
                    // rules out a tap.
                    if (twoFingers && Math.abs(currentSpan - initialSpan) > touchSlop) {
                        twoFingerMoved = true;
                    }
                    handled = listener.onTwoFingerGesture(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // On POINTER_UP the count still includes the lifting finger, so 2 means two
                // fingers became one.
                if (event.getPointerCount() == 2 && twoFingerDownTime >= 0 && !twoFingerMoved
                        && event.getEventTime() - twoFingerDownTime <= tapTimeout) {
                    handled = listener.onTwoFingerTap(event);
                }
                twoFingerDownTime = -1;
                end();
                // begin comes first in the OR so it always runs, even when the tap was handled.
                // The lifting finger is skipped, so only the remaining fingers set the new focus.
                handled = begin(event, event.getActionIndex()) || handled;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                twoFingerDownTime = -1;
                end();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private boolean begin(MotionEvent event, int skipIndex) {
        update(event, skipIndex);
        initialFocusX = focusX;
        initialFocusY = focusY;
        initialSpan = currentSpan;
        initialAngle = currentAngle;
        camElevationGesture = false;
        elevationDecided = false;
        // Start positions of the first two pointers, for isVerticalTogether. With one finger the
        // old values stay but are never read.
        int[] idx = pointerIndices(event, skipIndex);
        if (idx.length >= 2) {
            initialX0 = event.getX(idx[0]);
            initialY0 = event.getY(idx[0]);
            initialX1 = event.getX(idx[1]);
            initialY1 = event.getY(idx[1]);
        }
        // The listener is asked only when a pointer remains. If it refuses, moves are ignored
        // until the next finger change.
        inGesture = idx.length > 0 && listener.onTwoFingerGestureBegin(this);
        return inGesture;
    }

    private void end() {
        if (inGesture) {
            inGesture = false;
            listener.onTwoFingerGestureEnd(this);
        }
    }

    /**
     * Focus is the mean of all included pointers, but span and angle use only the first two.
     * Example: fingers at (100,200) and (300,200) give focus (200,200), span 200 and angle 0.
     * Moving the second finger to (300,400) gives span ≈283 and angle 45, so scale ≈1.41 and
     * rotation 45.
     */
    private void update(MotionEvent event, int skipIndex) {
        int[] idx = pointerIndices(event, skipIndex);
        float sumX = 0, sumY = 0;
        for (int i : idx) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        if (idx.length > 0) {
            focusX = sumX / idx.length;
            focusY = sumY / idx.length;
        }
        twoFingers = idx.length >= 2;
        if (twoFingers) {
            float dx = event.getX(idx[1]) - event.getX(idx[0]);
            float dy = event.getY(idx[1]) - event.getY(idx[0]);
            currentSpan = (float) Math.hypot(dx, dy);
            currentAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        } else {
            currentSpan = 0;
            currentAngle = 0;
        }
    }

    /**
     * True when both fingers moved the same way vertically since begin, each more than twice as
     * far vertically as sideways. Example: dy0=30, dx0=10 passes, but dy1=25, dx1=-15 fails
     * because 25 < 30.
     */
    private boolean isVerticalTogether(MotionEvent event) {
        int[] idx = pointerIndices(event, -1);
        if (idx.length < 2) {
            return false;
        }
        float dy0 = event.getY(idx[0]) - initialY0;
        float dy1 = event.getY(idx[1]) - initialY1;
        float dx0 = event.getX(idx[0]) - initialX0;
        float dx1 = event.getX(idx[1]) - initialX1;
        return Math.signum(dy0) == Math.signum(dy1)
                && Math.abs(dy0) > 2 * Math.abs(dx0)
                && Math.abs(dy1) > 2 * Math.abs(dx1);
    }

    /**
     * Leaves out skipIndex only when it is in range. With count 3, skip 1 gives {0, 2}, while skip
     * -1 or 5 keeps a full-length array, giving {0, 1, 2}.
     */
    private static int[] pointerIndices(MotionEvent event, int skipIndex) {
        int count = event.getPointerCount();
        int[] result = new int[skipIndex >= 0 && skipIndex < count ? count - 1 : count];
        int j = 0;
        for (int i = 0; i < count; i++) {
            if (i != skipIndex || result.length == count) {
                result[j++] = i;
            }
        }
        return result;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * Rotation of the line between the two fingers since the gesture began, in degrees.
     */
    public float getRotationDegrees() {
        return twoFingers ? currentAngle - initialAngle : 0;
    }

    /**
     * Distance between the two fingers relative to its value when the gesture began (1 = same).
     */
    public float getScaleFactor() {
        // Returns 1 rather than dividing by zero when the start span was 0.
        return twoFingers && initialSpan > 0 ? currentSpan / initialSpan : 1;
    }

    public float getDistanceFromInitialFocus() {
        return (float) Math.hypot(focusX - initialFocusX, focusY - initialFocusY);
    }

    public boolean isCamElevationGesture() {
        return camElevationGesture;
    }

    /**
     * The midpoint of all pointers of the event.
     */
    public static PointF determineFocalPoint(MotionEvent event) {
        // Unlike update, this counts every pointer, including one being lifted.
        int count = event.getPointerCount();
        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        return new PointF(sumX / count, sumY / count);
    }
}
