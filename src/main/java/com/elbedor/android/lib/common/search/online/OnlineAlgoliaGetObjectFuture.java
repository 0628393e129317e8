package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One object of the online index, to be waited for.
 * A failed request makes get() throw an ExecutionException carrying the AlgoliaException.
 */
public class OnlineAlgoliaGetObjectFuture extends OnlineAlgoliaGetObjectCompletionHandler implements Future<OnlineAlgoliaPlace> {

    private final CountDownLatch done = new CountDownLatch(1);
    private OnlineAlgoliaPlace result;
    private AlgoliaException error;

    @Override
    public void onObjectLoaded(OnlineAlgoliaPlace content) {
        result = content;
        done.countDown();
    }

    @Override
    public void onObjectLoadFailed(AlgoliaException e) {
        error = e;
        done.countDown();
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
        return done.getCount() == 0;
    }

    @Override
    public OnlineAlgoliaPlace get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    @Override
    public OnlineAlgoliaPlace get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no answer within " + timeout + " " + unit);
        }
        return outcome();
    }

    private OnlineAlgoliaPlace outcome() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
