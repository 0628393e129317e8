package com.elbedor.android.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the device's sync manager side of ContentResolver, on top of Robolectric's shadow:
 * requestSync is recorded as before and, while HostSync is enabled, runs the sync adapter; the status
 * listener calls and isSyncPending/isSyncActive answer from HostSync (plain Robolectric throws there); a
 * change notified with syncToNetwork asks HostSync for an upload sync, as the device's sync manager does.
 */
@Implements(ContentResolver.class)
public class ShadowHostContentResolver extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        HostSync.requestSync(account, authority, extras);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
        super.notifyChange(uri, observer, syncToNetwork);
        if (syncToNetwork) {
            HostSync.localChange(uri.getAuthority());
        }
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        if ((flags & ContentResolver.NOTIFY_SYNC_TO_NETWORK) != 0) {
            HostSync.localChange(uri.getAuthority());
        }
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return HostSync.addStatusChangeListener(mask, callback);
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        HostSync.removeStatusChangeListener(handle);
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return HostSync.isSyncPending(account, authority);
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return HostSync.isEnabled() ? HostSync.isSyncActive(account, authority) : ShadowContentResolver.isSyncActive(account, authority);
    }
}
