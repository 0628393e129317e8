/*
 * Single-method interface; interrupt takes no arguments and returns nothing.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * A queued task whose waiter can be released without it running.
 */
public interface Interruptible {
    void interrupt();
}
