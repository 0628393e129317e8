/*
 * Base checked exception for this library, built from either a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

public class ElbedorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElbedorException(String detailMessage) {
        super(detailMessage);
    }

    public ElbedorException(Throwable cause) {
        super(cause);
    }

}
