/*
 * A one-shot latch with a slot for a value and a slot for an error. succeed or fail stores its
 * argument and opens the latch. Both get() forms wait for that and then return the value or throw.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The answer of one online request, which the OnlineAlgolia*Future classes wait for: a result, or the
 * AlgoliaException that get() throws wrapped in an ExecutionException.
 */
class OnlineAlgoliaOutcome<T> {

    /**
     * The latch has a count of 1, so the first succeed or fail opens it. Each field is written
     * before countDown, so a thread returning from await sees it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private AlgoliaException error;

    void succeed(T content) {
        result = content;
        done.countDown();
    }

    void fail(AlgoliaException e) {
        error = e;
        done.countDown();
    }

    boolean isDone() {
        return done.getCount() == 0;
    }

    T get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A timed-out await returns false; for example get(2, SECONDS) with no answer throws "no
        // answer within 2 SECONDS".
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no answer within " + timeout + " " + unit);
        }
        return outcome();
    }

    private T outcome() throws ExecutionException {
        // The error is checked first, so if both slots were filled the exception wins. A success
        // with null content makes get() return null.
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
