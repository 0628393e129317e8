/*
 * Wraps a natively loaded library, loaded once per class load, whose init and deinit calls bracket
 * each instance's native state; character case mapping, alphanumeric tests and string
 * normalization all run in native code.
 */
package com.algolia.unicode;

public class StringNormalizer {
    private int cPtr;

    static {
        System.loadLibrary("algoliasearch");
    }

    public StringNormalizer() {
        init();
    }

    public void finalize() {
        deinit();
    }

    public native char getUpperCase(char c);

    public native char getLowerCase(char c);

    public native boolean isAlphaNum(char c);

    public native String normalize(String str, boolean softNormalization);

    native void deinit();

    native void init();
}
