package com.sun.midp.odd.devices.wince;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides WinCE devices detection and the IP address
 * under which the connected device can be accessed.
 */
public final class RapiClientService {

    static {
        // Loaded once per class, before any native method below can be called.
        System.loadLibrary("rapiclient");
    }

    /**
     * Constructor initializes the native RAPI client.
     */
    public RapiClientService() {
        // Native setup must run before getConnectedDeviceName or getDeviceAddress is used.
        initialize();
    }

    /**
     * Returns the IP address of the connected device, provided that its
     * name matches the given device name.
     *
     * @param hostname must be the unique device name of the connected device
     * @return the IP address that can be used with the device.
     * @throws IllegalArgumentException if no device with the given name
     * is connected
     * @see #getConnectedDeviceName
     */
    public String getDeviceHostName(String hostname) {
        // A null name never matches, so a missing device is reported as an invalid name rather
        // than a null address.
        String devname = getConnectedDeviceName();
        if (devname != null && devname.equals(hostname)) {
            try {
                // The native address is in network byte order, which is the form
                // InetAddress.getByAddress expects.
                return InetAddress.getByAddress(getDeviceAddress()).getHostAddress();
            } catch (UnknownHostException exc) {
                throw new RuntimeException("Unknown host returned from RAPI.",
                        exc);
            }
        } else {
            throw new IllegalArgumentException("Ivalid device name "
                    + hostname);
        }
    }

    private native void initialize();

    /**
     * Relies on getConnectedDeviceName throwing IllegalStateException or returning null when
     * nothing is connected.
     */
    public boolean isAnyDeviceConnected() {
        try {
            return getConnectedDeviceName() != null;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /**
     * Catches RuntimeException, so a name mismatch, an unresolved address and any other runtime
     * failure all read as not connected.
     */
    public boolean isDeviceConnected(String hostname) {
        try {
            getDeviceHostName(hostname);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Returns the name of the connected device. The device's name is unique
     * and we can use it to determine whether a remote client is truly
     * running on a device that is connected.
     *
     * @return the (unique) name of the connected device or null if not
     * available. null is never a possible device name.
     */
    public native String getConnectedDeviceName();

    /**
     * Returns the IP address (in network endianness) of the local device
     * as it should be usable from the current host.
     *
     * @return the device's IP address.
     */
    private native byte[] getDeviceAddress();

}
