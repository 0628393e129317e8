/*
 * Checks the rationale dialog shown before asking for location access: its negative button leaves
 * the permission unrequested, while its positive button requests ACCESS_FINE_LOCATION from the
 * activity.
 */
package com.elbedor.android.lib.common.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionHelperTest {

    @Test
    public void rationaleOkAsksAgainAndBackDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        RuntimePermissionHelper.showRationaleDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so any work posted by the click has run before the shadow is
        // inspected.
        ShadowLooper.idleMainLooper();
        assertNull(shadow.getLastRequestedPermission());

        RuntimePermissionHelper.showRationaleDialog(activity);
        // Taken from the second dialog, since getLatestAlertDialog returns the newest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Other permissions may be requested along with it, so the check is membership, not
        // equality.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
