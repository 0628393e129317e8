package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
    }

    @Test
    public void togglesTrackingAndOpensTheCopyrightPage() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        boolean tracking = PreferenceHelper.getInstance(activity).isUserTrackingEnabled();

        UiTestSupport.clickText(root, activity.getString(R.string.user_tracking));
        controller.pause();
        assertEquals(!tracking, PreferenceHelper.getInstance(activity).isUserTrackingEnabled());

        controller.resume();
        UiTestSupport.clickText(root, activity.getString(R.string.copyright));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("web_view_url").endsWith("/copyright.html"));
        activity.getAssets().open(web.getStringExtra("web_view_url").substring("file:///android_asset/".length())).close();
        assertFalse(UiTestSupport.findTexts(root, activity.getString(R.string.settings_rate)).isEmpty());
    }

    /** In a release build a long press on the logo does not crash the app. */
    @Test
    public void longPressOnTheLogoDoesNotCrashARelease() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("release", ElbedorBuildConfig.getBuildType());
        activity.findViewById(R.id.settings_iv_ulmonlogo).performLongClick();
        assertFalse(activity.isFinishing());
    }
}
