package com.evnobex.ble.utils;

/**
 * Hex text for bytes, as in logs.
 */
public class HexUtil {

    /** Two lower-case hex digits a byte, with no separator: {0x7F, 0x0D} gives 7f0d. */
    public static String formatHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
