/*
 * Hands horizontal drags to a zoomed TouchImageView while it can still pan, and turns the page
 * otherwise. It also keeps a pinch's pointer errors from breaking touch handling.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager of full-screen photos. While the photo on screen is zoomed in and can still pan in the
 * drag direction, the drag moves the photo instead of turning the page.
 */
public class TouchImageViewPager extends ViewPager {

    public TouchImageViewPager(Context context) {
        super(context);
    }

    public TouchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewPager asks this before taking a drag. dx is the finger's motion, so a finger moving
     * right (dx > 0) needs the photo to scroll left, which is why the direction is negated. Other
     * views keep ViewPager's own check.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // a second finger lifted during a pinch gives the pager a pointer index it no longer has
            return false;
        }
    }
}
