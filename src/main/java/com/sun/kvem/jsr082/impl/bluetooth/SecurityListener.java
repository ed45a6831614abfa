package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class responds to Security requests from the BT user interface.
 * It parses the requests, invokes BluetoothController methods and sends
 * results back.
 */
class SecurityListener implements Runnable {
    private static final boolean DEBUG = false;

    /**
     * One static flag for the whole listener thread; once stop() clears it, the loop ends after
     * its current accept.
     */
    private static boolean running = true;

    private static JSR082Notifier notifier;
    private static JSR082Connection connection;

    private static BluetoothController control;

    static final int ENCRYPT          = 1;
    static final int AUTHENTICATE     = 2;
    static final int FORCE_MASTER     = 3;

    static final int ERROR            = 4;

    private SecurityListener() {
    } // Do not instantiate from outside

    static void start(BluetoothController control) throws IOException {
        try {
            notifier = new JSR082Notifier(SecurityTokenHandler.getSecurityToken());
            SecurityListener.control = control;
            // The notifier's port is given to the controller so peers can find it through
            // getSecurityListenerPort.
            control.registerSecurityListener(notifier.getServerPort());
        } catch (IOException e) {
            System.err.println("SecurityListener not created");

            try {
                if (notifier != null) {
                    notifier.close();
                }
            } catch (IOException ioe) {
                // ignore
            }

            throw e;
        }

        Runnable sr = new SecurityListener();
        (new Thread(sr)).start();
    } // start()

    private static void stop() {
        running = false;

        try {
            notifier.close();
        } catch (IOException ioe) {
            // ignore
        }

        try {
            connection.close();
        } catch (NullPointerException npe) {
            // ignore
        } catch (IOException ioe) {
            // ignore
        }
    } // stop()

    public void run() {

        while (running) {
            try {
                // Only one request is handled per accepted connection; the static field is
                // replaced on every accept and is closed once the request is handled.
                connection = notifier.acceptAndOpen();
                processRequest();
            } catch (IOException e) {
                // ignore and wait for the next request
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    } // run()

    private void processRequest() throws IOException {
        String btAddress = readBTAddress(connection);
        RemoteDeviceImpl rd = control.getDiscoveryAgent().getRemoteDevice(btAddress);

        // read a request
        byte[] requestData = new byte[2];
        // A request is two bytes, a command then an enable flag; a short read aborts it.
        if (SecurityListener.connection.read(requestData) != requestData.length) {
            throw new IOException("internal error");
        }

        /*
         * Parse and process the request
         */
        boolean enable = (requestData[1] != 0);
        boolean result = false;
        byte[] resultData = new byte[1];

        try {
            switch (requestData[0]) {
                case ENCRYPT:
                    result = processCmdEncrypt(rd, enable);
                    break;
                case AUTHENTICATE:
                    result = processCmdAuthenticate(rd);
                    break;
                case FORCE_MASTER:
                    result = processCmdForceMaster(rd);
                    break;
                default:
                    // An unknown command is still answered, with 0.
                    System.err.println("SecurityListener.processRequest(): unknown" + " request " + requestData[0]);
            }

                resultData[0] = (byte) (result ? 1 : 0);
        } catch (BluetoothStateException e) {

            // ERROR (4) tells sendCommand to throw BluetoothStateException on the calling side.
            resultData[0] = ERROR;
        }

        // send the result
        SecurityListener.connection.write(resultData);
    } // processRequest()

    static JSR082Connection createSecurityConnection(RemoteDeviceImpl rd)
            throws IOException {
        int securityPort = control.
                getSecurityListenerPort(rd.getBluetoothAddress());

        JSR082Connection connection =
                new JSR082Connection(SecurityTokenHandler.getSecurityToken(), securityPort);
        // The caller's 12-character address goes first, since readBTAddress on the listener reads
        // it before the command.
        writeBTAddress(connection, control.getBluetoothAddress());

        return connection;
    }

    static boolean sendCommand(RemoteDeviceImpl rd,
                               int cmd,
                               boolean arg) throws IOException {
        JSR082Connection connection = null;

        try {
            // Step 1: opening a connection
            connection = createSecurityConnection(rd);

           byte[] requestData;

            if (cmd == AUTHENTICATE) {
                byte[] cookie = control.getDevicePinCode();
                if (cookie == null) {
                    cookie = new byte[0];
                }

                // An AUTHENTICATE request adds a 4-byte big-endian PIN length and then the PIN;
                // for 4 PIN bytes that is 10 bytes in all. No PIN is sent as length 0.
                requestData = new byte[6 + cookie.length];
                requestData[0] = (byte) cmd;
                requestData[1] = (byte)(arg ? 1 : 0);
                requestData[2] = (byte)(cookie.length >>> 24);
                requestData[3] = (byte)((cookie.length >>> 16) & 0xFF);
                requestData[4] = (byte)((cookie.length >>> 8) & 0xFF);
                requestData[5] = (byte)(cookie.length & 0xFF);
                System.arraycopy(cookie, 0, requestData, 6, cookie.length);
            } else {
                // send a request
                requestData = new byte[2];
                requestData[0] = (byte) cmd;
                requestData[1] = (byte)(arg ? 1 : 0);
            }

            connection.write(requestData);

            // read the response
            byte[] responseData = new byte[1];
            // A one-byte response: ERROR means the request was not processed, 0 means refused, and
            // any other value means granted.
            connection.read(responseData);

            if (responseData[0] == ERROR) {
                throw new BluetoothStateException("request ignored");
            }

            return responseData[0] != 0;
        } catch (BluetoothStateException e) {
            throw e;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    } // sendCommand()

    /**
     * Returns Bluetooth address read from connection.
     * @param con a <code>JSR082Connection</code>
     * @return btAddress
     * @exception java.io.IOException
     */
    static String readBTAddress(JSR082Connection con) throws IOException {
        byte[] buf = new byte[12];
        // One read call is assumed to return all 12 address bytes.
        con.read(buf);

        try {
            return new String(buf, "ISO-8859-1");
        } catch (UnsupportedEncodingException ue) {
            throw new IOException("security parameters error 1");
        }
    }
    /**
     * Writes Bluetooth address to connection.
     * @param con a <code>JSR082Connection</code>
     * @param BTAddress String representation of calling bluetooth device
     * @exception java.io.IOException
     */
    static void writeBTAddress(JSR082Connection con,
                               String BTAddress) throws IOException {
        // The address must be exactly 12 characters; ISO-8859-1 then gives exactly 12 bytes, one
        // per character.
        if (BTAddress.length() != 12) {
            throw new IOException("security parameters error 2");
        }
        try {
            con.write(BTAddress.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException ue) {
            throw new IOException("security parameters error 3");
        }
    }

    /**
     *
     * @param rd remote device
     * @param arg enable or not encription
     * @return true if encrypt was accepted or false otherwise
     * @throws BluetoothStateException
     */
    private boolean processCmdEncrypt(RemoteDeviceImpl rd,
            boolean arg) throws BluetoothStateException {
        return SecurityState.getSecurityState(rd).remoteRequestForEncrypt(arg);
    } // processCmdEncrypt()

    /**
     * Obtain PIN code from calling device and authenticate action if it's possible
     *
     * @param rd calling device
     * @return true if authentization confirmed
     * @throws IOException if error occurred
     */
    private boolean processCmdAuthenticate(RemoteDeviceImpl rd)
            throws IOException {
        // get PIN code
        byte[] buf = new byte[4];
        connection.read(buf);

        // The length is read back big-endian, as sendCommand writes it; a negative value is
        // refused.
        int pinLength = (buf[0] & 0xFF) << 24 | (buf[1] & 0xFF) << 16 |
                        (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
        if (pinLength < 0) {
            throw new IOException("security parameters error 4");
        }

        // the buffer grows only with the data actually received
        ByteArrayOutputStream pin = new ByteArrayOutputStream();
        int remaining = pinLength;
        while (remaining > 0) {
            // The PIN is read in chunks of at most 256 bytes, so a large declared length does not
            // allocate memory up front; a read returning 0 or less ends it with an error.
            byte[] chunk = new byte[Math.min(remaining, 256)];
            int count = connection.read(chunk);
            if (count <= 0) {
                throw new IOException("security parameters error 5");
            }
            pin.write(chunk, 0, count);
            remaining -= count;
        }
        byte[] pinKey = pin.toByteArray();

        return SecurityState.getSecurityState(rd).remoteRequestForAuthenticate(pinKey);
    } // processCmdAuthenticate()

    /**
     * Make a decision about setting calling device to master role
     *
     * @param rd calling device
     * @return true if calling device should be in master role
     *
     * @throws IOException
     */
    private boolean processCmdForceMaster(RemoteDeviceImpl rd)
            throws IOException {
        return SecurityState.getSecurityState(rd).remoteRequestForMaster();
    } // processCmdForceMaster()
}
