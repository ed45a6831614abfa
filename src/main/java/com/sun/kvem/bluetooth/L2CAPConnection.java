package com.sun.kvem.bluetooth;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A packet connection over L2CAP: each send is received whole by one receive.
 */
public interface L2CAPConnection extends Connection {

    /**
     * Packet sizes in bytes: 672 by default and at least 48.
     */
    int DEFAULT_MTU = 672;
    int MINIMUM_MTU = 48;

    int getTransmitMTU() throws IOException;

    int getReceiveMTU() throws IOException;

    void send(byte[] data) throws IOException;

    /** Reads one packet into inBuf; the part that does not fit is lost. */
    int receive(byte[] inBuf) throws IOException;
}
