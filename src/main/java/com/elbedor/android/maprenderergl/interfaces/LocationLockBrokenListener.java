/*
 * Single callback with no arguments; it carries no position or cause.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told when a gesture ends the location lock.
 */
public interface LocationLockBrokenListener {
    void onLocationLockBroken();
}
