package com.evnobex.ble.callback;

import com.evnobex.ble.exception.BleException;

/**
 * Whether notifications were switched on, and each value that the device then notifies, on the main
 * thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
