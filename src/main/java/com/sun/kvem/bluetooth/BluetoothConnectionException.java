/*
 * Carries one of the six status constants next to the message, and the constructor rejects any
 * other code.
 */
package com.sun.kvem.bluetooth;

import java.io.IOException;

/**
 * Thrown when a Bluetooth connection cannot be opened; the status tells why.
 */
public class BluetoothConnectionException extends IOException {

    public static final int UNKNOWN_PSM = 1;
    public static final int SECURITY_BLOCK = 2;
    public static final int NO_RESOURCES = 3;
    public static final int FAILED_NOINFO = 4;
    public static final int TIMEOUT = 5;
    public static final int UNACCEPTABLE_PARAMS = 6;

    private int status;

    public BluetoothConnectionException(int error, String msg) {
        super(msg);
        // Only 1 to 6 pass; 0 or 7 throws IllegalArgumentException, so getStatus always returns
        // one of the constants.
        if (error < UNKNOWN_PSM || error > UNACCEPTABLE_PARAMS) {
            throw new IllegalArgumentException("invalid status: " + error);
        }
        status = error;
    }

    public int getStatus() {
        return status;
    }
}
