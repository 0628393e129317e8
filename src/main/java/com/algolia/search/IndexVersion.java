/*
 * Constants listed in increasing version-number order, so ordinal() comparisons follow that order.
 */
package com.algolia.search;

/**
 * The file format an index is published in.
 */
public enum IndexVersion {
    ALGOLIA_SEARCH_1_0,
    ALGOLIA_SEARCH_1_1,
    ALGOLIA_SEARCH_2_0,
    ALGOLIA_SEARCH_2_1,
    ALGOLIA_SEARCH_2_2
}
