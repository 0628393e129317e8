/*
 * Adds only a message constructor and a fixed serialVersionUID; there is no constructor that takes
 * a cause.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * A checked exception raised when a call gets arguments it cannot work with.
 */
public class InvalidArgumentsException extends ElbedorException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentsException(String detailMessage) {
        super(detailMessage);
    }
}
