/*
 * Shows simple modal alert dialogs with one OK button, falling back to a generic error text when
 * no message is given. A failure to show a dialog, such as a stale window token, is logged and
 * swallowed.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class NotificationHelper {

	/**
	 * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way to close
	 * it.
	 */
	public static void showErrorAndFinish(String msg, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (msg == null) {
        	msg = activity.getResources().getString(R.string.common_error_occured);
        }
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        			   activity.finish();
        		   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public static void showDialog(@NonNull Context context, int messageId) {
        showDialog(context, context.getResources().getString(messageId));

	}

    /**
     * Any exception from building or showing the dialog, including BadTokenException from a window
     * that is gone, is logged at warning level and not rethrown.
     */
    private static void showDialog(@NonNull Context context, String message) {
        Logger.d("NotificationHelper.showDialog");

        try {
            AlertDialog alert = buildDialog(context, message);
            alert.show();
        } catch (WindowManager.BadTokenException bte) {
            Logger.w("NotificationHelper.showDialog", "BadTokenException - activity probably dead. Skipping alert dialog:" + bte);

        } catch (Exception e) {
            Logger.w("NotificationHelper.showDialog", "Something went wrong - activity probably stale. Skipping alert dialog:" + e);
        	
        }
    }

    @NonNull
    public static AlertDialog buildDialog(@NonNull Context context, String message) {
        Logger.e("NotifacationHelper.showDialog", "context was null");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (message == null) {
            message = context.getResources().getString(R.string.common_error_occured);
        }
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {}
               });
        return builder.create();
    }
}
