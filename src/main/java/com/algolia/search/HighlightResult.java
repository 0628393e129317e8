/*
 * Holds highlighted text, how fully it matched as a Level, and how many query words matched; only
 * same-package code can construct it.
 */
package com.algolia.search;

public class HighlightResult {
    public enum Level {
	NO_MATCH,
	PARTIAL_MATCH,
	FULL_MATCH
    }
    HighlightResult(String highlightedText, Level textMatchedLevel, int queryWordsMatched) {
	this.highlightedText= highlightedText;
	this.textMatchedLevel = textMatchedLevel;
	this.queryWordsMatched = queryWordsMatched;
    }
    
    public String highlightedText;
    public Level  textMatchedLevel;
    public int queryWordsMatched;
    
};
