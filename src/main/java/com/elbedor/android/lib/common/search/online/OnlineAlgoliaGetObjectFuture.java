/*
 * Turns the callback-style loading of one online index object into a blocking Future. The
 * completion callbacks store either the place or the AlgoliaException in an OnlineAlgoliaOutcome,
 * and both get() forms wait on it. Either callback releases every waiting get(), and isDone turns
 * true after the first of them.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One object of the online index, to be waited for.
 * A failed request makes get() throw an ExecutionException carrying the AlgoliaException.
 */
public class OnlineAlgoliaGetObjectFuture extends OnlineAlgoliaGetObjectCompletionHandler implements Future<OnlineAlgoliaPlace> {

    /**
     * One outcome per future; its latch opens only once, so this instance serves a single request.
     */
    private final OnlineAlgoliaOutcome<OnlineAlgoliaPlace> outcome = new OnlineAlgoliaOutcome<>();

    @Override
    public void onObjectLoaded(OnlineAlgoliaPlace content) {
        outcome.succeed(content);
    }

    @Override
    public void onObjectLoadFailed(AlgoliaException e) {
        outcome.fail(e);
    }

    /**
     * Cancellation is not supported: cancel always returns false and isCancelled stays false. A
     * waiting get() therefore ends only with an answer, an interrupt or its timeout.
     */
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
        return outcome.isDone();
    }

    @Override
    public OnlineAlgoliaPlace get() throws InterruptedException, ExecutionException {
        return outcome.get();
    }

    @Override
    public OnlineAlgoliaPlace get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return outcome.get(timeout, unit);
    }
}
