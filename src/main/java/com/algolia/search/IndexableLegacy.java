/*
 * Adds a single conversion hook on top of Indexable, fed with the entry's text instead of
 * serialized data.
 */
package com.algolia.search;

/**
 * An Indexable that can be rebuilt from the text content of an index written by the first
 * versions of the library (binary version below 6).
 */
public interface IndexableLegacy extends Indexable {

    void convertFromAlgoliaV1(String content);
}
