// Stand-in for a WOSTON measuring device over BLE (the device is not rebuilt here), on Robolectric's
// Bluetooth shadows. It advertises under a name and address with an RSSI, accepts the app's GATT
// connection, serves SmartNeutralApplication's service with its notify and write characteristics,
// collects the bytes written, and when a whole configuration frame has arrived records its SSID
// and password and notifies "wstp43", 0x7F, "success". It can also drop the connection.
package com.evnobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evnobex.SmartNeutralApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WostonBleDevice {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] SUCCESS_REPLY = "wstp43\u007Fsuccess".getBytes(StandardCharsets.ISO_8859_1);

    public final BluetoothDevice device;
    /** SSID and password of each whole frame received, in order. */
    public final List<String[]> received = new ArrayList<>();
    /** Every packet written to the write characteristic, in order. */
    public final List<byte[]> packets = new ArrayList<>();
    public int connections;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;

    public WostonBleDevice(String name, String address, int rssi) {
        Context context = RuntimeEnvironment.getApplication();
        android.bluetooth.BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SmartNeutralApplication.ServiceUUid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(SmartNeutralApplication.NotifyUUid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(SmartNeutralApplication.WriteUUid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Peer());
        gatt = newGatt;
        notifying = false;
        frame.reset();
        connections++;
        main.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** Drops the connection, as a device that goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The device's side of the link: it sees what the app writes, then hands each answer on. */
    private class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue();
            packets.add(packet);
            frame.writeBytes(packet);
            app.onCharacteristicWrite(g, characteristic, status);
            String[] ssidAndPassword = WostonTcpDevice.parseFrame(frame.toByteArray());
            if (ssidAndPassword != null) {
                received.add(ssidAndPassword);
                frame.reset();
                if (notifying) {
                    main.post(() -> app.onCharacteristicChanged(g, notifyCharacteristic, SUCCESS_REPLY));
                }
            }
        }
    }
}
