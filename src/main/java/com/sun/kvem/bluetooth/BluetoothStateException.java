package com.sun.kvem.bluetooth;

import java.io.IOException;

/**
 * Thrown when the local Bluetooth device cannot serve a request in its present state.
 */
public class BluetoothStateException extends IOException {

    public BluetoothStateException(String msg) {
        super(msg);
    }
}
