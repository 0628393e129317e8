/*
 * Checks and requests the location and storage runtime permissions for an Activity. Each request
 * method first runs the matching is...Enabled check and calls ActivityCompat.requestPermissions
 * only when that check fails. A false return therefore means a request is pending, and its answer
 * arrives later in the activity's permission result callback with REQUEST_LOCATION or
 * REQUEST_STORAGE. verifyPermissions evaluates that callback's grant array, and
 * showRationaleDialog offers to run the location request again.
 */
package com.elbedor.android.lib.common.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.ContextThemeWrapper;

import com.elbedor.android.lib.R;

public class RuntimePermissionHelper {

	private static final String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
	private static final String[] PERMISSIONS_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static final int REQUEST_LOCATION = 101;
	public static final int REQUEST_STORAGE = 202;

	public static final String EXTRA_REQUEST_CODE = "extra_request_code";
	public static final String BROADCAST_PERMISSION_GRANTED = "broadcast_permission_granted";

	/**
	 * Before Android M permissions are granted at install time, so both checks below return true
	 * there without asking the system.
	 */
	private static boolean isRuntimePermissionNeeded() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Returns true only when the array is non-empty and every entry is 0, the granted value; an
	 * empty array gives false, and {0, -1} gives false at the second entry.
	 */
	public static boolean verifyPermissions(final int[] grantResults) {
		boolean granted = false;
		if (grantResults.length >= 1) {
			granted = true;
			for (int result : grantResults) {
				if (result != 0) {
					granted = false;
					break;
				}
			}
		}
		return granted;
	}

	/**
	 * ctx must be an Activity, because the positive button casts it to start the request again.
	 */
	public static void showRationaleDialog(final Context ctx) {
		// The dialog cannot be cancelled by touching outside it or pressing back, so the user must
		// pick the back button, which only closes it, or ok, which requests location again.
		new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.dialog)).setMessage(R.string.runtime_permission_location_description).setCancelable(false)
				.setNegativeButton(R.string.back, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						requestLocationPermission((Activity) ctx);
						dialog.cancel();
					}
				}).create().show();
	}

	public static boolean isLocationPermissionEnabled(final Context ctx) {
		if (isRuntimePermissionNeeded()) {
			// Both coarse and fine location must be granted; either one missing counts as not
			// enabled.
			if ((ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) || (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when location is already granted; on false the system prompt has been
	 * started and the outcome is not known yet.
	 */
	public static boolean requestLocationPermission(final Activity activity) {
		boolean granted = true;
		if (!isLocationPermissionEnabled(activity)) {
			granted = false;
			ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
		}
		return granted;
	}

	public static boolean isStoragePermissionEnabled(final Context ctx) {
		if (isRuntimePermissionNeeded()) {
			if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean requestStoragePermission(final Activity activity) {
		boolean granted = true;
		if (!isStoragePermissionEnabled(activity)) {
			granted = false;
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_STORAGE);
		}
		return granted;
	}

}
