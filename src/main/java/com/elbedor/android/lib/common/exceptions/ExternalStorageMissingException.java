/*
 * Checked exception, built from a message, for the case where external storage is absent.
 */
package com.elbedor.android.lib.common.exceptions;

public class ExternalStorageMissingException extends ElbedorException {

    private static final long serialVersionUID = 7626634980266155617L;

    public ExternalStorageMissingException(String detailMessage) {
        super(detailMessage);
    }

}
