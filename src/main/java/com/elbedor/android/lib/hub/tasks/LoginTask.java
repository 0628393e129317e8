package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.hub.AllAppsSyncHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.SigninRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.concurrent.ExecutionException;

/**
 * {@link android.os.AsyncTask} to log in to the ELBEDOR HubAPI. This task will log in and
 * synchronize all installed ELBEDOR applications.
 */
public class LoginTask extends HubTask {
    /**
     * Interface defining callbacks when login processing starts, fails, retries
     * or succeeds.
     */
    public interface LoginListener {
        /**
         * Called when the HubAPI login procedures succeed or fail.
         *
         * @param success <code>true</code> on success, <code>false</code> on failure
         */
        void onLoginCompleted(boolean success);

        /**
         * Called if login fails. Not called when
         * {@link #onPreLoginSyncFailed(com.elbedor.android.lib.hub.tasks.HubTask.Continueable)}
         * is called and the user aborts there.
         * <p/>
         * {@link #onLoginCompleted(boolean)} is called afterwards.
         *
         * @param e {@link VolleyError} encountered
         */
        void onLoginFailed(@NonNull VolleyError e);

        /**
         * Allows cancelling, continuing or retrying the operation if the
         * initial synchronization of ELBEDOR apps fails.
         * <p/>
         * The provided {@link Abortable} must be informed of the result of the
         * callback by calling
         * {@link Abortable#doAbort()},
         * {@link Continueable#doContinue()} or
         * {@link Retryable#doRetry()} respectively.
         *
         *
         * @param callback {@link Abortable}, valid for this call only. Must be provided with feedback!
         */
        <T extends Continueable & Abortable & Retryable> void onPreLoginSyncFailed(@NonNull T callback);
    }

    /**
     * Default listener which aborts if the pre-login synchronization fails.
     */
    private static final LoginListener defaultListener = new LoginListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoginCompleted(boolean success) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoginFailed(@NonNull VolleyError e) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T extends Continueable & Abortable & Retryable> void onPreLoginSyncFailed(@NonNull T callback) {
            // Blocks nothing and answers at once, so a login without its own listener stops as
            // soon as pre-login sync fails.
            callback.doAbort();
        }
    };


    /**
     * Listener used for callbacks.
     */
    @NonNull
    private LoginListener listener;

    /**
     * Credentials to use when trying to sign in.
     */
    @NonNull
    private SigninRequest.Credentials credentials;


    /**
     * Initializes the task.
     *
     * @param ctx         non-<code>null</code> context
     * @param credentials credentials usable to sign in
     * @param listener    optional {@link LoginListener}
     * @param handler     optional {@link Handler} to run callbacks in
     */
    public LoginTask(@NonNull Context ctx, @NonNull SigninRequest.Credentials credentials, @Nullable LoginListener listener, @Nullable Handler handler) {
        super(ctx, handler);
        // A null listener is replaced by the default one, so every later listener call can skip
        // its null check.
        this.listener = (listener != null) ? listener : defaultListener;
        this.credentials = credentials;
    }

    /**
     * Handle pre-login synchronization. Return <code>false</code> to abort
     * execution.
     */
    private boolean handlePresync() {
        boolean syncfailed;
        // Retries until a sync succeeds, so a listener that always chooses RETRY keeps this loop
        // running for as long as the sync keeps failing.
        while (syncfailed = !AllAppsSyncHelper.syncAllInstalledElbedorApps(getContext(), true, true)) {
            // A new future is needed for each round, because a stored result is never cleared and
            // a reused future would return the previous answer at once.
            final CallbackFuture future = new CallbackFuture();
            runCallback(new Runnable() {
                public void run() {
                    listener.onPreLoginSyncFailed(future);
                }
            });
            // keep waiting for the listener's decision on interrupts
            CallbackFuture.CallbackResult result = null;
            // Blocks the background thread until the listener answers. If the listener never calls
            // one of the three methods, the task hangs.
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
                    // Falls through to the loop condition, which runs the sync again.
                    break;
            }
        }
        // The loop only exits here once a sync has succeeded, so this always returns true.
        return !syncfailed;
    }

    /**
     * Does the actual hub login in a blocking fashion.
     */
    private boolean handleLogin() throws VolleyError {
        final ElbedorHub hub = ElbedorHub.getInstance();
        try {
            TokenResponse response;

            RequestFuture<TokenResponse> future = RequestFuture.newFuture();
            hub.query(new SigninRequest(credentials, future, future));

            while (true) {
                try {
                    // Interrupts are swallowed and the wait starts again, so this returns only
                    // once the request has produced a response or an error.
                    response = future.get();
                    break;
                } catch (InterruptedException e) {
                }
            }

            return ElbedorHub.getInstance().login(response);
        } catch (ExecutionException e) {
            // The sign-in request's errors arrive as the cause of an ExecutionException, so that
            // cause is unwrapped and thrown as a VolleyError.
            throw (VolleyError)e.getCause();
        }
    }

    /*
     * Handle post-login synchronization. Return <code>false</code> to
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
        // Once presync has returned false, onLoginFailed is never called; onPostExecute still
        // reports false to onLoginCompleted.
        if(!handlePresync()) {
            return false;
        }

        try {
            if(!handleLogin()) {
                return false;
            }
        } catch (final VolleyError volleyError) {
            // Only sign-in errors reach onLoginFailed. When login(response) returns false, only
            // onLoginCompleted(false) is called.
            runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginFailed(volleyError);
                }
            });
            return false;
        }

        return handlePostSync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        runCallback(new Runnable() {
            @Override
            public void run() {
                // A null result counts as failure, so the listener always receives a plain
                // boolean.
                listener.onLoginCompleted(result != null ? result : false);
            }
        });
    }
}
