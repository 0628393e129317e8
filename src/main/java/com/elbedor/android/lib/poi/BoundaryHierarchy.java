package com.elbedor.android.lib.poi;

import android.os.Parcelable;

/**
 * The boundaries (districts, cities, regions...) a place lies in, offline or online.
 */
public interface BoundaryHierarchy extends Parcelable {

    /**
     * @return a short human readable description of where the place lies, or null
     */
    String getBoundaryDescription();
}
