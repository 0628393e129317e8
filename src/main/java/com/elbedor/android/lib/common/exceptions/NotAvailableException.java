/*
 * Checked exception for something that is not available, built from a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

public class NotAvailableException extends ElbedorException {

    private static final long serialVersionUID = 1L;

    public NotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    public NotAvailableException(Throwable cause) {
        super(cause);
    }

}
