package com.evnobex.ble.callback;

import com.evnobex.ble.data.BleDevice;

import java.util.List;

/**
 * A scan's progress, on the main thread: onLeScan for every advertisement, onScanning for each
 * device the first time it is seen, and onScanFinished with every device once the scan stops.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onLeScan(BleDevice bleDevice);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
