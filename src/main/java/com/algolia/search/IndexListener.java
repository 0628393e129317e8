/*
 * Three callbacks, one per asynchronous Index operation. Each receives the index it came from, so
 * one listener can serve several indexes.
 */
package com.algolia.search;

import java.util.List;

/**
 * Receives the results of the asynchronous calls of an Index.
 */
public interface IndexListener<T extends Indexable> {

    void searchResult(Index<T> index, SearchResult<T> result, SearchQuery query);

    void batchSearchResults(Index<T> index, List<SearchResult<T>> results, List<SearchQuery> queries);

    void publishChangesResult(Index<T> index, String fileName, boolean success);
}
