/*
 * Turns the callback-style online search into a blocking Future over the list of hits.
 * onSearchResult and onSearchFailed store the list or the AlgoliaException in an
 * OnlineAlgoliaOutcome, and get() waits for the first of them. A failure comes out of get() as an
 * ExecutionException whose cause is that AlgoliaException.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The hits of one online search, to be waited for.
 * A failed request makes get() throw an ExecutionException carrying the AlgoliaException.
 */
public class OnlineAlgoliaSearchFuture extends OnlineAlgoliaSearchCompletionHandler implements Future<List<OnlineAlgoliaPlace>> {

    /**
     * Shared by the callbacks and the get() forms; it is opened once and never reset.
     */
    private final OnlineAlgoliaOutcome<List<OnlineAlgoliaPlace>> outcome = new OnlineAlgoliaOutcome<>();

    @Override
    public void onSearchResult(List<OnlineAlgoliaPlace> content) {
        outcome.succeed(content);
    }

    @Override
    public void onSearchFailed(AlgoliaException e) {
        outcome.fail(e);
    }

    /**
     * Cancel is a no-op that always returns false, and isCancelled always reports false. A caller
     * that must not block forever should use the timed get().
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
    public List<OnlineAlgoliaPlace> get() throws InterruptedException, ExecutionException {
        return outcome.get();
    }

    @Override
    public List<OnlineAlgoliaPlace> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return outcome.get(timeout, unit);
    }
}
