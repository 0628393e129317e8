/*
 * One callback carrying the message text and whether the error is fatal.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Receives errors the native renderer reports.
 */
public interface ErrorListener {
    void reportError(String error, boolean fatal);
}
