/*
 * Keeps one Connection per device address, each a GATT callback that reposts every event onto the
 * main thread, so the connection map, each connection's state and all client callbacks are touched
 * from that one thread. A caller runs init first, then scan to find BleDevices, then connect, and
 * only once services are discovered notify, stopNotify or write, which look their characteristic
 * up in those services. Each Connection has a single timeout slot shared by a notify enable and a
 * write, and a Write object that sends its packets one by one as onCharacteristicWrite reports
 * each one taken.
 */
package com.evnobex.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evnobex.ble.callback.BleGattCallback;
import com.evnobex.ble.callback.BleNotifyCallback;
import com.evnobex.ble.callback.BleScanCallback;
import com.evnobex.ble.callback.BleWriteCallback;
import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.exception.BleException;
import com.evnobex.ble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for, connects to, and notifies and writes on BLE devices through Android's Bluetooth
 * classes. Every callback arrives on the main thread. A write goes in 20-byte packets, one after
 * the other; a notify or a write that gets no answer within the operate timeout fails; a device
 * that drops its connection is connected again after the reconnect interval, up to the reconnect
 * count.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * The standard descriptor a client writes to switch a characteristic's notifications on or
     * off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Largest slice that write sends in one writeCharacteristic call.
     */
    private static final int PACKET_SIZE = 20;
    private static BleManager instance;

    /**
     * Reposted GATT events, scan results, timeouts and reconnects all run through this main-looper
     * handler, which keeps the state below single-threaded.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC address; connect adds an entry, and an entry is removed when connect replaces
     * it or when its reconnects run out.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Default rule, so scan works before initScanRule is called and stops after the default
     * timeout.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    /**
     * Milliseconds a notify enable or a packet write may wait for its GATT callback before
     * failing.
     */
    private long operateTimeout = 5000;

    /**
     * Lazily created single instance; synchronized so two threads asking at once get the same
     * object.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Must run before scanning or connecting: until then bluetoothAdapter is null, so isBlueEnable
     * is false, scan finishes empty and connect fails.
     */
    public void init(Application app) {
        context = app;
        bluetoothAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /**
     * count is how many reconnects may follow consecutive drops before the connection is given up;
     * interval is the wait in milliseconds before each one.
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the adapter to switch Bluetooth on; does nothing before init.
     */
    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    /**
     * Scans for the rule's timeout, then reports each device found once, with its latest RSSI. With
     * Bluetooth off the scan fails to start and finishes at once with no devices.
     */
    public void scan(final BleScanCallback callback) {
        // The scanner is only requested with Bluetooth on; otherwise it stays null and the early
        // return below reports a failed start.
        final BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // Insertion-ordered and keyed by MAC, so the final list holds each device once in the
        // order first seen, with the RSSI of its latest advertisement because put replaces the
        // value.
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        if (scanner == null) {
            callback.onScanStarted(false);
            callback.onScanFinished(new ArrayList<BleDevice>());
            return;
        }
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Scan results arrive off the main thread; posting keeps found touched only on the
                // main thread, where the stop runnable also reads it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                        callback.onLeScan(device);
                        // put returns null only for a MAC not seen before, so onScanning fires
                        // once per device while onLeScan fires for every advertisement.
                        if (found.put(device.getMac(), device) == null) {
                            callback.onScanning(device);
                        }
                    }
                });
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        // Stops the scan once the rule's timeout has passed and hands the caller a new list built
        // from the devices found.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                debug("scan finished: " + found.size() + " devices");
                callback.onScanFinished(new ArrayList<>(found.values()));
            }
        }, scanRuleConfig.getScanTimeOut());
    }

    /**
     * Connects to the device, closing any earlier connection to it, and reports success once its
     * services are discovered.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // The old connection is dropped and closed even when Bluetooth turns out to be off below,
        // so the map never holds two connections for one device.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException("Bluetooth is off"));
            return;
        }
        // The connection is in the map before open, so calls made from onStartConnect and the
        // first GATT events find it.
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        connection.open();
    }

    /**
     * Switches notifications on for the characteristic, writing its client configuration
     * descriptor; each value notified afterwards goes to callback.onCharacteristicChanged.
     */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify,
                       final BleNotifyCallback callback) {
        // connection is null for a device never connected; characteristic then returns null and
        // the descriptor check below reports the failure.
        final Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_notify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // setCharacteristicNotification only makes this side deliver the values; the device starts
        // sending them once the descriptor write below succeeds.
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify not supported: " + uuid_notify));
            return;
        }
        // Registered before the descriptor write, so values notified as soon as the device is
        // enabled already reach the callback; keyed by characteristic UUID, so a second notify on
        // the same characteristic replaces the first callback.
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        // enabling marks the notify that waits for onDescriptorWrite; the timeout clears it, so a
        // late answer is ignored.
        connection.enabling = callback;
        // Uses the connection's single timeout slot, so any write timeout still pending is
        // cancelled.
        connection.startTimeout(new Runnable() {
            @Override
            public void run() {
                connection.enabling = null;
                callback.onNotifyFailure(new BleException("notify timeout"));
            }
        });
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // writeDescriptor returns false when the request is not queued, in which case no
        // onDescriptorWrite will come, so the timeout is cancelled and the failure reported at
        // once.
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.clearTimeout();
            connection.enabling = null;
            callback.onNotifyFailure(new BleException("descriptor write refused"));
        }
    }

    /**
     * Switches notifications off for the characteristic; values notified afterwards are dropped.
     */
    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_notify);
        if (characteristic == null) {
            return false;
        }
        // Removed first, so values stop reaching the callback even when switching off fails below.
        connection.notifyCallbacks.remove(characteristic.getUuid());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!connection.gatt.setCharacteristicNotification(characteristic, false) || descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Returns whether the disable write was queued; the device's answer is not awaited.
        return connection.gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes the data in packets of 20 bytes, each after the device took the one before.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data,
                      BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuid_service, uuid_write);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("no characteristic " + uuid_write));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        // Slices the data into PACKET_SIZE pieces: 45 bytes give copies of bytes 0 to 19, 20 to 39
        // and 40 to 44.
        for (int start = 0; start < data.length; start += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + PACKET_SIZE)));
        }
        // Stored on the connection so onCharacteristicWrite finds this Write to report each packet
        // to.
        connection.writing = new Write(connection, characteristic, packets, callback);
        connection.writing.send();
    }

    /**
     * Null when there is no connection, when services are not yet discovered (connected is set
     * only then), or when the service or characteristic is absent; UUID.fromString throws
     * IllegalArgumentException for a malformed string.
     */
    private BluetoothGattCharacteristic characteristic(Connection connection, String uuid_service,
                                                       String uuid_characteristic) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
    }

    private void debug(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    /** One device's GATT connection; the GATT callbacks are handed on to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        /**
         * Notified values are dispatched by characteristic UUID to the callback that notify
         * registered.
         */
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        /**
         * True only between a successful service discovery and the next drop; characteristic
         * lookups require it.
         */
        boolean connected;
        /**
         * Reconnects scheduled since the last successful service discovery, which resets it to 0.
         */
        int reconnects;
        BleNotifyCallback enabling;
        Write writing;
        /**
         * The one pending operate timeout, kept so clearTimeout can cancel it.
         */
        private Runnable timeout;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            callback.onStartConnect();
            // autoConnect false makes a direct connection attempt; gatt is replaced on every
            // reconnect, the dropped one having been closed in disconnected.
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void close() {
            clearTimeout();
            // Removes the runnables posted with this connection as token, that is queued GATT
            // events and a scheduled reconnect, so none of them runs after close.
            mainHandler.removeCallbacksAndMessages(this);
            gatt.close();
        }

        /**
         * Only one timeout runs at a time per connection; starting one cancels the previous.
         */
        void startTimeout(Runnable onTimeout) {
            clearTimeout();
            timeout = onTimeout;
            mainHandler.postDelayed(onTimeout, operateTimeout);
        }

        void clearTimeout() {
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
                timeout = null;
            }
        }

        /**
         * Posting with this connection as token lets close remove events still queued; the current
         * uptime makes them run in arrival order as soon as possible.
         */
        private void onMain(Runnable runnable) {
            mainHandler.postAtTime(runnable, this, SystemClock.uptimeMillis());
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt changed, int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // The status argument is not looked at; only the new state decides, and
                    // success is reported later from onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        changed.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        disconnected(changed);
                    }
                }
            });
        }

        /**
         * Handles every drop, whether it ends an established connection, a connect attempt or a
         * failed discovery.
         */
        private void disconnected(BluetoothGatt dropped) {
            boolean wasConnected = connected;
            connected = false;
            dropped.close();
            debug("disconnected from " + device.getMac());
            // onDisConnected is only reported for a connection whose services had been discovered;
            // a failed attempt goes straight to the retry or failure below.
            if (wasConnected) {
                callback.onDisConnected(false, device, dropped, 0);
            }
            // Drops without a discovery in between count toward the limit: with a count of 3,
            // three reconnects are scheduled and the fourth such drop ends in onConnectFail.
            if (reconnects < reConnectCount) {
                reconnects++;
                mainHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        open();
                    }
                }, this, SystemClock.uptimeMillis() + reConnectInterval);
            } else {
                // Removed so that later notify or write calls find no connection.
                connections.remove(device.getMac());
                callback.onConnectFail(device, new BleException("disconnected from " + device.getMac()));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt discovered, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        reconnects = 0;
                        callback.onConnectSuccess(device, discovered, status);
                    } else {
                        // A failed discovery disconnects, and the resulting disconnected state
                        // goes through the reconnect logic in disconnected.
                        discovered.disconnect();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // A descriptor write with no notify waiting, such as one from stopNotify or
                    // one that already timed out, is ignored.
                    BleNotifyCallback notifyCallback = enabling;
                    if (notifyCallback == null) {
                        return;
                    }
                    clearTimeout();
                    enabling = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallback.onNotifyFailure(new BleException("descriptor write status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic,
                                          final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // An answer arriving after the Write has failed or finished finds writing null
                    // and is dropped.
                    if (writing != null) {
                        writing.written(status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            final UUID uuid = characteristic.getUuid();
            // Copied before posting so the runnable keeps this notification's bytes whatever later
            // happens to the passed array.
            final byte[] data = value.clone();
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                }
            });
        }

        /** Before API 33 the value comes in the characteristic alone. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(changed, characteristic, characteristic.getValue());
        }
    }

    /** A write in progress: the packets, and how many the device has taken. */
    private class Write {
        private final Connection connection;
        private final BluetoothGattCharacteristic characteristic;
        private final List<byte[]> packets;
        private final BleWriteCallback callback;
        private int sent;

        Write(Connection connection, BluetoothGattCharacteristic characteristic, List<byte[]> packets,
              BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        /**
         * Arms the timeout before the write, so a packet whose answer never comes fails after
         * operateTimeout.
         */
        void send() {
            connection.startTimeout(new Runnable() {
                @Override
                public void run() {
                    fail("write timeout");
                }
            });
            // sent is both the index of the next packet and the number the device has taken so
            // far.
            characteristic.setValue(packets.get(sent));
            if (!connection.gatt.writeCharacteristic(characteristic)) {
                fail("write refused");
            }
        }

        /**
         * For 45 bytes the callback gets onWriteSuccess with 1 of 3, 2 of 3 and 3 of 3, each with
         * its packet, and writing is cleared after the last.
         */
        void written(int status) {
            connection.clearTimeout();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("write status " + status);
                return;
            }
            sent++;
            callback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
            if (sent < packets.size()) {
                send();
            } else {
                connection.writing = null;
            }
        }

        /**
         * Clearing writing makes any later onCharacteristicWrite for this write be ignored.
         */
        private void fail(String reason) {
            connection.clearTimeout();
            connection.writing = null;
            callback.onWriteFailure(new BleException(reason));
        }
    }
}
