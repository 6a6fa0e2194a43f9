/*
 * Bound service whose binder asks BleManager to connect to the device in
 * SmartNeutralApplication.bleDevice and broadcasts the outcome, while connect start and disconnect
 * are only logged. A client binds, gets the ClientBinder from onBind and calls startConnect, after
 * which the callbacks run and pass their text to broadcast.
 */
package com.evnobex.netmsg;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evnobex.SmartNeutralApplication;
import com.evnobex.ble.BleManager;
import com.evnobex.ble.callback.BleGattCallback;
import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.exception.BleException;

/**
 * Connects the chosen device (SmartNeutralApplication.bleDevice) for detection and broadcasts the
 * outcome on com.servicecallback.content as the "message" extra.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";
    private final ClientBinder binder = new ClientBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void broadcast(String message) {
        Intent intent = new Intent("com.servicecallback.content");
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    public class ClientBinder extends Binder {

        public void startConnect() {
            // The static bleDevice is read when startConnect runs and again in onStartConnect, so
            // it must already hold the chosen device.
            BleManager.getInstance().connect(SmartNeutralApplication.bleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    Log.d(TAG, "onStartConnect: " + SmartNeutralApplication.bleDevice.getName());
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    // Failure and success share the message extra, so receivers tell them apart
                    // only by the text, which carries the exception message or the device name.
                    broadcast("Ble本地登陆失败:" + exception.getMessage());
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    broadcast("Ble本地登陆成功:" + bleDevice.getName());
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                           BluetoothGatt gatt, int status) {
                    Log.d(TAG, "onDisConnected: " + device.getName());
                }
            });
        }
    }
}
