package com.sun.kvem.jsr082.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Server side of an OBEX transport: hands out the transport of each client that connects.
 */
public interface ObexTransportNotifier extends Connection {

    /**
     * SessionNotifierImpl wraps each transport returned here in a server session of its own.
     */
    ObexTransport acceptAndOpen() throws IOException;
}
