/*
 * Builds a mutable ArrayList, sized to the given elements and filled in their order; calling it
 * with no elements gives an empty list.
 */
package com.elbedor.android.lib.db.util;

import java.util.ArrayList;
import java.util.Collections;

/** Small helpers for building lists. */
public final class Lists {

    private Lists() {
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<E>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
