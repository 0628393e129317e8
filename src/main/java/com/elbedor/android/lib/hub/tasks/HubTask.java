package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link AsyncTask} common to both {@link LoginTask} and
 * {@link LogoutTask}.
 */
public abstract class HubTask extends AsyncTask<Void, Void, Boolean> {

    public interface Continueable {
        /**
         * Causes the operation to continue.
         */
        void doContinue();
    }

    public interface Abortable {
        /**
         * Cancels the operation.
         */
        void doAbort();
    }

    public interface Retryable {
        /**
         * Retry the operation.
         */
        void doRetry();
    }

    /**
     * Support class to allow for abortable continuations or retries. If one
     * passes an instance of this class the hosted task will block until either
     * {@link HubTask.Continueable#doContinue()},
     * {@link HubTask.Abortable#doAbort()} or
     * {@link HubTask.Retryable#doRetry()} is called.
     */
    /*package*/ static final class CallbackFuture implements Future<CallbackFuture.CallbackResult>, Continueable, Abortable, Retryable {
        enum CallbackResult {
            CONTINUE,
            ABORT,
            RETRY,
        }

        private CallbackResult mResult = null;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is never supported, so the only way out of a blocking get() is one of
            // the three callbacks.
            return false;
        }

        @Override
        public boolean isCancelled() { return false; }

        @Override
        public boolean isDone() {
            // True once any of doContinue(), doAbort() or doRetry() has stored a result;
            // isCancelled() is always false here.
            return mResult != null || isCancelled();
        }

        @Override
        public CallbackResult get() throws InterruptedException {
            try {
                return doGet(null);
            }
            catch (TimeoutException e) {
                // doGet(null) waits with no time limit and only leaves the wait once a result is
                // set, so a TimeoutException cannot come out of this path.
                throw new AssertionError(e);
            }
        }

        @Override
        public CallbackResult get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {
            // The wait is in milliseconds: 2 SECONDS becomes 2000. Anything under one millisecond
            // becomes 0, which skips the wait entirely.
            return doGet(TimeUnit.MILLISECONDS.convert(timeout,unit));
        }

        /**
         * A null timeout means wait indefinitely. A zero or negative timeout does not wait at all
         * and only returns a result that is already stored.
         */
        private synchronized CallbackResult doGet(Long timeoutMs) throws InterruptedException, TimeoutException {
            if(mResult != null) {
                return mResult;
            }

            if(timeoutMs == null) {
                // Waits in a loop until a result is stored, so a spurious wakeup does not end it.
                while(mResult == null) {
                    wait(0);
                }
            }
            else if(timeoutMs > 0) {
                wait(timeoutMs);
            }

            if(mResult != null) {
                return mResult;
            }
            else {
                throw new TimeoutException();
            }
        }

        @Override
        public synchronized void doAbort() {
            // The last call wins: a later doContinue() or doRetry() overwrites this result, and
            // every waiting thread is woken.
            mResult = CallbackResult.ABORT;
            notifyAll();
        }

        @Override
        public synchronized void doContinue() {
            mResult = CallbackResult.CONTINUE;
            notifyAll();
        }

        @Override
        public synchronized void doRetry() {
            mResult = CallbackResult.RETRY;
            notifyAll();
        }
    }

    /**
     * Handler associated with this task.
     */
    @NonNull
    private Handler handler;

    /**
     * Context associated with this task.
     */
    @NonNull
    private Context context;

    /**
     * Initializes this task's context and handler.
     *
     * @param context a valid context
     * @param handler optional handler; the main looper is used if <code>null</code>
     */
    /*package*/ HubTask(@NonNull Context context, @Nullable Handler handler) {
        this.context = context;
        // Listener callbacks are posted to this handler, so by default they run on the main thread
        // rather than on the background thread.
        this.handler = (handler != null)
                       ? handler
                       : new Handler(Looper.getMainLooper());
    }

    /*package*/ void runCallback(Runnable callback) {
        // Posts the callback without blocking, so the background thread can go on to wait on a
        // CallbackFuture that this callback completes.
        handler.post(callback);
    }

    /*package*/ Context getContext() {
        return context;
    }
}
