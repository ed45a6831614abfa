package com.sun.kvem.jsr082.impl.bluetooth;

/**
 * Bluetooth enabling helpers; not supported here.
 */
public class BTEnableAlert {

    /**
     * Not supported.
     * @return always false
     */
    static boolean checkAndEnableBluetooth() {
        // Callers always get false; nothing here enables Bluetooth.
        return false;
    }

    /**
     * Not supported.
     * @return always false
     */
    public static boolean setDeviceDiscoverable() {
        return false;
    }

}
