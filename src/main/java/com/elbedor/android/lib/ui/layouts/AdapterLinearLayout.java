/*
 * Shows one child view per adapter item in a plain LinearLayout, with no scrolling or view pool of
 * its own. An observer registered on the adapter calls rebuild on every change. Rebuild passes the
 * child already at each index to the adapter's getView as the view to reuse, and replaces it only
 * when the adapter returns a different view.
 */
package com.elbedor.android.lib.ui.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows one child per item of an adapter, for short lists inside a scrolling
 * parent (the drawer's map lists). The children are rebuilt whenever the adapter's data changes;
 * an existing child at the same position is handed to the adapter for reuse.
 */
public class AdapterLinearLayout extends LinearLayout {

    /**
     * Namespace used to check whether the layout XML set android:orientation.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private ArrayAdapter<?> adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public AdapterLinearLayout(Context context) {
        this(context, null);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A list runs vertically unless the layout says otherwise.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            // LinearLayout's own default is horizontal.
            setOrientation(VERTICAL);
        }
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        // The observer moves from the old adapter to the new one, so a replaced adapter can no
        // longer trigger rebuilds here.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    public ArrayAdapter<?> getAdapter() {
        return adapter;
    }

    private void rebuild() {
        // A null adapter counts as empty, which removes every child.
        final int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final View old = i < getChildCount() ? getChildAt(i) : null;
            final View view = adapter.getView(i, old, this);
            // A view handed back for reuse stays where it is, and a new view takes the old one's
            // index.
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i);
            }
        }
        // Children beyond the adapter's count are dropped from the end. For example, 5 children
        // and 3 items keep indexes 0 to 2 and remove 4, then 3.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }
}
