/*
 * Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback: scan events, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Once for each device newly found by this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** When the scan times out or is cancelled, with every device it found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
