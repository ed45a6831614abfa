package com.sun.kvem.jsr082.bluetooth;

import java.io.IOException;

/**
 * A remote Bluetooth device, known by its address. Two objects with the same address are equal.
 */
public class RemoteDeviceImpl {

    private final String address;
    private String friendlyName;

    public RemoteDeviceImpl(String address) {
        // Upper-casing here makes equals and hashCode ignore case, matching the keys
        // DiscoveryAgentImpl uses.
        this.address = address.toUpperCase();
    }

    public String getBluetoothAddress() {
        return address;
    }

    /**
     * Returns the friendly name, asking the device again if alwaysAsk is set or it was never
     * read.
     */
    public String getFriendlyName(boolean alwaysAsk) throws IOException {
        // The name is cached after the first read. A failed read throws and leaves the cached
        // value as it was.
        if (alwaysAsk || friendlyName == null) {
            friendlyName = BCCFactory.getBCC().getFriendlyName(this);
        }
        return friendlyName;
    }

    public boolean authenticate() throws IOException {
        return BCCFactory.getBCC().authenticate(this);
    }

    public boolean authorize(BluetoothConnection conn) throws IOException {
        return BCCFactory.getBCC().authorize(this, conn);
    }

    public boolean encrypt(BluetoothConnection conn, boolean on) throws IOException {
        return BCCFactory.getBCC().encrypt(this, conn, on);
    }

    public boolean equals(Object obj) {
        return obj instanceof RemoteDeviceImpl
            && ((RemoteDeviceImpl) obj).address.equals(address);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return address;
    }
}
