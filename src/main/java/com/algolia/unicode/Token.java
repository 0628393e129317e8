/*
 * Plain mutable holder with two public fields and no logic.
 */
package com.algolia.unicode;

/**
 * A run of characters of one kind (alphanumeric or separator) produced by the Tokenizer.
 */
public class Token {
    public String content;
    public boolean isSeparator;
}
