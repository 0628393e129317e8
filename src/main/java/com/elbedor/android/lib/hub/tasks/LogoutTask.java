package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbedor.android.lib.hub.AllAppsSyncHelper;
import com.elbedor.android.lib.hub.ElbedorHub;

public class LogoutTask extends HubTask {
    public interface LogoutListener {
        /**
         * Called once all logout procedures have completed.
         *
         * @param success <code>true</code> on success, <code>false</code> on failure
         */
        void onLogoutCompleted(boolean success);

        /**
         * In case a call to {@link AllAppsSyncHelper#syncAllInstalledElbedorApps(Context, boolean, boolean)}
         * fails during pre-logout synchronization this method will be called
         * allowing to cancel, retry or continue the operation.
         * <p/>
         * The provided {@link Abortable} must be informed of the result of the
         * callback by calling
         * {@link Abortable#doAbort()},
         * {@link Continueable#doContinue()} or
         * {@link Retryable#doRetry()} respectively.
         *
         * @param callback {@link Abortable}, valid for this call only. Must be provided with feedback!
         */
        <T extends Continueable & Abortable & Retryable> void onPreLogoutSyncFailed(@NonNull T callback);

        /**
         * Allows to bail out of the logout operation.
         *
         * Called after the pre-logout synchronization
         * but before the hub login has actually been removed.
         *
         * @param callback {@link Abortable}, valid only for this call.
         */
        <T extends Continueable & Abortable> void onLogoutAboutToStart(@NonNull T callback);
    }

    /**
     * Default listener. Aborts if a pre-logout sync fails and continues if the
     * logout operation may be carried out.
     */
    private static final LogoutListener defaultListener = new LogoutListener() {
        @Override
        public <T extends Continueable & Abortable> void onLogoutAboutToStart(@NonNull T callback) {
            // Without a listener, logout is never stopped at this step.
            callback.doContinue();
        }

        @Override
        public <T extends Continueable & Abortable & Retryable> void onPreLogoutSyncFailed(@NonNull T callback) {
            // Without a listener, a failed pre-logout sync ends the logout before the hub login is
            // removed.
            callback.doAbort();
        }

        @Override
        public void onLogoutCompleted(boolean success) {
        }
    };

    /**
     * The LogoutListener.
     */
    @NonNull
    private LogoutListener listener;

    /**
     * Initializes the task.
     *
     * @param ctx      non-<code>null</code> context
     * @param listener optional Listener
     * @param handler  optional Handler
     */
    public LogoutTask(@NonNull Context ctx, @Nullable LogoutListener listener, @Nullable Handler handler) {
        super(ctx, handler);
        this.listener = (listener != null) ? listener : defaultListener;
    }

    /**
     * Handle pre-logout synchronization. Return <code>false</code> to abort
     * execution.
     */
    private boolean handlePresync() {
        boolean syncfailed;
        while (syncfailed = !AllAppsSyncHelper.syncAllInstalledElbedorApps(getContext(), true, true)) {
            // A new future is created each round because a stored result would otherwise make
            // every later get() return immediately.
            final CallbackFuture future = new CallbackFuture();
            runCallback(new Runnable() {
                public void run() {
                    listener.onPreLogoutSyncFailed(future);
                }
            });
            // keep waiting for the listener's decision on interrupts
            CallbackFuture.CallbackResult result = null;
            // Waits on the background thread until the listener answers and ignores interrupts, so
            // an unanswered callback blocks the task for good.
            while (result == null) {
                try {
                    result = future.get();
                } catch (InterruptedException e) {
                }
            }
            switch (result) {
                case ABORT:
                    return false;
                case CONTINUE:
                    return true;
                case RETRY:
                    break;
            }
        }
        // This line is reached only after a successful sync, so it always returns true.
        return !syncfailed;
    }

    /**
     * Gives the listener a chance to bail out of the hub login removal.
     */
    private boolean handleBailout() {
        // Although CallbackFuture also implements Retryable, onLogoutAboutToStart is declared
        // without the Retryable bound, so listeners can only continue or abort.
        final CallbackFuture future = new CallbackFuture();
        runCallback(new Runnable() {
            @Override
            public void run() {
                listener.onLogoutAboutToStart(future);
            }
        });
        while(true) {
            try {
                switch (future.get()) {
                    case CONTINUE:
                        return true;
                    case ABORT:
                        return false;
                    // If RETRY is set anyway, get() keeps returning it, so this loop spins without
                    // end.
                    default:
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Does the actual hub logout in a blocking fashion.
     */
    private boolean handleLogout() {
        return ElbedorHub.getInstance().logout();
    }

    /*
     * Handle post-logout synchronization. Return <code>false</code> to
     * indicate failure.
     */
    private boolean handlePostSync() {
        return AllAppsSyncHelper.syncAllInstalledElbedorApps(getContext(), true, false);
    }

    /*
     * {@inheritDoc}
     *
     * @return <code>true</code> on success, <code>false</code> on failure
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // The steps run strictly in order and stop at the first false. The hub login is only
        // removed after presync and the bailout check pass.
        return !handlePresync() ? false :
               !handleBailout() ? false :
               !handleLogout() ? false :
               handlePostSync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        runCallback(new Runnable() {
            @Override
            public void run() {
                // A null result is passed on as a failure.
                listener.onLogoutCompleted(result != null ? result : false);
            }
        });
    }
}
