package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.ServiceRecord;

import javax.microedition.io.Connection;

/**
 * A Bluetooth server connection that exposes its service record and can refresh it.
 */
public interface BluetoothNotifier extends Connection {

    /*
     * Returns the ServiceRecord of this Bluetooth service.
     *
     * @return the corresponding ServiceRecord
     */

    ServiceRecord getServiceRecord();

    /*
     * Updates the ServiceRecord of this Bluetooth Service.
     */

    void updateServiceRecord();
}
