/*
 * Checks what the launcher entry does on the first and on a later app start. setUp runs the launch
 * init to completion, so the start count is stored before any activity starts. startFromLauncher
 * resolves the MAIN/LAUNCHER intent through the package manager, requires AppLaunchActivity to be
 * the only match, and builds that activity. On the first start the onboarding pager shows three
 * pages and an interest list filled from the hub; picking an interest stores it, and the tag
 * button opens MapActivity. A later start skips the pager and goes straight to MapActivity.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // The launch init counts this process start (the first one of a fresh install).
        final ElbedorAppLaunchInit.AppLaunchInitFuture init = new ElbedorAppLaunchInit.AppLaunchInitFuture();
        // init completes the future on its own; the wait polls isDone, and get() then yields a
        // result that must be true.
        ElbedorAppLaunchInit.init(init);
        CommonTestSupport.waitFor("launch init", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return init.isDone();
            }
        });
        assertTrue(init.get());
    }

    /** The activity the launcher intent resolves to, started as the device would. */
    private Activity startFromLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity may exist in the package.
        assertEquals(1, found.size());
        assertEquals(AppLaunchActivity.class.getName(), found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(AppLaunchActivity.class, main.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        // Idling runs whatever was posted during setup, such as starting the next screen, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartShowsOnboardingThenTheMapScreen() throws Exception {
        assertTrue(PreferenceHelper.getInstance(app).isFirstAppStart());
        Activity activity = startFromLauncher();
        // Looked up by its raw id value; the later-start test checks that the same id is absent.
        ViewPager pager = (ViewPager) activity.findViewById(0x00ec0103);
        assertNotNull("onboarding pager", pager);
        assertEquals(3, pager.getAdapter().getCount());
        View root = activity.getWindow().getDecorView();
        assertFalse(UiTestSupport.findTexts(root, activity.getString(R.string.onboarding_1)).isEmpty());

        // Jumps to the last page (index 2 of 3) without animation; the interest list lives there.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView tags = (ListView) activity.findViewById(R.id.tagSelectionList);
        // The interests come from the hub's sync; position 0 is the list's header.
        CommonTestSupport.waitFor("interests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCount includes the header, so more than 1 means at least one interest; more
                // than one child means that row is laid out, so getChildAt(1) exists.
                return tags.getCount() > 1 && tags.getChildCount() > 1;
            }
        });
        HubTag interest = (HubTag) tags.getItemAtPosition(1);
        assertFalse(interest.isSelected());
        tags.performItemClick(tags.getChildAt(1), 1, tags.getItemIdAtPosition(1));
        final long chosen = interest.getId();
        CommonTestSupport.waitFor("the chosen interest is stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tag is read again from the content resolver, so the check proves the choice
                // was stored and not just changed in memory.
                return HubTag.query(app.getContentResolver(), chosen).isSelected();
            }
        });
        // Picking an interest alone doesn't leave the screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.tagButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartGoesStraightToTheMapScreen() throws Exception {
        // A stored count of 2 starts means the install is already in use, so the onboarding branch
        // isn't taken.
        PreferenceHelper.getInstance(app).setNumAppstarts(2);

        Activity activity = startFromLauncher();
        assertNull(activity.findViewById(0x00ec0103));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
