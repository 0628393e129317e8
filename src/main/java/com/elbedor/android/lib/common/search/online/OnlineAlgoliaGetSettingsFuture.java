/*
 * Turns the callback-style reading of the online index settings into a blocking Future.
 * onSettingsReceived stores the JSON object and onGetSettingsFailed stores the AlgoliaException in
 * a shared OnlineAlgoliaOutcome. Either call opens the wait in get().
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The settings of the online index, to be waited for.
 * A failed request makes get() throw an ExecutionException carrying the AlgoliaException.
 */
public class OnlineAlgoliaGetSettingsFuture extends OnlineAlgoliaGetSettingsCompletionHandler implements Future<JSONObject> {

    /**
     * Single-use: the first callback opens the latch for good.
     */
    private final OnlineAlgoliaOutcome<JSONObject> outcome = new OnlineAlgoliaOutcome<>();

    @Override
    public void onSettingsReceived(JSONObject content) {
        outcome.succeed(content);
    }

    @Override
    public void onGetSettingsFailed(AlgoliaException e) {
        outcome.fail(e);
    }

    /**
     * This future cannot be cancelled; cancel does nothing and returns false. A get() without a
     * timeout waits until one of the callbacks arrives.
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
    public JSONObject get() throws InterruptedException, ExecutionException {
        return outcome.get();
    }

    @Override
    public JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return outcome.get(timeout, unit);
    }
}
