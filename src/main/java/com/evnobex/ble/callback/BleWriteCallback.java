package com.evnobex.ble.callback;

import com.evnobex.ble.exception.BleException;

/**
 * A write's progress, on the main thread: one onWriteSuccess for each packet the device took,
 * counted from 1 up to the total, or one onWriteFailure.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
