/*
 * Callbacks reporting each chosen hub tag and the end of selection.
 */
package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.lib.hub.entities.HubTag;

public interface OnTagSelectedListener {

    void tagSelected(HubTag hubTag);
    void tagSelectionFinished();
}
