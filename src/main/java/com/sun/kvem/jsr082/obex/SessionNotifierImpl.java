package com.sun.kvem.jsr082.obex;

import com.sun.kvem.obex.Authenticator;
import com.sun.kvem.obex.ServerRequestHandler;
import com.sun.kvem.obex.SessionNotifier;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * OBEX server notifier on a transport notifier: each accepted client gets a server session that
 * answers its requests through the handler.
 */
public class SessionNotifierImpl implements SessionNotifier {

    private final ObexTransportNotifier notifier;

    public SessionNotifierImpl(ObexTransportNotifier notifier) {
        this.notifier = notifier;
    }

    public Connection acceptAndOpen(ServerRequestHandler handler) throws IOException {
        return acceptAndOpen(handler, null);
    }

    public Connection acceptAndOpen(ServerRequestHandler handler, Authenticator auth)
            throws IOException {
        // Checked before waiting for a client, so a null handler fails without accepting a
        // connection.
        if (handler == null) {
            throw new NullPointerException("handler is null");
        }
        // Each client gets its own session and thread; the caller closes the returned session.
        return new ServerSessionImpl(notifier.acceptAndOpen(), handler);
    }

    public void close() throws IOException {
        notifier.close();
    }
}
