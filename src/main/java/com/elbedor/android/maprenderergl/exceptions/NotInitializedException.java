/*
 * Checked, unlike InitializationError, so callers must catch or declare it. It wraps either a
 * message or a cause.
 */
package com.elbedor.android.maprenderergl.exceptions;

/**
 * The map view's native client is not (or no longer) there to answer.
 */
public class NotInitializedException extends Exception {

    public NotInitializedException(String message) {
        super(message);
    }

    public NotInitializedException(Throwable cause) {
        super(cause);
    }
}
