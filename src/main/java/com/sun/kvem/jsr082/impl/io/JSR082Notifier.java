package com.sun.kvem.jsr082.impl.io;

import com.sun.midp.security.SecurityToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The server side of the link transport: listens on a free port of the loopback, which the
 * controller publishes so that a JSR082Connection of another device can reach it.
 */
public class JSR082Notifier {

    private final ServerSocket serverSocket;

    public JSR082Notifier(SecurityToken token) throws IOException {
        // Port 0 lets the system pick a free port, read back by getServerPort. The backlog is 50,
        // and binding to the loopback means only this machine can connect.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public int getServerPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Waits for the next connection.
     */
    public JSR082Connection acceptAndOpen() throws IOException {
        return new JSR082Connection(serverSocket.accept());
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
