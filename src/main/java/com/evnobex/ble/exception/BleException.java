package com.evnobex.ble.exception;

/**
 * Why a BLE connection or operation failed.
 */
public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
