/*
 * Check hasID and hasPinLabel on the item to tell an object, a pin or nothing apart.
 */
package com.elbedor.android.maprenderergl.interfaces;

import com.elbedor.android.maprenderergl.entities.TouchableItem;

/**
 * Told what a single tap on the map hit.
 */
public interface TouchableItemTouchListener {
    void onTouchableItemTouched(TouchableItem item);
}
