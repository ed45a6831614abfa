/*
 * Adds Bluetooth state to a generic Connection: server or client side, the remote device, and
 * encryption and authorization flags.
 */
package com.sun.kvem.jsr082.bluetooth;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface BluetoothConnection extends Connection {

    boolean isServerSide();

    RemoteDeviceImpl getRemoteDevice() throws IOException;

    boolean isEncrypted();
    void setEncrypted(boolean newVal);

    boolean isAuthorized();
    void setAuthorized();

}
