/*
 * Plain mutable record with public fields and no logic. Its fields mirror the constructor
 * parameters of Hit, except content, which Hit does not take.
 */
package com.algolia.internal;

import com.algolia.search.Deserializer;

/**
 * One hit as the index interpreter returns it; see com.algolia.search.Hit for the meanings.
 */
public class InterpreterHit {
    public int score;
    public int distance;
    public int geoDistance;
    public int firstApproxPosition;
    public Deserializer userData;
    public String[] matchedWords;
    public String[] matchedPrefixes;
    public int proximityDistance;
    public int firstMatchedWord;
    public int[] matchedWordSequence;
    public int nbExactWords;
    /** Text content of the entry, for indexes of the first format. */
    public String content;
}
