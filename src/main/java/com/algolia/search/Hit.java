/*
 * Holds one search result in public fields that callers read and may change. The constructor fills
 * all of them in one call. The word arrays are copied into fresh ArrayLists, so later edits to
 * either side do not affect the other, while the match sequence array is kept by reference.
 * toString prints a subset of the fields for logging.
 */
package com.algolia.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One result of an offline search: the stored object and how it matched the query.
 */
public class Hit<T extends Indexable> {
    /** Indexing-time score of the object (higher comes first). */
    public int score;
    /** Total number of typos in the match. */
    public int distance;
    /** Distance in meters to the center of an around-location query. */
    public int geoDistance;
    /** Position of the first word matched with a typo. */
    public int firstApproxPosition;
    public T userData;
    /** Query words matched as whole words. */
    public List<String> matchedWords;
    /** Query words matched as prefixes of indexed words. */
    public List<String> matchedPrefixes;
    /** Sum of the distances between consecutive matched words. */
    public int proximityDistance;
    /** Position of the first matched word in the indexed text. */
    public int firstMatchedWord;
    /** Number of query words matched exactly. */
    public int nbExactWords;
    /** Opaque match description, handed back to the highlighter. */
    int[] _matchedWordSequence;

    public Hit(int score, int distance, int geoDistance, int firstApproxPosition, T userData,
               String[] matchedWords, String[] matchedPrefixes, int proximityDistance,
               int firstMatchedWord, int[] matchedWordSequence, int nbExactWords) {
        this.score = score;
        this.distance = distance;
        this.geoDistance = geoDistance;
        this.firstApproxPosition = firstApproxPosition;
        this.userData = userData;
        // A null array gives an empty list rather than null, so callers can iterate without a
        // check. Arrays.asList is wrapped in a new ArrayList because its view is fixed-size and
        // throws on add or remove.
        this.matchedWords = matchedWords == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(matchedWords));
        this.matchedPrefixes = matchedPrefixes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(matchedPrefixes));
        this.proximityDistance = proximityDistance;
        this.firstMatchedWord = firstMatchedWord;
        // Stored as the same array, not a copy, so later changes the caller makes to it show
        // through here.
        this._matchedWordSequence = matchedWordSequence;
        this.nbExactWords = nbExactWords;
    }

    @Override
    public String toString() {
        // Leaves out firstApproxPosition, proximityDistance, nbExactWords and the match sequence;
        // userData is printed through its own toString.
        return "Hit{score=" + score + ", typos=" + distance + ", geoDistance=" + geoDistance
                + ", words=" + matchedWords + ", prefixes=" + matchedPrefixes
                + ", firstMatchedWord=" + firstMatchedWord + ", userData=" + userData + "}";
    }
}
