/*
 * Adds nothing to Runnable except the abstract redeclaration. Because run() comes on the
 * renderer's thread, any view work inside it has to be posted to the UI thread.
 */
package com.elbedor.android.lib.common;

/**
 * A callback handed to the native map renderer, which calls run() on its own thread (not the UI
 * thread) when the requested operation, e.g. a camera animation, has finished.
 */
public abstract class JNICallback implements Runnable {

    @Override
    public abstract void run();
}
