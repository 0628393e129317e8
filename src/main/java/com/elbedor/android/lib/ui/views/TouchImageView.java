/*
 * Draws the image through a matrix built from two parts. A base matrix fits the drawable inside
 * the view, centred, and a zoom matrix holds the user's pinch, double-tap and drag changes.
 * applyMatrix multiplies the two, then shifts both the result and the zoom matrix so the image
 * stays centred on an axis it doesn't fill and leaves no gap on an axis it overfills. The zoom
 * field tracks the total scale in the zoom matrix and gates panning, the double-tap toggle and
 * horizontal scrolling.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo of the full-screen pager: fitted to the view, zoomed by pinch (up to 4x) or double tap,
 * panned by dragging while zoomed. Reports whether it can still pan sideways, so that
 * TouchImageViewPager turns the page only at the photo's edge.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Kept between 1 and MAX_ZOOM, in step with the scale held in zoomMatrix.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the total stays between 1 and 4. At zoom 3, a pinch
                // factor of 1.5 becomes 4/3, giving zoom 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 the image is fitted and centred, so drags are swallowed without moving
                // it.
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: any zoom above 1 returns to the fitted view, otherwise the
                // image zooms 2x about the tapped point.
                if (zoom > 1f) {
                    zoomMatrix.reset();
                    zoom = 1f;
                } else {
                    zoom = 2f;
                    zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts unzoomed and is fitted again.
        zoomMatrix.reset();
        zoom = 1f;
        fitBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is recomputed whenever the size changes.
        fitBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consuming lets both detectors see the whole gesture, from down to up.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = getImageBounds();
        // An unzoomed or empty image never pans, so the pager may turn the page. Otherwise a 1 px
        // tolerance at each edge absorbs rounding in the mapped bounds.
        if (zoom <= 1f || bounds == null) {
            return false;
        }
        // direction > 0: content further right can come into view
        return direction > 0 ? bounds.right > getWidth() + 1 : bounds.left < -1;
    }

    private void fitBase() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // Until both the drawable and the view have a size, the base matrix stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private RectF getImageBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Bounds of the drawable as currently drawn, in view coordinates.
        drawMatrix.mapRect(bounds);
        return bounds;
    }

    /** Keeps the zoomed photo from leaving a gap at an edge it covers. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF bounds = getImageBounds();
        if (bounds != null) {
            float dx = 0, dy = 0;
            if (bounds.width() <= getWidth()) {
                // Narrower than the view, the image is centred. For example, a view 1000 wide and
                // an image 800 wide at left 50 give dx = 100 - 50 = 50.
                dx = (getWidth() - bounds.width()) / 2 - bounds.left;
            } else if (bounds.left > 0) {
                // Wider than the view, whichever edge has come inside is pulled back to the view's
                // edge, left first.
                dx = -bounds.left;
            } else if (bounds.right < getWidth()) {
                dx = getWidth() - bounds.right;
            }
            if (bounds.height() <= getHeight()) {
                dy = (getHeight() - bounds.height()) / 2 - bounds.top;
            } else if (bounds.top > 0) {
                dy = -bounds.top;
            } else if (bounds.bottom < getHeight()) {
                dy = getHeight() - bounds.bottom;
            }
            // The shift also goes into zoomMatrix, so the correction carries into the next
            // gesture.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
