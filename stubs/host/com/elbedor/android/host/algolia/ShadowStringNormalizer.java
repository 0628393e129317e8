package com.elbedor.android.host.algolia;

import com.algolia.unicode.StringNormalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the text normalizer of the closed native library "algoliasearch" (the natives of
 * com.algolia.unicode.StringNormalizer) under Robolectric: Unicode case mapping, letters and
 * digits as alphanumeric, and normalization to lower case without accents (soft normalization
 * keeps the case).
 */
@Implements(StringNormalizer.class)
public class ShadowStringNormalizer {

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void deinit() {
    }

    @Implementation
    protected char getUpperCase(char c) {
        return Character.toUpperCase(c);
    }

    @Implementation
    protected char getLowerCase(char c) {
        return Character.toLowerCase(c);
    }

    @Implementation
    protected boolean isAlphaNum(char c) {
        return Text.isAlphaNum(c);
    }

    @Implementation
    protected String normalize(String str, boolean softNormalization) {
        if (!softNormalization) {
            return Text.normalize(str);
        }
        String d = java.text.Normalizer.normalize(str, java.text.Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(d.length());
        for (int i = 0; i < d.length(); i++) {
            if (Character.getType(d.charAt(i)) != Character.NON_SPACING_MARK) {
                b.append(d.charAt(i));
            }
        }
        return b.toString();
    }
}
