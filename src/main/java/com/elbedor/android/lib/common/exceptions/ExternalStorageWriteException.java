package com.elbedor.android.lib.common.exceptions;

/**
 * Wraps the underlying exception as its cause. It extends Exception, not ElbedorException.
 */
public class ExternalStorageWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExternalStorageWriteException(Exception e) {
        super(e);
    }

}
