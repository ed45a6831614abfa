package com.sun.kvem.bluetooth;

import com.sun.kvem.jsr082.bluetooth.BCCFactory;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.BCC;

/**
 * The local Bluetooth device. The first call of getLocalDevice starts the Bluetooth support
 * through the controller (BCC).
 */
public class LocalDevice {

    /**
     * Created on the first successful getLocalDevice. If getBCC throws, this stays null and the
     * next call tries again.
     */
    private static LocalDevice localDevice;

    private final BCC bcc;
    private final DiscoveryAgentImpl discoveryAgent;

    private LocalDevice(BCC bcc) {
        this.bcc = bcc;
        // created here so that incoming connections always find an agent in the controller
        discoveryAgent = new DiscoveryAgentImpl(bcc);
    }

    public static synchronized LocalDevice getLocalDevice() throws BluetoothStateException {
        if (localDevice == null) {
            localDevice = new LocalDevice(BCCFactory.getBCC());
        }
        return localDevice;
    }

    public DiscoveryAgentImpl getDiscoveryAgent() {
        return discoveryAgent;
    }

    public boolean setDiscoverable(int mode) throws BluetoothStateException {
        // Accepts 0 or one of the 64 values from 0x9E8B00 to 0x9E8B3F; any other value throws
        // IllegalArgumentException.
        if (mode != 0 && (mode < 0x9E8B00 || mode > 0x9E8B3F)) {
            throw new IllegalArgumentException("invalid discoverable mode: " + mode);
        }
        return bcc.setBTDeviceAccessCode(mode);
    }

    public int getDiscoverable() {
        return bcc.getDiscoverable();
    }

    public String getBluetoothAddress() {
        return bcc.getBluetoothAddress();
    }
}
