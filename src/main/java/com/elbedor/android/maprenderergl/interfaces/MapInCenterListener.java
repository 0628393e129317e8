/*
 * Passes both ids, so a listener sees which map left and which arrived.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told when another map comes to the centre of the view (0 = none).
 */
public interface MapInCenterListener {
    void onMapInCenterChanged(int newMapID, int oldMapID);
}
