/*
 * Two callbacks through which a search hands back either its result or its failure.
 */
package com.elbedor.android.lib.common.search;

/**
 * Receives the outcome of a search run by SearchManager, on the UI thread.
 */
public interface SearchResultListener {

    void onResult(ElbedorSearchResult result);

    /**
     * @param e the failure, or null when the search ended without a result
     */
    void onError(Exception e);
}
