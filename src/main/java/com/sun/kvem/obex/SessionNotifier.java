package com.sun.kvem.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 *  A SessionNotifier is used by the OBEX profile server
 *  to receive data from a OBEX client.
 *
 *  This interface corresponds to the SessionNotifier
 *  in the <code>javax.obex</code> package.
 *
 */
public interface SessionNotifier extends Connection {

    // Public API
    Connection acceptAndOpen(ServerRequestHandler serverRequestHandler)
                              throws IOException;
    /**
     * Same as the single-argument form, but auth handles authentication challenges for the
     * accepted connection.
     */
    Connection acceptAndOpen(ServerRequestHandler serverRequestHandler,
                               Authenticator auth) throws IOException;
}
