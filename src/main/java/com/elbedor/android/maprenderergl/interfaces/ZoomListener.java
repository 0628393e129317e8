/*
 * The zoom level arrives as an int and the accuracy as a double.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told the zoom level and the accuracy (metres per pixel) after the camera changed.
 */
public interface ZoomListener {
    void onChangedZoomlevel(int zoomlevel, double accuracy);
}
