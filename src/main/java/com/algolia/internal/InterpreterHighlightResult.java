/*
 * Plain data holder with two public fields and no logic; nothing is computed here.
 */
package com.algolia.internal;

/**
 * A text with its matches enclosed in the highlight prefix and suffix.
 */
public class InterpreterHighlightResult {
    public String highlightedText;
    /** How many of the given query words occur in the text. */
    public int queryWordsMatched;
}
