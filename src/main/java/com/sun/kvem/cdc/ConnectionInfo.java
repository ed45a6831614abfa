package com.sun.kvem.cdc;

import com.sun.jme.toolkit.device.connection.rmiimpl.ConnectionImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ConnectionInfo extends ConnectionImpl {

    /**
     * Create an instance of a connection implementation. Sets the IP address of this ConnectionInfo
     * to the loopback ("localhost") address.
     */
    public ConnectionInfo() {
        super();
        setDeviceHostAddress(getLoopbackAddress());
    }

    /**
     * Returns the loopback address ("localhost").
     * @return The loopback address
     */
    private static InetAddress getLoopbackAddress() {
        InetAddress loopbackAddress = null;

        // The address is given as literal bytes with a host name attached, so no name lookup
        // happens.
        byte[] addr = {127, 0, 0, 1};

        try {
            loopbackAddress = InetAddress.getByAddress("localhost", addr);
        }
        catch (UnknownHostException ex) {
            //ignore
        }

        // getByAddress only fails on an illegal array length, so with four bytes this is not null.
        return loopbackAddress;
    }
}
