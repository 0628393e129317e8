package com.elbedor.android.host.algolia;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the closed native library "algoliasearch": its text rules. Words are
 * runs of letters and digits; they are compared lower-cased and without accents; typos are
 * counted as optimal-string-alignment edits (insert, delete, replace, swap of neighbours).
 */
final class Text {

    private Text() {
    }

    static boolean isAlphaNum(char c) {
        return Character.isLetterOrDigit(c);
    }

    /** Lower case, accents off. */
    static String normalize(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(d.length());
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                b.append(Character.toLowerCase(c));
            }
        }
        return b.toString();
    }

    /** The words of s as written. */
    static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        if (s == null) {
            return words;
        }
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            boolean alnum = i < s.length() && isAlphaNum(s.charAt(i));
            if (alnum && start < 0) {
                start = i;
            } else if (!alnum && start >= 0) {
                words.add(s.substring(start, i));
                start = -1;
            }
        }
        return words;
    }

    /** Edit distance between a and b, or max + 1 when it is larger than max. */
    static int distance(String a, String b, int max) {
        if (Math.abs(a.length() - b.length()) > max) {
            return max + 1;
        }
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                }
                d[i][j] = v;
            }
        }
        return Math.min(d[a.length()][b.length()], max + 1);
    }
}
