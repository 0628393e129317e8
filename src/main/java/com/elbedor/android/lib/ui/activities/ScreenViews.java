package com.elbedor.android.lib.ui.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Builds, in code, the frame of the screens that have no layout of their own: an optional toolbar
 * over one container that holds the screen's fragment. The ids are fixed (outside the range of
 * resource ids) so that the fragment manager finds the container again after re-creation.
 */
final class ScreenViews {

    static final int CONTAINER_ID = 0x00ec0001;
    static final int TOOLBAR_ID = 0x00ec0002;

    private ScreenViews() {
    }

    /** Sets a content view of a bare container (the fragment brings its own toolbar). */
    static FrameLayout setContainerContent(AppCompatActivity activity) {
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        activity.setContentView(container);
        return container;
    }

    /**
     * Sets a content view of a toolbar (made the action bar, with an up button) over a container;
     * returns the toolbar.
     */
    static Toolbar setToolbarContent(final AppCompatActivity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setId(TOOLBAR_ID);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setUpNavigation(toolbar, activity);
        return toolbar;
    }

    /** The up button of a toolbar leaves the screen like the back key. */
    static void setUpNavigation(Toolbar toolbar, final AppCompatActivity activity) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }
}
