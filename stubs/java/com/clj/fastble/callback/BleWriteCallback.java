/*
 * Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback: the outcome of a write, on the
 * main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    /** After each packet: current of total packets (1-based), and the bytes of that packet. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
