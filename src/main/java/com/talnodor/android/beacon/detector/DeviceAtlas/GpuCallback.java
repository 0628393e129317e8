/*
 * Base for receivers of GPU properties; collectStats does nothing unless a subclass overrides it.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

abstract class GpuCallback {
    protected void collectStats(GpuProperties gpuProps) {
    }
}
