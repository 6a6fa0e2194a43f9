/*
 * Runs BleManager against a Robolectric stub device under a paused main looper, recording callback
 * names into one list so that each test can assert the exact order of events. The connect helper
 * and idleFor drive the looper clock by hand, so each test decides when posted work and delayed
 * retries actually run. The tests cover how writes are split into packets, how retries after a
 * dropped connection are limited, and how failures are reported.
 */
package com.evnobex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.evnobex.SmartNeutralApplication;
import com.evnobex.ble.callback.BleGattCallback;
import com.evnobex.ble.callback.BleNotifyCallback;
import com.evnobex.ble.callback.BleWriteCallback;
import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.exception.BleException;
import com.evnobex.stubs.WostonBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The BleManager rules that the device list rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final BleManager manager = BleManager.getInstance();
    /**
     * Each test compares the whole sequence, so an extra or reordered callback fails it.
     */
    private final List<String> events = new ArrayList<>();
    private WostonBleDevice stand_in;
    private BleDevice device;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication());
        // One reconnect attempt 5000 ms after a drop, and a 5000 ms operate timeout; the reconnect
        // test counts on these exact values.
        manager.setReConnectCount(1, 5000).setOperateTimeout(5000);
        // The stub advertises itself and accepts the app's connection; device wraps its
        // BluetoothDevice for the manager.
        stand_in = new WostonBleDevice("WOSTONPW-02", "00:11:22:33:44:02", -61);
        device = new BleDevice(stand_in.device, -61);
    }

    private void connect() {
        manager.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                events.add("start");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                events.add("fail");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt connected, int status) {
                // Kept so a test can change the write result on this connection's shadow.
                gatt = connected;
                events.add("connected");
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt dropped, int status) {
                events.add("disconnected");
            }
        });
        // A zero duration runs tasks already due without moving the clock, such as the connection
        // the stub posts, so connect returns already connected.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BleWriteCallback recordWrites() {
        return new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // Recorded as current/total:length; for example, the first of three 20-byte
                // packets gives 1/3:20.
                events.add(current + "/" + total + ":" + justWrite.length);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                events.add("write failed");
            }
        };
    }

    private String uuid(java.util.UUID uuid) {
        return uuid.toString();
    }

    @Test
    public void writeGoesIn20BytePacketsReportedWithCurrentAndTotal() {
        manager.enableBluetooth();
        connect();
        // 47 bytes in 20-byte packets gives three writes: 20, 20 and 47 − 40 = 7.
        manager.write(device, uuid(SmartNeutralApplication.ServiceUUid), uuid(SmartNeutralApplication.WriteUUid),
                new byte[47], recordWrites());
        idleFor(0);
        assertEquals(List.of("start", "connected", "1/3:20", "2/3:20", "3/3:7"), events);
        assertEquals(3, stand_in.packets.size());
        assertEquals(7, stand_in.packets.get(2).length);
    }

    @Test
    public void unexpectedDisconnectReconnectsAfterTheIntervalUpToTheCount() {
        manager.enableBluetooth();
        connect();
        stand_in.drop();
        // At 4999 ms the retry is not yet due; one more millisecond reaches the 5000 ms interval.
        idleFor(4999);
        assertEquals(1, stand_in.connections);
        idleFor(1);
        assertEquals(2, stand_in.connections);
        assertEquals(List.of("start", "connected", "disconnected", "start", "connected"), events);

        // A count of zero allows no retry, so the next drop ends in fail and the connection count
        // stays at 2.
        manager.setReConnectCount(0, 5000);
        stand_in.drop();
        idleFor(5000);
        assertEquals(2, stand_in.connections);
        assertEquals("fail", events.get(events.size() - 1));
    }

    @Test
    public void failingOperationsReportTheirFailure() {
        // Bluetooth is not enabled yet, so connect reports only fail, without start.
        connect();
        assertEquals(List.of("fail"), events);

        events.clear();
        manager.enableBluetooth();
        connect();
        // Notify is aimed at the write characteristic, which the stub gives only the write
        // property and no config descriptor, so it fails.
        manager.notify(device, uuid(SmartNeutralApplication.ServiceUUid), uuid(SmartNeutralApplication.WriteUUid),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        events.add("notifying");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        events.add("notify failed");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                    }
                });
        // Later characteristic writes on this connection are rejected as not permitted.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        manager.write(device, uuid(SmartNeutralApplication.ServiceUUid), uuid(SmartNeutralApplication.WriteUUid),
                new byte[5], recordWrites());
        // Covers the full 5000 ms operate timeout, so a callback that waits up to that long still
        // arrives before the assertions.
        idleFor(5000);
        assertEquals(List.of("start", "connected", "notify failed", "write failed"), events);
        assertTrue(stand_in.packets.isEmpty());
    }
}
