package com.evnobex.ble.utils;

import com.evnobex.smartactivity.ConfigNet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi configuration frame sent to a device over BLE: the same frame that ConfigNet sends over
 * TCP (header 77 73 74 70 34 33 7F, SSID, 7F, password, 7F, 0D), as bytes in 20-byte chunks.
 */
public class BleConfigWiFiNet {
    private static final int CHUNK_SIZE = 20;

    public List<byte[]> getConfigSSIDAndPassword(String SSID, String Password) {
        byte[] frame = ConfigNet.hexToByteArray("7773747034337F" + ConfigNet.stringToHexString(SSID)
                + "7F" + ConfigNet.stringToHexString(Password) + "7F0D");
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < frame.length; start += CHUNK_SIZE) {
            chunks.add(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + CHUNK_SIZE)));
        }
        return chunks;
    }
}
