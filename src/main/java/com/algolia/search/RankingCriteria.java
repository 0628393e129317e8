/*
 * Six constants with no behaviour: two about typos, one about word position, one for proximity and
 * two scores.
 */
package com.algolia.search;

/**
 * The criteria hits can be sorted by, in the order given to Index.setRankingOrder.
 */
public enum RankingCriteria {
    NUMBER_OF_TYPOS,
    POSITION_OF_FIRST_TYPO,
    POSITION_OF_FIRST_MATCHED_WORD,
    PROXIMITY,
    SCORE_INDEXING_TIME,
    SCORE_GEO_DISTANCE
}
