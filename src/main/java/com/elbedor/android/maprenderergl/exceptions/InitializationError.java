/*
 * Unchecked, so start-up failures propagate without throws clauses; the cause, if given, is kept.
 */
package com.elbedor.android.maprenderergl.exceptions;

/**
 * The native renderer could not be started or called.
 */
public class InitializationError extends RuntimeException {

    public InitializationError(String message) {
        super(message);
    }

    public InitializationError(String message, Throwable cause) {
        super(message, cause);
    }
}
