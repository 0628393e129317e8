package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.common.exceptions.ElbedorException;

/**
 * A downloaded map's files are of a version this app can't render.
 */
public class MapVersionUnsupportedException extends ElbedorException {

    private static final long serialVersionUID = 1L;

    public MapVersionUnsupportedException(String detailMessage) {
        super(detailMessage);
    }
}
