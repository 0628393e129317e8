/*
 * Receives download progress as a current value against a maximum.
 */
package com.elbedor.android.lib.ui.listeners;

public interface FileDownloadProgressListener {
    public void publishProgress(int value, int max);
}
