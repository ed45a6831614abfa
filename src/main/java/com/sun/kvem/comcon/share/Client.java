/*
 * Holds one process-wide connection to the communication server. getInstance builds the Client
 * once and has its ClientConnector connect, storing the address the server assigns. processCommand
 * and unregisterSpecial pass requests through that connector. An IOException from either one
 * disconnects, which leaves the connector null, so every later call fails with "Client is not
 * connected."
 */
package com.sun.kvem.comcon.share;

import com.sun.kvem.environment.Debug;

import java.io.IOException;

public final class Client {
    private static final Debug debug = Debug.create(Client.class);
    private static Client instance = null;
    private String address = "unspecified";
    private ClientConnector connector = new ClientConnector(this);

    private Client() {
    }

    public static synchronized Client getInstance()
        throws java.io.IOException {
        if (instance != null) {
            return instance;
        }
        Client client = new Client();

        // The instance is stored only after connect returns, so a failed connect throws, leaves
        // instance null and lets a later call try again.
        client.address = client.connector.connect();
        instance = client;
        return instance;
    }

    public static boolean ensureServerIsPresent() {
        return ClientConnector.ensureServerIsPresent();
    }

    public synchronized byte[] processCommand(String com, byte[] data)
        throws IOException {
        if (connector == null) {
            throw new java.io.IOException("Client is not connected.");
        }

        if ((com == null) || (com.length() == 0)) {
            throw new IllegalArgumentException(
                "Invalid controller name: " + com);
        }
        if ((data == null) || (data.length == 0)) {
            throw new IllegalArgumentException("Invalid command data");
        }

        byte[] resp = null;
        try {
            resp = connector.processCommand(com, data);
        } catch (IOException e) {
            // The connection is dropped before the rethrow; fillInStackTrace makes the rethrown
            // exception's trace start here instead of inside the connector.
            disconnect();
            e.fillInStackTrace();
            throw e;
        }
        return resp;
    }

    /**
     * Returns false when no instance exists or when it has already been disconnected.
     */
    public static boolean getWeLaunchedServer() {
        if ((instance != null) && (instance.connector != null)) {
            return instance.connector.getWeLaunchedServer();
        }
        return false;
    }

    public synchronized void disconnect() {
        // A repeated call returns at once, so the connector is shut down at most once.
        if (connector == null) {
            return;
        }
        debug.println(3, "disconnecting client: address={0}", address);
        connector.disconnect();
        connector = null;
    }

    public synchronized void unregisterSpecial() throws IOException {
        if (connector == null) {
            throw new java.io.IOException("Client is not connected.");
        }

        debug.println(3, "unregisterSpecial: address={0}", address);
        try {
            connector.unregisterSpecial(address);
        } catch (IOException e) {
            disconnect();
            e.fillInStackTrace();
            throw e;
        }
    }
}
