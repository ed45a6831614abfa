package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.LocalDevice;
import com.sun.kvem.bluetooth.UUID;
import com.sun.kvem.jsr082.impl.BTPushFilter;
import com.sun.kvem.jsr082.impl.JSR082PushRegistry;
import com.sun.kvem.jsr082.impl.PermissionsHandler;
import com.sun.kvem.jsr082.impl.Utilites;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;
import com.sun.midp.midlet.Scheduler;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
* Common base for bluetooth protocol implementations.
*/
public abstract class BluetoothProtocolBase {

    private static final boolean DEBUG = false;
    /**
    * Permissions checking. Client and Server permissions.
    */
    private final PermissionsHandler clientPH = new PermissionsHandler();
    private final PermissionsHandler serverPH = new PermissionsHandler();
    /**
    * Push filter for separate Push algorithm
    */
    protected BTPushFilter pushFilter;
    /**
    * Protocol name
    */
    protected String protocol;
    /** class name for debugging */
    private static final String cn = "bt<common>.Protocol";
    /**
     * error message
     */
    protected String errorMsg;
    /** UUID of service */
    protected String numberStr;

    /**
     * encryption required
     */
    private boolean encrypt;

    /**
     * authentication required
     */
    private boolean authenticate;

    /**
     * authorisation required
     */
    private boolean authorize;

    /**
     * if own device must be master in client/server relationship
     */
    private boolean master;

    /** name of service */
    private String serverName;

    /** connection mode to open*/
    private int mode;

    protected boolean isPush = false;
    /**
    * This connection is open for MIDlet or System
    */
    protected boolean isSystemUse;
    /**
    * Original URL
    */
    protected String origName;
    /** Holds bluetooth address from connection. */
    private String btaddress;

    /**
     * Creates a new <code>BluetoothProtocolBase</code> instance.
     *
     * @param protocol a <code>String</code> value
     */
    public BluetoothProtocolBase(final String protocol) {
        this.protocol = protocol;
    }

   /**
    * Common worker method. It conatains all common open() logic.
    * @param conName the target for the connection.
    * @param mode see <code>Connector</code>
    * @param timeouts a flag to indicate that the called
    * wants timeout exceptions
     * @return a <code>Connection</code>
     * @exception java.io.IOException
    */
    public Connection openPrim(final String conName, final int mode,
                               final boolean timeouts) throws IOException {
        return openPrim(null, conName, mode, timeouts, false, null);
    }

    /**
    * Common worker method. It conatains all common open() logic.
    * @param caller class, that request the connection.
    *   null only via SystemConnector, because of no servers sockets
    *   can be created from System.
    * @param conName the target for the connection.
    * @param mode see <code>Connector</code>
    * @param timeouts a flag to indicate that the called
    * wants timeout exceptions
     * @return a <code>Connection</code>
     * @exception java.io.IOException
    */
    public Connection openPrim(final Object caller, final String conName,
                               final int mode, final boolean timeouts)
                                   throws IOException {
        return openPrim(caller, conName, mode, timeouts, false, null);
    }

    /**
    * Common worker method. It conatains all common open() logic.
    * Only BT open() methods are processed.
    * @param caller class, that request the connection.
    *   null only via SystemConnector, because of no servers sockets
    *   can be created from System.
    * @param conName the target for the connection.
    * @param mode see <code>Connector</code>
    * @param timeouts a flag to indicate that the called
    * wants timeout exceptions
    * @param isPush a flag to indicate that this the Push connection.
    * @param pushFilter contains filters for Push connections
    * @return a <code>Connection</code>
    * @exception java.io.IOException
    */
    public Connection openPrim(final Object caller, final String conName,
                               final int mode, final boolean timeouts,
                               final boolean isPush,
                               final BTPushFilter pushFilter)
                                   throws IOException {
        this.isPush = isPush;
        this.pushFilter = pushFilter;

        // The full URL is kept for permission checks and error messages; conName arrives without
        // the scheme, so the protocol prefix is added back.
        origName = protocol + conName;
        errorMsg = "Malformed URL: " + protocol + conName;

        // must be done to initialise bluetooth support
        try {
            // Touching the local device forces the bluetooth stack to start; a
            // BluetoothStateException here means no connection of any kind can be opened.
            LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            throw new IOException("bluetooth support is not initialized.");
        }
        // Only Connector.READ_WRITE passes; the mode is stored after the check so a rejected open
        // leaves no mode behind.
        checkOpenMode(mode);
        this.mode = mode;

        String connectionName = conName;

        // Matching and parsing use the lower-case copy, but the original is kept so a service name
        // keeps its case.
        String lowerCaseName = conName.toLowerCase();
        // A "//localhost" target means this side is the server and a notifier is created; any
        // other address opens a client connection.
        if (lowerCaseName.startsWith("//localhost")) {
            // A BluetoothController caller skips the permission check and is always treated as
            // system use.
            if (caller instanceof BluetoothController) {
                isSystemUse = true;
            } else {
                serverPH.checkForPermission(caller, -1, this.origName);
                // Here a null caller counts as MIDlet use, and any other non-null caller counts as
                // system use.
                isSystemUse = caller != null;
            }

            return processServerNotifier(lowerCaseName, connectionName, isPush);
        } else {
            if (caller instanceof BluetoothController) {
                isSystemUse = true;
            } else {
                clientPH.checkForPermission(caller, -1, this.origName);
                isSystemUse = caller != null;
            }

            return processClientConnection(lowerCaseName, connectionName);
        }
    } // openPrim()

    /**
     * parse url and obtain bluetooth address, uuid, name and a set of
     * parameters.
     *
     * @param lowerCaseName bluetooth url in lower case without scheme
     * @param connectionName original bluetooth url without scheme
     *
     * @return parameters in key=value manner
     *
     * @throws IllegalArgumentException if url has wrong format
     */
    private Hashtable parseURL(String lowerCaseName,
                               String connectionName) {
        // Stays null when the URL has no ';', so callers must treat a null table as "no
        // parameters".
        Hashtable parameters = null;

        int cursor = 0;

        if (!lowerCaseName.startsWith("//")) {
            throw new IllegalArgumentException(errorMsg);
        }

        // The first ':' ends the address, so an address cannot itself contain ':';
        // "//00112233AABB:5" gives address "00112233aabb" and number "5".
        int nextNdx = lowerCaseName.indexOf((int)':');

        if (nextNdx == -1) {
            throw new IllegalArgumentException(errorMsg);
        }

        // A ':' at the very end would leave an empty channel, PSM or UUID.
        if (nextNdx == lowerCaseName.length() - 1) {
            throw new IllegalArgumentException(errorMsg);
        }

        // The address is taken from the lower-case copy; callers upper-case it later where needed.
        btaddress = lowerCaseName.substring(2, nextNdx);

        cursor = nextNdx + 1;
        nextNdx = lowerCaseName.indexOf((int)';', cursor);

        if (nextNdx != -1) {
            numberStr = lowerCaseName.substring(cursor, nextNdx);
            parameters = new Hashtable();
        } else {
            numberStr = lowerCaseName.substring(cursor);
        }

        // Each pass reads one "key=value" pair after a ';'. A trailing ';', an empty key, a
        // missing '=' or a value-less '=' all raise IllegalArgumentException.
        while (nextNdx != -1) {
            if (nextNdx == lowerCaseName.length() - 1) {
                throw new IllegalArgumentException(errorMsg);
            }
            cursor = nextNdx + 1;
            nextNdx = lowerCaseName.indexOf((int)'=', cursor);

            if (nextNdx <= cursor || nextNdx == lowerCaseName.length() - 1) {
                throw new IllegalArgumentException(errorMsg);
            }

            String key = lowerCaseName.substring(cursor, nextNdx);
            // A repeated key is an error rather than letting the last value win.
            if (parameters.containsKey(key)) {
                throw new IllegalArgumentException(errorMsg);
            }

            cursor = nextNdx + 1;
            nextNdx = lowerCaseName.indexOf((int)';', cursor);

            String value;
            // Only "name" takes its value from the original-case string; every other value is
            // lower case, which is what extractBoolean compares against.
            if ("name".equals(key)) {
                if (nextNdx != -1) {
                    value = connectionName.substring(cursor, nextNdx);
                } else {
                    value = connectionName.substring(cursor);
                }
            } else {
                if (nextNdx != -1) {
                    value = lowerCaseName.substring(cursor, nextNdx);
                } else {
                    value = lowerCaseName.substring(cursor);
                }
            }

            parameters.put(key, value);
        }

        return parameters;
    } // parseURL()

    /**
     * process open client connection. Open bluetooth connection as result.
     *
     * @param lowerCaseName url in lower case without schema
     * @param connectionName url without scheme
     *
     * @return OBEX or RFCOMM connection
     *
     * @exception IOException if connection failed or invocation was wrong
     */
    private Connection processClientConnection(String lowerCaseName,
            String connectionName) throws IOException {
        // The protocol-specific object is created before parsing, so its creation can fail before
        // any URL error is reported.
        BTConnectionBase connection = createConnection();
        Hashtable parameters = parseURL(lowerCaseName, connectionName);

        // The address format is checked only for clients; server URLs use "localhost" instead.
        if (!Utilites.checkBluetoothAddress(btaddress)) {
            throw new IllegalArgumentException(errorMsg);
        }

        btaddress = btaddress.toUpperCase();
        connection.setRemoteAddress(btaddress);

        // Called after parseURL because the subclass reads the channel or PSM from numberStr.
        int channelOrPSM = getChannelOrPSM();

        getParameters(parameters, connection, false);

        // getParameters removes each key it knows, so anything still left is an unknown parameter
        // and the URL is rejected.
        if (parameters != null && !parameters.isEmpty()) {
            throw new IllegalArgumentException(errorMsg);
        }

        int clientPort = connection.clientConnectionGetTransportPort(btaddress, channelOrPSM);
        // A port of 0 means the remote side gave no transport port for this address and channel.
        if (clientPort == 0) {
            throw new IOException("Connection is refused");
        }

        JSR082Connection udpConnection = null;

        try {
            udpConnection = new JSR082Connection(
                    SecurityTokenHandler.getSecurityToken(),
                    clientPort);
        } catch (IOException ioe) {
            throw new IOException("Connection is refused");
        }
        // If initialisation fails, the transport connection is closed before the original
        // exception is rethrown, so the port is not left open; any close error is dropped.
        try {
            connection.initClientConnection(udpConnection, mode, master,
                            authenticate, encrypt);
        } catch (IOException e) {
            try {
                udpConnection.close();
            } catch (IOException e2) {
            }

            throw e;

        }

        return connection;
    } // processClientConnection()

    /**
     * process open server connection. Installs server notifier
     *
     * @param lowerCaseName connection parameters in lower case
     *
     * @param connectionName original connection paramters notifier
     *
     * @param isPush true if this is a Push connection
     *
     * @return server notifier
     *
     * @exception IOException if open was unseccessful
     */
    private Connection processServerNotifier(String lowerCaseName,
            String connectionName, boolean isPush)
            throws IOException {
        BTNotifierBase notifier = createNotifier();

        // Runs before parsing, so a URL already registered to another suite is refused even if it
        // has other errors.
        checkIfInstalled(lowerCaseName);

        Hashtable parameters = parseURL(lowerCaseName, connectionName);

        // The server URL's number field must be a UUID; any failure to build it becomes the
        // malformed-URL error.
        setUUID(notifier);

        getParameters(parameters, notifier, true);

        if (parameters != null && !parameters.isEmpty()) {
            throw new IllegalArgumentException(errorMsg);
        }

        // The notifier is closed on failure the same way as the client transport connection.
        JSR082Notifier serverConnection =
                new JSR082Notifier(SecurityTokenHandler.getSecurityToken());

        try {
            notifier.initServerNotifier(serverConnection, mode, serverName, master,
                                        authorize, authenticate, encrypt,
                                        isPush, pushFilter);
        } catch (IOException e) {
            try {
                serverConnection.close();
            } catch (IOException e2) {
            }

            throw e;

        }

        return notifier;
    } // processServerNotifier()

    /**
     * read additional parameters for both client connection and server
     * notifier.
     *
     * @param parameters parameters hashtable
     * @param connection connection that is being created
     * @param server true - server notifier, false - client connection
     *
     * @exception BluetoothConnectionException if additional parameters
     * are invalid
     */
    protected void getParameters(Hashtable parameters, Connection connection,
                                 boolean server)
                                     throws BluetoothConnectionException {
        if (parameters != null) {

            // "name" and "authorize" are read only for servers; in a client URL they stay in the
            // table and make the URL invalid.
            if (server) {
                // by default there is no service name
                serverName = (String) parameters.remove("name");

                // checking if the name contains only allowed characters.
                // the empty string is rejected
                if (serverName != null) {
                    // An empty service name is rejected; allowed characters are ASCII letters,
                    // digits, space, '-' and '_'.
                    if (serverName.length() == 0) {
                        throw new IllegalArgumentException("zero length service name");
                    } else {
                        for (int i = 0; i < serverName.length(); i++) {
                            char ch = serverName.charAt(i);

                            if (!(('A' <= ch && ch <= 'Z') ||
                                  ('a' <= ch && ch <= 'z') ||
                                  ('0' <= ch && ch <= '9') ||
                                  ch == ' ' ||
                                  ch == '-' ||
                                  ch == '_')) {
                                throw new IllegalArgumentException("wrong character in service name");
                            }
                        }
                    }
                }

                // authorize must be read before authenticate because it feeds authenticate's
                // default.
                authorize = extractBoolean("authorize", parameters, false);
            }

            encrypt = extractBoolean("encrypt", parameters, false);
            // authenticate defaults to true when encrypt or authorize is set, so "encrypt=true"
            // alone is valid but "encrypt=true;authenticate=false" is not.
            authenticate = extractBoolean("authenticate", parameters,
                                          encrypt || authorize);

            // check whether the connection request parameters are correct
            if ((encrypt || authorize) && !authenticate) {
                throw new BluetoothConnectionException(6, "invalid security parameters");
            }

            // When there are no parameters at all, these fields keep their earlier values instead
            // of being reset.
            master = extractBoolean("master", parameters, false);
        }
    } // getParameters()

    /**
     * set UUID value to notifier.
     *
     * @param notifier notifier that is being initiated
     */
    protected void setUUID(BTNotifierBase notifier) {
        try {
            notifier.serverUUID = new UUID(numberStr, false);
        } catch (Exception e) {
            throw new IllegalArgumentException(errorMsg);
        }
    } // setUUID()

    /**
     * extract boolean parameter
     * @param key name of parameter
     * @param parameters hashtable with all parameters
     * @param defaultValue default value
     *
     * @throw IllegalArgumentException if parsing failed
     *
     * @return true, if key is 'true' and false if key contains 'false',
     *         defaultValue if there is no such key
     */
    static protected boolean extractBoolean(String key, Hashtable parameters,
                                            boolean defaultValue) {
        // The key is removed so the caller can detect leftover, unknown keys; matching is
        // case-sensitive, so only lower-case "true" and "false" are accepted.
        String value = (String) parameters.remove(key);

        if (value == null) {
            return defaultValue;
        } else if (value.equals("true")) {
            return true;
        } else if (value.equals("false")) {
            return false;
        }

        throw new IllegalArgumentException(key +
                                           " should be 'true' of 'false': " +
                                           value);
    } // extractBoolean()

    /**
     * Check if service registered with protcolbase UUID is installed.
     *
     * @param connURI target to check
     *
     * @exception IOException if service is registered to another suite
     */
    private void checkIfInstalled(final String connURI) throws IOException {
        // Push registrations are kept as one string of entries separated by '$'; the parsing below
        // relies on that layout.
        String connections = JSR082PushRegistry.getBluetoothConnections();

        // A push open is not checked against existing registrations, and neither is an empty
        // registry.
        if (isPush || (connections == null)
                || (connections.length() == 0)) {
            return;
        }

        do {
            if (connections.startsWith(protocol)) {
                //skip Suite Info
                connections.substring(connections.indexOf((int)':') + 1);
                // Compares the first 44 characters after the protocol prefix with the URL, so a
                // shorter entry throws StringIndexOutOfBoundsException.
                if (connURI.toLowerCase().equals(connections.substring(
                                                                protocol.length(),
                                                                protocol.length() + 44)
                                                                .toLowerCase()))
                {
                    int pos = 0;
                    // The suite storage name follows the third ',' and runs up to the next '&'.
                    for (int i = 0; i < 3; i++) {
                        pos = connections.indexOf((int)',', pos + 1);
                    }

                    if (!connections.substring(pos + 1, connections.indexOf(
                        (int)'&',pos)).equals(
                        Scheduler.getScheduler().getMIDletSuite().getStorageName()))
                    {
                        throw new IOException(
                            "Connection registered to another MIDletSuite");
                    }
                }
            }
            int nextPos = connections.indexOf((int)'$');
            // A '$' that is the last character ends the scan just as a missing '$' does.
            if (nextPos != connections.length() - 1 && nextPos != -1) {
                connections = connections.substring(nextPos + 1);
            } else {
                connections = null;
            }
        } while (connections != null);
    } // checkIfInstalled()

    /**
     * Check if current open mode is supported by protocol
     * @param mode current open modechecked
     */
    protected void checkOpenMode(final int mode) {
        // Connector.READ and Connector.WRITE are both refused; subclasses may override this.
        if (mode != Connector.READ_WRITE) {
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
    } // checkOpenMode()

    /**
     * create connection accorging to desided protocol
     * @return connection
     * @throws IOException
     */
    protected abstract BTConnectionBase createConnection() throws IOException;

    /**
     * create notifier accorging to desided protocol
     * @return notifier
     * @throws IOException
     */
    protected abstract BTNotifierBase createNotifier() throws IOException;

    /**
     * get channel (for RFECOMM) and PSM (for L2CAP) from the current url
     * @return valid value of channel or PSM
     * @throws IllegalArgumentException if protocol specific field is wrong
     */
    protected abstract int getChannelOrPSM();
} // BluetoothProtocolBase
