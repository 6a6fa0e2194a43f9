package com.evnobex.netmsg.Comon;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi networks that the phone sees.
 */
public class WifiUtils {
    private final WifiManager wifiManager;

    public WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The results of the latest Wi-Fi scan, one for each access point. */
    public List<ScanResult> getWifiList() {
        return wifiManager.getScanResults();
    }
}
