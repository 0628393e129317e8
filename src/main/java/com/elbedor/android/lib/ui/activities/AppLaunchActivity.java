package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.OnboardingAdapter;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;

/**
 * The launcher. Waits for the app launch init (ElbedorAppLaunchInit); on the first start it shows
 * the onboarding pages (two pictures, then the interest selection), then it opens the map screen
 * and finishes. A failed init shows the error and finishes.
 */
public class AppLaunchActivity extends ElbedorActivity implements ElbedorAppLaunchInit.AppLaunchInitListener {

    /** Onboarding runs once per first start, even when the launcher is opened again in the same process. */
    private static boolean onboardingFinished = false;

    // A fixed id outside the range of resource ids, so the pager's fragments find their container
    // again after re-creation.
    private static final int ID_PAGER = 0x00ec0103;

    private OnboardingAdapter onboardingAdapter;
    private boolean mapScreenStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout waiting = new FrameLayout(this);
        waiting.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(waiting);

        // A non-null result means the init has already finished; the listener is then not called.
        Boolean result = ElbedorAppLaunchInit.init(this);
        if (result != null) {
            onAppLaunchInitDone(result);
        }
    }

    @Override
    public void onAppLaunchInitDone(boolean success) {
        Logger.i("AppLaunchActivity", "app launch init done: " + success);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!success) {
            NotificationHelper.showErrorAndFinish(null, this);
        } else if (!onboardingFinished && PreferenceHelper.getInstance(this).isFirstAppStart()) {
            showOnboarding();
        } else {
            startMapActivity();
        }
    }

    private void showOnboarding() {
        ViewPager pager = new ViewPager(this);
        pager.setId(ID_PAGER);
        onboardingAdapter = new OnboardingAdapter(this, getSupportFragmentManager());
        // Pages restored by the framework were made with the empty constructor and lost their
        // listener and source.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            onAttachFragment(f);
        }
        pager.setAdapter(onboardingAdapter);
        setContentView(pager);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof TagSelectorFragment && onboardingAdapter != null) {
            ((TagSelectorFragment) fragment).setOnTagSelectedListener(onboardingAdapter);
            ((TagSelectorFragment) fragment).setSource(HubUserTag.UserTagUpdateSource.OnboardingScreen);
        }
    }

    public void notifyOnboardingFinished() {
        onboardingFinished = true;
        startMapActivity();
    }

    private void startMapActivity() {
        if (!mapScreenStarted) {
            mapScreenStarted = true;
            Intent intent = new Intent(this, MapActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
