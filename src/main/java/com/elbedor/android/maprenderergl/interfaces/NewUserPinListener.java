/*
 * The listener gets only the pressed position, as a GeoPoint.
 */
package com.elbedor.android.maprenderergl.interfaces;

import com.elbedor.android.maprenderergl.entities.GeoPoint;

/**
 * Told where a long press asked for a new user pin.
 */
public interface NewUserPinListener {
    void onNewUserPinCreated(GeoPoint location);
}
