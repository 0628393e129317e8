/*
 * Reports every showing of an activity. onStart sends a screen view, and onResume writes the
 * screen name to the crash log and tags the screen in the tracking manager. A subclass changes the
 * name used in all three places by overriding getScreenName.
 */
package com.elbedor.android.lib.ui.activities.supertypes;

import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;
import com.elbedor.android.lib.common.tracking.TrackingManager;

/**
 * Activity base class that reports each showing as a screen, the way ElbedorFragment does: named
 * by the runtime class unless getScreenName() is overridden.
 */
public class ElbedorActivity extends AppCompatActivity implements NamedScreen {

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any Throwable from the crash-log call is swallowed, so logging can never stop the resume
        // or the screen tag that follows it.
        try {
            Crashlytics.log(getScreenName());
        } catch (Throwable t) {
        }
        TrackingManager.getInstance().tagScreen(getScreenName());
    }

    @Override
    public String getScreenName() {
        // The fully qualified runtime class name, so each subclass reports its own name without
        // overriding.
        return getClass().getName();
    }

}
