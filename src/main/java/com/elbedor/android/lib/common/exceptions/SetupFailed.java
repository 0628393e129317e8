/*
 * Checked exception for a setup that failed, built from a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

public class SetupFailed extends ElbedorException {

    private static final long serialVersionUID = -3446452028787375064L;

    public SetupFailed(String detailMessage) {
        super(detailMessage);
    }

    public SetupFailed(Throwable cause) {
        super(cause);
    }

}
