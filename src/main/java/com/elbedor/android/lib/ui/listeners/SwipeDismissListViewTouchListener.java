/*
 * Turns touches on a ListView into horizontal swipes of one row at a time. A down event picks the
 * touched row and starts a velocity tracker only if the callbacks allow dismissing that row. Moves
 * past the touch slop that are mostly horizontal become a swipe that drags and fades the row. The
 * up event then either slides the row out or springs it back. Each slide-out is followed by a
 * height collapse, and a shared counter of running animations makes the callbacks hear about all
 * dismissed rows together once the last collapse ends.
 */
package com.elbedor.android.lib.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a ListView be swiped sideways to dismiss them. A row moved past half its width,
 * or flung fast enough, slides out and collapses; once every running collapse has ended the
 * callbacks get the dismissed list positions, highest first. Scrolling the list pauses swiping.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Starts at 1 and is read from the list on each touch while below 2, since the list has no
     * width before its first layout.
     */
    private int viewWidth = 1;
    /**
     * Rows whose collapse has started, waiting to be reported together.
     */
    private final List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Counts each dismissal from the start of its slide-out to the end of its collapse, and
     * reporting happens only when the count falls back to 0.
     */
    private int dismissAnimationRefCount = 0;
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    /**
     * Non-null only while a gesture on a dismissable row is being tracked. The other cases test it
     * to see whether this listener owns the gesture.
     */
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean paused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the platform minimum, so only a fast fling dismisses.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    /** A scroll listener for the list: swiping is paused while the list scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    // Returning false in every down case leaves the list free to treat the touch
                    // as a click or scroll until a swipe is recognised.
                    return false;
                }
                // Raw screen coordinates are used so the position does not depend on which view
                // received the event.
                downView = findChildAt((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        // A row that can't be dismissed is forgotten, and with no tracker the rest
                        // of this gesture is ignored.
                        downView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A cancelled swipe puts the row back, while a gesture that never became a swipe
                // left the row untouched.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dragging past half the width dismisses at any speed. viewWidth / 2 is integer
                // division, so a 1080 px list needs a drag of more than 540 px.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // a fling counts only in the direction the row was dragged
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // With dismiss set, the fling direction agrees with the drag, so either one
                    // picks the side to slide out to.
                    dismissRight = velocityX > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Captured because resetGesture below clears the fields before the slide-out
                    // ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // Counted from here rather than from the collapse, so a collapse ending while
                    // another row is still sliding out doesn't report early.
                    ++dismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (downView != null) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Remembering the slop's sign lets the row follow the finger from where the
                    // swipe began, without jumping by the slop. With slop 8 and deltaX 20, the row
                    // moves 12 px.
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Keeps the list and its parents from taking over the gesture as a scroll.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // cancel the list's own handling of this touch
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The action index is kept, shifted into the pointer bits, to match the event
                    // being cancelled.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Alpha falls linearly to 0 at half the width. On a 1000 px list, a 250 px
                    // drag gives 1 - 2*250/1000 = 0.5, and the clamp keeps the value between 0 and
                    // 1.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move stops the list from acting on it while the row is
                    // dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Clears the per-gesture state, and the null tracker marks that no gesture is being tracked.
     */
    private void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Screen coordinates are turned into list coordinates, the space the hit rects use. Returns
     * null when the point falls between or below rows.
     */
    private View findChildAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        /**
         * Positions are list indexes and never negative, so the subtraction can't overflow.
         */
        @Override
        public int compareTo(PendingDismiss other) {
            // highest position first
            return other.position - position;
        }
    }

    /**
     * Collapses the row's height from its current value down to 1 px, setting its layout params on
     * each frame. The row is recorded as pending before the animation starts.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --dismissAnimationRefCount;
                if (dismissAnimationRefCount == 0) {
                    // all running collapses ended: report them at once, highest position first
                    Collections.sort(pendingDismisses);
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = 0; i < pendingDismisses.size(); i++) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    // Sorted highest first, the positions can be removed one after another without
                    // shifting the ones still waiting to be removed.
                    callbacks.onDismiss(listView, dismissPositions);

                    // the rows are recycled by the list: give them back their look
                    downPosition = ListView.INVALID_POSITION;
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        params.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(params);
                    }
                    pendingDismisses.clear();
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Added before start so the row is pending by the time its end listener can run.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
