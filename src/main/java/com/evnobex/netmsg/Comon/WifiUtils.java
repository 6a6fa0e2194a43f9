package com.evnobex.netmsg.Comon;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi networks that the phone sees.
 */
public class WifiUtils {
    private final WifiManager wifiManager;

    public WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The results of the latest Wi-Fi scan, one for each access point; empty before any scan. */
    public List<ScanResult> getWifiList() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results != null ? results : Collections.<ScanResult>emptyList();
    }
}
