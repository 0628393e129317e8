/*
 * Base fragment that reports each display to tracking. onStart sends a screen view to
 * GoogleAnalyticsTracking, and onResume logs the screen name to Crashlytics and tags it in
 * TrackingManager. The name is the fully qualified runtime class name.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;
import com.elbedor.android.lib.common.tracking.TrackingManager;

public class ElbedorFragment extends Fragment implements NamedScreen {

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any Throwable from Crashlytics is caught and ignored, so screen tagging still runs.
        try {
            Crashlytics.log(getScreenName());
        } catch (Throwable t) {
        }
        TrackingManager.getInstance().tagScreen(getScreenName());
    }

    @Override
    public String getScreenName() {
        return getClass().getName();
    }

}
