/*
 * Follows the sync of one account and authority through SyncStatusObserver events and reports
 * pending, started and finished to an optional Callback. onStatusChanged reads the current pending
 * and active flags from ContentResolver and maps them onto a small state machine, raising each
 * callback only when the state changes. SyncFuture is a Callback that records the three events,
 * forwards each one to a wrapped callback, and lets a thread block in get until onSyncFinished is
 * called. The handle given to setProviderHandle is passed to removeStatusChangeListener when the
 * finish is reported.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncObserver implements SyncStatusObserver {
    /**
     * PENDING_ACTIVE marks a pending event that found the pending flag already clear, so a
     * following inactive event counts as the finish.
     */
    private enum SyncState {
        PENDING,
        PENDING_ACTIVE,
        ACTIVE,
        FINISHED;
    }

    public interface Callback {
        void onSyncPending();
        void onSyncStarted();
        void onSyncFinished();
    }

    /**
     * cancel always refuses and isCancelled is always false, so isDone becomes true only after
     * onSyncFinished. All three flags are guarded by the instance monitor, which get also waits
     * on.
     */
    public static class SyncFuture implements Callback, Future<Void> {
        private boolean syncPending;
        private boolean syncStarted;
        private boolean syncFinished;
        private Callback callback;

        public SyncFuture(@Nullable final Callback callback) {
            syncPending = false;
            syncStarted = false;
            syncFinished = false;
            this.callback = callback;
        }

        public SyncFuture() {
            this(null);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return syncFinished || isCancelled();
        }

        @Override
        public Void get() throws InterruptedException {
            try {
                return doGet(null);
            } catch (TimeoutException e) {
                // doGet(null) cannot throw TimeoutException, because the untimed path returns only
                // after syncFinished is set.
                throw new AssertionError(e);
            }
        }

        @Override
        public Void get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {
            // A timeout shorter than one millisecond converts to 0, so it fails at once unless the
            // sync has already finished.
            return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        /**
         * Waits on this monitor, which notifyAll in onSyncFinished wakes. Without a timeout, it
         * loops until finished, so spurious wakeups are absorbed. A timeout of 0 or less checks
         * once and throws immediately if the sync has not finished.
         */
        private synchronized Void doGet(Long timeoutMs) throws InterruptedException, TimeoutException {
            if (!syncFinished) {
                if (timeoutMs == null) {
                    while (!syncFinished) {
                        wait(0L);
                    }
                } else if (timeoutMs > 0L) {
                    wait(timeoutMs);
                }

                // A single timed wait can end early without notifyAll, and is then reported as a
                // timeout, not retried.
                if (!syncFinished) {
                    throw new TimeoutException();
                }
            }

            return null;
        }

        public synchronized boolean isSyncPending() {
            return syncPending;
        }

        public synchronized boolean hasSyncStarted() {
            return syncStarted;
        }

        public synchronized boolean hasSyncFinished() {
            return syncFinished;
        }

        @Override
        public synchronized void onSyncPending() {
            syncPending = true;

            if (callback != null) {
                callback.onSyncPending();
            }
        }

        @Override
        public synchronized void onSyncStarted() {
            syncStarted = true;

            if (callback != null) {
                callback.onSyncStarted();
            }
        }

        @Override
        public synchronized void onSyncFinished() {
            // The wrapped callback runs while this monitor is held, before any waiting get is
            // woken.
            syncFinished = true;

            if (callback != null) {
                callback.onSyncFinished();
            }

            notifyAll();
        }
    }

    @NonNull
    private Account mAccount;

    @NonNull
    private final String mAuthority;

    @Nullable
    private final Callback mCallback;

    /**
     * Passed to removeStatusChangeListener on finish; while it is null, the observer stays
     * registered.
     */
    @Nullable
    private Object mProviderHandle;

    /**
     * Null until the first event, so the first pending or active event always raises its callback.
     */
    @Nullable
    private SyncState syncState;

    public SyncObserver(
            @NonNull final Account account,
            @NonNull final String calendarAuthority,
            @Nullable final Callback callback
            ) {
        mAccount = account;
        mAuthority = calendarAuthority;
        mCallback = callback;
    }

    public void setProviderHandle(@Nullable final Object providerHandle) {
        mProviderHandle = providerHandle;
    }

    @Override
    public void onStatusChanged(int which) {
        switch (which) {
            case ContentResolver.SYNC_OBSERVER_TYPE_PENDING:

                // The observer type only says which kind of flag changed, so the current flag is
                // read from ContentResolver. Repeated pending events raise onSyncPending only
                // once.
                if (ContentResolver.isSyncPending(mAccount, mAuthority)) {
                    if (mCallback != null && syncState != SyncState.PENDING) {
                        mCallback.onSyncPending();
                    }

                    syncState = SyncState.PENDING;
                } else {
                    syncState = SyncState.PENDING_ACTIVE;
                }

                break;
            case ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE:
                if (ContentResolver.isSyncActive(mAccount, mAuthority)) {
                    if (mCallback != null && syncState != SyncState.ACTIVE) {
                        mCallback.onSyncStarted();
                    }

                    syncState = SyncState.ACTIVE;
                } else {
                    // The finish is reported once, after the sync was seen active or its pending
                    // flag cleared; other inactive events raise nothing and do not unregister.
                    if (syncState == SyncState.ACTIVE || syncState == SyncState.PENDING_ACTIVE) {
                        if (mProviderHandle != null) {
                            ContentResolver.removeStatusChangeListener(mProviderHandle);
                        }

                        if (mCallback != null) {
                            mCallback.onSyncFinished();
                        }

                        syncState = SyncState.FINISHED;
                    }
                }

                break;
        }
    }
}
