/*
 * Android sync adapter that uploads hub events stored on the device to the hub. Each sync first
 * waits for app launch initialization to finish. Only if that reports success does it query the
 * events pending upload through the content resolver and send them in one blocking request. It
 * deletes them locally once the server has answered; if the request fails, the events stay stored
 * for a later sync.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventRequestBody;
import com.elbedor.android.lib.hub.requests.SyncHubEventRequest;
import com.elbedor.android.lib.hub.responses.TimestampResponse;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

public class EventSyncAdapter extends AbstractThreadedSyncAdapter {
  /**
   * Set in both constructors. It is used to query and delete the pending events.
   */
  private ContentResolver mContentResolver;

  public EventSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    setup(context);
  }

  public EventSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
    setup(context);
  }

  private void setup(Context context) {
    mContentResolver = context.getContentResolver();
  }

  private void syncEvents() {
    final Collection<HubEvent> events = HubEvent.queryForUpsync(mContentResolver);

    // When nothing is pending, only a log entry is written and no request is sent.
    if (events.size() == 0) {
      Logger.i("EventSyncAdapter.syncEvents", "no new events for sync found!");
    } else {
      HubEventRequestBody eventBody = new HubEventRequestBody(events);

      // One future serves as both the success and the error listener. This lets get() block the
      // sync thread until either a response arrives or the error surfaces as an
      // ExecutionException.
      RequestFuture<TimestampResponse> f = RequestFuture.newFuture();
      try {
        ElbedorHub.getInstance().query(new SyncHubEventRequest(eventBody, f, f));
        // Interruptions are swallowed and the wait restarts. The loop ends only on success, or
        // when the ExecutionException handled below breaks out of it.
        while (true) {
          try {
            f.get();

            // Events are deleted only after the server has responded, so a failed upload keeps
            // them for the next sync.
            for (HubEvent event : events) {
              event.delete(mContentResolver);
            }

            Logger.i("EventSyncAdapter.syncEvents", "successfully finished syncing hub events; " + events.size() + " deleted.");
            break;
          } catch (InterruptedException e) {
          }
        }
      } catch (ExecutionException e) {
        Logger.e("EventSyncAdapter.syncEvents", "upsync failed", e);
      }
    }
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

    ElbedorAppLaunchInit.AppLaunchInitFuture appLaunchInitFuture = new ElbedorAppLaunchInit.AppLaunchInitFuture();
    // A null result makes the code below wait on the future for the outcome of initialization.
    Boolean initAppLaunchSuccess = ElbedorAppLaunchInit.init(appLaunchInitFuture);

    if (initAppLaunchSuccess == null) {
      // Interrupts restart the wait. Any other failure is logged and leaves initAppLaunchSuccess
      // null, which is treated as failure below.
      while (true) {
        try {
          initAppLaunchSuccess = appLaunchInitFuture.get();
        } catch (InterruptedException e) {
        } catch (Throwable t) {
          Logger.e("EventsSyncAdapter.onPerformSync", t);
          break;
        }

        if (appLaunchInitFuture.isDone()) {
          break;
        }
      }
    }

    // Both a null and a false result skip the upload.
    if (initAppLaunchSuccess != null && initAppLaunchSuccess) {

      // The upload flag is only logged. syncEvents runs whatever its value.
      boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

      Logger.i("EventsSyncAdapter.onPerformSync", "account: " + account.name + " authority: " + authority + " extras: " + extras.toString() + " uploadOnly: " + upload);

      syncEvents();

      Logger.i("EventsSyncAdapter.onPerformSync", "sync finished");
    } else {
      Logger.e("EventsSyncAdapter.onPerformSync", "App init failed");
    }
  }
}
