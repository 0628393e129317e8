/*
 * Holds one page of search hits together with the total hit count. The hits list starts empty and
 * is public, so the caller fills it after construction. toString prints both counts and then each
 * hit's own string form, separated by commas.
 */
package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

public class SearchResult<T extends Indexable> {
    public List<Hit<T>> hits;
    public int nbTotalHits;

    public SearchResult(int nbTotalHits) {
        this.hits = new ArrayList<Hit<T>>();
        this.nbTotalHits = nbTotalHits;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Search Result nbTotalHits:");
        builder.append(nbTotalHits);
        builder.append(", nbHits:");
        builder.append(hits.size());
        builder.append(", hits:");
        boolean first = true;
        // The first flag puts a separator only between hits, never before the first one.
        for (Hit<T> item: hits) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(item.toString());
            first = false;
        }

        return builder.toString();
    }
}
