/*
 * Holds the state of one Bluetooth connection and runs a one-byte security handshake with the peer
 * when it opens. The client writes its own address and then reads the server's result byte; the
 * server reads that address, binds this connection to the remote device and its SecurityState,
 * runs its steps, writes its result and then reads the client's. In each byte, 0 means success and
 * 1 to 4 name the step that failed. finish() deregisters the connection from the SecurityState and
 * closes the transport.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.jsr082.bluetooth.BluetoothConnection;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;

public abstract class BTConnectionBase extends BTHandlerBase implements
        BluetoothConnection {
    private static final boolean DEBUG = false;

    /** remote device */
    private RemoteDeviceImpl remoteDevice;

    private SecurityState securityState;

    private boolean isAuthorized;

    private boolean isEncrypted;

    private boolean isServerSide;

    private boolean isFinished;

    protected JSR082Connection conn;

    protected BTConnectionBase() {
        // nothing
    }

    /**
     * Throws IOException once finish() has run, and IllegalArgumentException while no remote
     * device has been bound through setRemoteAddress.
     */
    public RemoteDeviceImpl getRemoteDevice() throws IOException {
        if (isFinished) { // closed connection
            throw new IOException("connection closed");
        }

        if (remoteDevice == null) {
            // is notifier
            throw new IllegalArgumentException("is notifier");
        }
        return remoteDevice;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isServerSide() {
        return isServerSide;
    }

    public void setEncrypted(boolean on) {
        isEncrypted = on;
    }

    public void setAuthorized() {
        isAuthorized = true;
    }

    /**
     * Waits until the security exchange is done.
     */
    protected void waitSecurityExchange() {
        // securityState is assigned only in setRemoteAddress, so that call must come first.
        securityState.waitSecurityExchange();
    }

    /**
     * Resolves the address through the controller's discovery agent and registers this connection
     * with that device's SecurityState; the security steps in both init methods use the two fields
     * set here.
     */
    void setRemoteAddress(String remoteAddress) {
        DiscoveryAgentImpl agent = control.getDiscoveryAgent();
        remoteDevice = agent.getRemoteDevice(remoteAddress);
        securityState = SecurityState.getSecurityState(remoteDevice);
        securityState.addConnection(this);
    }

    /**
     * Unlike the server path, this method does not call setRemoteAddress, so the caller must have
     * done so beforehand; otherwise securityState and remoteDevice are still null here.
     */
    protected void initClientConnection(JSR082Connection conn,
            int mode, boolean master, boolean authenticate, boolean encrypt)
            throws BluetoothConnectionException, IOException {
        this.conn = conn;
        this.mode = mode;
        SecurityListener.writeBTAddress(conn, control.getBluetoothAddress());

        // Passes necessary security exchange
        boolean success = true;
        int error = 0;
        byte[] buf = new byte[1];

        // The server's result byte arrives first; a nonzero value is kept as the error code, so
        // the message names the server's failed step and every local step is skipped.
        conn.read(buf);
        if (buf[0] != 0) {
            success = false;
            error = buf[0];
        }
        // error is set before each step so that it holds that step's code if the step fails. For
        // example, if requestMaster returns false, error stays 4 and authentication and encryption
        // are skipped because success is false.
        if (success && master) {
            error = 4;
            success = securityState.requestMaster();
        }
        if ((authenticate || control.forceAuthenticate) && success) {
            error = 2;
            success = remoteDevice.authenticate();
        }

        if ((encrypt || control.forceEncrypt) && success) {
            error = 3;
            success = remoteDevice.encrypt(this, true);
        }

        // The client always writes its result, even on failure, so the server's matching read
        // completes.
        buf[0] = success ? (byte) 0 : (byte) error;
        conn.write(buf);

        // The connection is removed from the SecurityState before the exception is thrown.
        if (!success) {
            securityState.removeConnection(this);
            throw new BluetoothConnectionException(
                    BluetoothConnectionException.SECURITY_BLOCK,
                    getErrorMessage(error));
        }
    }

    /**
     * Method sets security and transport layer parameters for newly opened
     * connection.
     * 
     * @param conn
     *            connection object
     * @param parent
     *            parent notifier object
     * @param mode
     *            connection mode
     * @param master
     *            request master switch flag
     * @param authorize
     *            request authorization flag
     * @param authenticate
     *            request authentication flag
     * @param encrypt
     *            request encryption flag
     * @throws BluetoothConnectionException
     *             if security restriction is not passed
     * @throws IOException
     *             if connection broken
     */
    protected void initServerConnection(JSR082Connection conn,
            BTNotifierBase parent, int mode, boolean master,
            boolean authorize, boolean authenticate, boolean encrypt)
            throws BluetoothConnectionException, IOException {
        this.conn = conn;
        this.mode = mode;
        isServerSide = true;
        String remoteAddress = null;

        remoteAddress = SecurityListener.readBTAddress(conn);

        setRemoteAddress(remoteAddress);

        // Passes necessary security exchange
        int error = 0;
        boolean success = true;
        byte[] buf = new byte[1];

        // The server runs its steps before reading anything from the client, then writes its
        // result before reading the client's byte.
        if (master) {
            error = 4;
            success = securityState.requestMaster();
        }

        if ((authorize || control.forceAuthorize) && success) {
            error = 1;
            success = remoteDevice.authorize(this);
            // A granted authorization forces the authentication step even when it was not
            // requested.
            authenticate = true; // implied by authorization
        }

        if ((authenticate || control.forceAuthenticate) && success) {
            error = 2;
            success = remoteDevice.authenticate();
        }

        if ((encrypt || control.forceEncrypt) && success) {
            error = 3;
            success = remoteDevice.encrypt(this, true);
        }

        buf[0] = success ? (byte) 0 : (byte) error;
        conn.write(buf);

        conn.read(buf);

        // The client's code is taken only if the server's own steps passed; otherwise the server
        // keeps its own error code.
        if (success && buf[0] != 0) {
            error = buf[0];
            success = false;
        }

        if (!success) {
            securityState.removeConnection(this);
            throw new BluetoothConnectionException(
                    BluetoothConnectionException.SECURITY_BLOCK,
                    getErrorMessage(error));
        }
    }

    protected abstract int clientConnectionGetTransportPort(String url,
    		int timeouts) throws IOException;
    
    /**
     * Encryption is switched off and the connection deregistered before isFinished is set and the
     * transport closed; afterwards getRemoteDevice throws IOException.
     */
    protected final void finish() throws IOException {
        securityState.encrypt(this, false);
        securityState.removeConnection(this);
        isFinished = true;
        conn.close();
    }

    /**
     * Codes 1 to 4 map to the step names; 0 or any other code, such as a peer byte of 7, gives a
     * null message.
     */
    private final String getErrorMessage(int code) {
        switch (code) {
        case 1:
            return "not authorized"; // NOI18N
        case 2:
            return "not authenticated"; // NOI18N
        case 3:
            return "not encrypted"; // NOI18N
        case 4:
            return "unable to switch master"; // NOI18N
        }
        return null;
    }

}
