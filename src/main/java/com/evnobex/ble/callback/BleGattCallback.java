package com.evnobex.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.exception.BleException;

/**
 * A connection's progress, on the main thread. onConnectSuccess comes once the device's services
 * are discovered.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                        BluetoothGatt gatt, int status);
}
