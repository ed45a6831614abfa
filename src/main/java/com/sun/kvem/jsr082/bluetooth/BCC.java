/*
 * Declares what a Bluetooth controller implementation must provide: the local address, friendly
 * name, device class and discoverable mode, device inquiry through a discovery agent and listener,
 * and per-remote-device checks for trust, authorization, authentication and encryption. It also
 * hands out L2CAP connections by name.
 */
package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.DeviceClass;
import com.sun.kvem.bluetooth.DiscoveryListener;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public interface BCC {
    void initialize() throws Exception;
    String getBluetoothAddress();
    String getFriendlyName();
    /**
     * Unlike the no-argument form above, looking up a remote device's name may throw IOException.
     */
    String getFriendlyName(RemoteDeviceImpl remoteDevice) throws IOException;
    DeviceClass getDeviceClass();
    void updateDeviceClass(int classOfDevice);
    int getDiscoverable();
    Hashtable getProperties();
    void startInquiry(DiscoveryAgentImpl discoveryAgent, DiscoveryListener discoveryListener, int accessCode);
    void cancelInquiry();
    boolean setBTDeviceAccessCode(int queryLevel) throws BluetoothStateException;
    boolean isTrustedDevice(RemoteDeviceImpl remoteDevice);
    boolean authorize(RemoteDeviceImpl remoteDevice, BluetoothConnection bluetoothConnection);
    boolean authenticate(RemoteDeviceImpl remoteDevice) throws IOException;
    /**
     * The on flag chooses whether encryption is switched on or off for this connection to the
     * remote device.
     */
    boolean encrypt(RemoteDeviceImpl remoteDevice, BluetoothConnection bluetoothConnection, boolean on) throws IOException;
    boolean isAuthenticated(RemoteDeviceImpl remoteDevice);
    boolean isEncrypted(RemoteDeviceImpl remoteDevice);
    void setDiscoveryAgent(DiscoveryAgentImpl discoveryAgentImpl);
    Connection getL2CAPConnection( String name ) throws IOException;
}
