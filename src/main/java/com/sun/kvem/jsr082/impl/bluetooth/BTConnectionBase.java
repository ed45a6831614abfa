package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.jsr082.bluetooth.BluetoothConnection;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;

import java.io.IOException;

/**
 * Bluetooth connection API.
 */

public abstract class BTConnectionBase extends BTHandlerBase implements BluetoothConnection {
    private RemoteDeviceImpl remoteDevice;
    private SecurityState securityState;
    private boolean isAuthorized;
    private boolean isEncrypted;
    private boolean isServerSide;
    private boolean isFinished;
    protected JSR082Connection conn;

    /**
     * Constructs a connection
     */
    protected BTConnectionBase() {
    }

    /**
     * Returns the <code>RemoteDevice</code> that represents the
     * remote device on the other end of the connection.
     *
     * @return the remote device
     * @throws java.io.IOException if the connection is closed
     */
    public RemoteDeviceImpl getRemoteDevice() throws IOException {
        if (isFinished) {
            throw new IOException("connection closed");
        }
        if (remoteDevice == null) {
            throw new IllegalArgumentException("is notifier");
        }
        return remoteDevice;
    }

    /**
     * Indicates if the other device has been authorized
     *
     * @return
     * true: if the device has been authorized
     * false: indicates that the device has not been authorized or this
     * property is not applicable to the underlying service implementation
     */
    public boolean isAuthorized() {
        return isAuthorized;
    }

    /**
     * Indicates if the connection is encrypted
     *
     * @return
     * true: if the connection is encrypted
     * false: indicates that the connection is not encrypted or this
     * property is not applicable to the underlying service implementation
     */
    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * Indicates if this device is the server side of the connection
     *
     * @return
     * true: if this device is the server side of the connection
     * false: otherwise
     */
    public boolean isServerSide() {
        return isServerSide;
    }

    /**
     * Sets connection encryption property
     *
     * @param isEncrypted connection encrypted property
     */
    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    /**
     * Sets connection authorized property
     */
    public void setAuthorized() {
        isAuthorized = true;
    }

    /**
     * Waits for security changes, it can MIDP application do after
     * that it can recheck all properties values
     */
    protected void waitSecurityExchange() {
        securityState.waitSecurityExchange();
    }

    void setRemoteAddress(String address) {
        remoteDevice = control.getDiscoveryAgent().getRemoteDevice(address);
        securityState = SecurityState.getSecurityState(remoteDevice);
        securityState.addConnection(this);
    }

    protected void initClientConnection(JSR082Connection conn, int mode,
        boolean master, boolean authenticate, boolean encrypt)
    throws BluetoothConnectionException, IOException {
        this.conn = conn;
        this.mode = mode;

        SecurityListener.writeBTAddress(conn, control.getBluetoothAddress());

        if (!canEncrypt() && encrypt) {
            throw new BluetoothConnectionException(BluetoothConnectionException.UNACCEPTABLE_PARAMS, "Encryption is disabled");
        }

        boolean success = true;
        byte e = 0;
        byte[] status = new byte[1];
        conn.read(status);
        if (status[0] != 0) {
            success = false;
            e = status[0];
        }
        if (success && master) {
            e = 4;
            success = securityState.requestMaster();
        }
        if ((authenticate | control.forceAuthenticate) && success) {
            e = 2;
            success = remoteDevice.authenticate();
        }
        if ((encrypt | (control.forceEncrypt)) && success) {
            e = 3;
            success = remoteDevice.encrypt(this, true);
        }

        //write security results
        status[0] = success ? 0x00 : e;
        conn.write(status);

        if (success == false) {
            securityState.removeConnection(this);
            throw new BluetoothConnectionException(BluetoothConnectionException.SECURITY_BLOCK, getErrorMessage(e));
        }
    }

    protected void initServerConnection(JSR082Connection conn,
                                        BTNotifierBase notifier, int mode, boolean master,
                                        boolean authorize, boolean authenticate, boolean encrypt)
            throws BluetoothConnectionException, IOException {
        this.conn = conn;
        this.mode = mode;
        isServerSide = true;

        setRemoteAddress(SecurityListener.readBTAddress(conn));

        byte e = 0;
        boolean success = true;
        byte[] status = new byte[1];

        if (master) {
            e = 4;
            success = securityState.requestMaster();
        }

        if ((authorize | control.forceAuthorize) && success) { // authorize = true only for server-side
            e = 1;
            success = remoteDevice.authorize(this);
            authenticate = true;
        }

        if ((authenticate | control.forceAuthenticate) && success) {
            e = 2;
            success = remoteDevice.authenticate();
        }

        if ((encrypt | (control.forceEncrypt)) && success) {
            e = 3;
            success = remoteDevice.encrypt(this, true); // always true for server
        }

        //write security results
        status[0] = success ? 0x00 : e;
        conn.write(status);

        //waiting for result
        conn.read(status);
        if (success && status[0] != 0) {
            success = false;
            e = status[0];
        }

        if (success == false) {
            securityState.removeConnection(this);
            throw new BluetoothConnectionException(BluetoothConnectionException.SECURITY_BLOCK, getErrorMessage(e));
        }
    }

    protected final void finish() throws IOException {
        securityState.encrypt(this, false);
        securityState.removeConnection(this);

        isFinished = true;
        conn.close();
    }

    private final String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return "not authorized";
            case 2:
                return "not authenticated";
            case 3:
                return "not encrypted";
            case 4:
                return "unable to switch master";

        }
        return null;
    }

    private boolean canEncrypt() {
        return !control.forceNoEncrypt;
    }

    protected abstract int clientConnectionGetTransportPort(String connURL, int mode) throws IOException;
}
