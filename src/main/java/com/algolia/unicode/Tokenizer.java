/*
 * Splits text into runs of characters that the normalizer classes as alphanumeric, separated by
 * runs of everything else. Each method reuses the one shared builder and clears it first, so a
 * single instance must not run two calls at once.
 */
package com.algolia.unicode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tokenizer {
    private StringBuilder tokenBuilder = new StringBuilder();
    private StringNormalizer normalizer;

    public Tokenizer() throws IOException {
        normalizer = new StringNormalizer();
    }

    public Tokenizer(StringNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    /**
     * Collapses each separator run after a word to one space and drops leading and trailing
     * separators. For "a, b!", the comma adds a space, the blank adds nothing, and the trailing
     * "!" space is trimmed, giving "a b".
     */
    public final String normalizeSep(String input) throws IOException {
        tokenBuilder.setLength(0);
        boolean lastIsAlnum = false;
        for (int i = 0; i < input.length(); i++) {
            char chr = input.charAt(i);
            boolean newIsAlnum = normalizer.isAlphaNum(chr);
            if (newIsAlnum) {
                tokenBuilder.append(chr);
            } else if (lastIsAlnum) {
                tokenBuilder.append(' ');
            }
            lastIsAlnum = newIsAlnum;
        }
        // A trailing separator run always leaves exactly one space, which is removed here; an
        // all-separator input leaves the builder empty.
        if (tokenBuilder.length() > 0 && !lastIsAlnum) {
            tokenBuilder.setLength(tokenBuilder.length() - 1);
        }
        return tokenBuilder.toString();
    }

    public final List<String> tokenizeNoSep(String input) throws IOException {
        List<String> result = new ArrayList<String>();
        tokenBuilder.setLength(0);
        // Starting true with an empty builder lets the flush test pass harmlessly on leading
        // separators.
        boolean lastIsAlnum = true;
        for (int i = 0; i < input.length(); i++) {
            char chr = input.charAt(i);
            boolean newIsAlnum = normalizer.isAlphaNum(chr);
            // Fires only on an alphanumeric-to-separator transition, so "ab, c" yields ["ab", "c"]
            // with separators discarded.
            if (newIsAlnum != lastIsAlnum && lastIsAlnum && tokenBuilder.length() > 0) {
                result.add(tokenBuilder.toString());
                tokenBuilder.setLength(0);
            }
            lastIsAlnum = newIsAlnum;
            if (newIsAlnum) {
                tokenBuilder.append(chr);
            }
        }
        if (tokenBuilder.length() > 0 && lastIsAlnum) {
            result.add(tokenBuilder.toString());
        }
        return result;
    }

    public final List<Token> tokenize(String input) throws IOException {
        List<Token> result = new ArrayList<Token>();
        tokenBuilder.setLength(0);
        // Starting true with an empty builder means the first character never produces an empty
        // token.
        boolean lastIsAlnum = true;
        for (int i = 0; i < input.length(); i++) {
            char chr = input.charAt(i);
            boolean newIsAlnum = normalizer.isAlphaNum(chr);
            // Flushes on every class change, so "ab, c" yields "ab", ", " marked as separator,
            // then "c"; concatenating the contents rebuilds the input.
            if (newIsAlnum != lastIsAlnum && tokenBuilder.length() > 0) {
                Token newToken = new Token();
                newToken.content = tokenBuilder.toString();
                newToken.isSeparator = lastIsAlnum == false;
                result.add(newToken);
                tokenBuilder.setLength(0);
            }
            lastIsAlnum = newIsAlnum;
            tokenBuilder.append(chr);
        }
        if (tokenBuilder.length() > 0) {
            Token newToken = new Token();
            newToken.content = tokenBuilder.toString();
            newToken.isSeparator = lastIsAlnum == false;
            result.add(newToken);
        }
        return result;
    }
}
