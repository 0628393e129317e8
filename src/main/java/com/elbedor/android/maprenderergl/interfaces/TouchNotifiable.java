/*
 * No-argument callback; it carries neither the position nor the event.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told whenever the map view is touched.
 */
public interface TouchNotifiable {
    void notifyOnTouch();
}
