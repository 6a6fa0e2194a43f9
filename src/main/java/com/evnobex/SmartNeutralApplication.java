package com.evnobex;

import android.app.Application;

import com.evnobex.ble.BleManager;
import com.evnobex.ble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The application, and the state that its screens share: the BLE manager, the devices found by the
 * last scan and the one chosen, the Wi-Fi names seen, the device's GATT and TCP addresses, and the
 * last date range chosen.
 */
public class SmartNeutralApplication extends Application {
    public static BleManager bleManager;
    public static BleDevice bleDevice;
    public static final List<BleDevice> scanResultLists = new ArrayList<>();
    public static final List<String> SSIDList = new ArrayList<>();

    /** The device's GATT service, the characteristic it notifies on and the one it is written on. */
    public static UUID ServiceUUid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static UUID NotifyUUid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static UUID WriteUUid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /**
     * Where DeviceNetConfig reaches the device over TCP: its access point's address, unless the
     * system property evnobex.deviceHost names another (the build's test runs name 127.0.0.1).
     */
    public static String DeviceHost = System.getProperty("evnobex.deviceHost", "192.168.4.1");
    public static int DevicePort = 8080;

    public static String HistorySelectdStarTime;
    public static String HistorySelectdEndTime;

    private static String IsLocal;

    public static void set_IsLocal(String isLocal) {
        IsLocal = isLocal;
    }
}
