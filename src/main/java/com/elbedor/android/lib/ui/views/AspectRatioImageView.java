/*
 * An ImageView whose width is capped and whose height is always the width times a ratio, ignoring
 * the height the parent offers. Both values come from XML attributes or defaults, and the ratio
 * can be changed at runtime.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class AspectRatioImageView extends ImageView {

    private static final int DEFAULT_MAX_WIDTH = 532;
    /**
     * Height divided by width.
     */
    private static final float DEFAULT_RATIO = 0.75f;

    private int maxWidth;
    private float ratio;


    public AspectRatioImageView(Context context) {
        super(context);
        this.maxWidth = DEFAULT_MAX_WIDTH;
        this.ratio = DEFAULT_RATIO;
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the custom attributes, falling back to the defaults, and recycles the TypedArray
        // in finally so it is released even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 0, 0);
        try {
            maxWidth = a.getInteger(R.styleable.AspectRatioImageView_ulm_max_width, DEFAULT_MAX_WIDTH);
            ratio = a.getFloat(R.styleable.AspectRatioImageView_ulm_aspect_ratio, DEFAULT_RATIO);
        } finally {
            a.recycle();
        }
    }


    public void setRatio(float ratio) {
        this.ratio = ratio;

        // requestLayout is needed because the ratio changes the measured height; invalidate
        // redraws with it.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int measuredWidth = this.getMeasuredWidth();

        // maxWidth is held in dp and converted here on each measure. For example, if the converted
        // limit is 1064 px and the parent measures 1200, the width becomes 1064 and the height
        // round(1064*0.75) = 798.
        int maxWidth  = DeviceHelper.dpToPx(this.maxWidth);
        if (measuredWidth > maxWidth) {
            measuredWidth =maxWidth;
        }
        int measuredHeight = Math.round(measuredWidth * ratio);


        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
