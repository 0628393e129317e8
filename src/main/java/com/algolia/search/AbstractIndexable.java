/*
 * Gives Indexable implementations neutral defaults: comparison, class version and both coordinates
 * return 0, and getTags returns null.
 */
package com.algolia.search;

import java.util.List;

public abstract class AbstractIndexable implements Indexable {
    public int compare(Indexable b) {
	return 0;
    }
    public int classVersion() {
	return 0;
    }
    public float getLatitude() {
	return 0;
    }
    public float getLongitude() {
	return 0;
    }

    public List<String> getTags() {
	return null;
    }
}
