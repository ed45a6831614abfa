package com.sun.kvem.jsr082.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The link an OBEX session runs on (IrDA, or RFCOMM for btgoep). It moves whole OBEX packets.
 */
public interface ObexTransport extends Connection {

    /** Largest packet the transport takes. */
    int getMaximumPacketSize();

    /** Sends the first len bytes of packet, which is one OBEX packet. */
    void write(byte[] packet, int len) throws IOException;

    /** Reads one OBEX packet into packet and returns its length. */
    int read(byte[] packet) throws IOException;
}
