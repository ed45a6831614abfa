/*
 * Server socket that records the port it actually bound to in open() and hands it to each kvem
 * socket Protocol it creates.
 */
package com.sun.kvem.io.j2me.serversocket;

import java.io.IOException;

public class Socket extends com.sun.midp.io.j2me.serversocket.Socket {
    /**
     * Stays -1 until open() succeeds.
     */
    private int listeningPort = -1;

    public void open(int port) throws IOException {
        super.open(port);
        listeningPort = getLocalPort();
    }

    protected synchronized com.sun.midp.io.j2me.socket.Protocol getProtocolClass()
            throws IOException {
        return new com.sun.kvem.io.j2me.socket.Protocol(listeningPort);
    }
}
