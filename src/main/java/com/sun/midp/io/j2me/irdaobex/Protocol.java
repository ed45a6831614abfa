package com.sun.midp.io.j2me.irdaobex;

import com.sun.cldc.io.ConnectionBaseInterface;
import com.sun.kvem.jsr082.impl.PermissionsHandler;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;
import com.sun.kvem.jsr082.obex.ClientSessionImpl;
import com.sun.kvem.jsr082.obex.SessionNotifierImpl;
import com.sun.midp.security.ImplicitlyTrustedClass;
import com.sun.midp.security.SecurityToken;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Implements the "irdaobex:" protocol.
 */

public class Protocol implements ConnectionBaseInterface, ImplicitlyTrustedClass {
    /** Client permission handler. */
    private final PermissionsHandler clientPH = new PermissionsHandler();

    /** Server permissions handler. */
    private final PermissionsHandler serverPH = new PermissionsHandler();

    /** Debug flag. */
    private static final boolean DEBUG = false;

    /** ClassName for debug usage */
    private static final String cn = "irdaobex.Protocol";

    /** Protocol name used for permission checks. */
    protected String origName;

    /** Shared instance of IRDAOBEXControl. */
    static IRDAOBEXControl control = null;

    /** The SecurityToken for this class. */
    private static SecurityToken classSecurityToken = null;

    /**
     * Gets a data stream connection.
     *
     * @param name the part of the url after the "irdaobex:" protocol specifier
     * @param mode i/o mode; only Connector.READ_WRITE is supported
     * @param timeouts if <code>true</code> the caller want to handle timeout
     *                 exceptions; Currently it is actually ignored.
     * @return a <code>Connection</code> object
     * @exception IOException if an I/O error occurs or access is denied
     */
    public Connection openPrim(String name, int mode, boolean timeouts)
            throws IOException {

        // control is static and shared by all connections; locking on the Protocol class ensures
        // concurrent first opens create it once.
        synchronized (
            protocolClass != null ? protocolClass :
                (protocolClass = 
                 loadClass("com.sun.midp.io.j2me.irdaobex.Protocol"))) {
            if (control == null) {
                try {
                    control = new IRDAOBEXControl();
                    control.initialize();
                } catch (Exception e) {
                    // On failure the shared reference is cleared and the cause is dropped; callers
                    // see only a RuntimeException.
                    control = null;

                    String mes = "Can't create IRDAOBEXControl";
                    System.err.println(mes);
                    throw new RuntimeException(mes);
                }
            }
        }

        String errorMsg = "Malformed URL: irdaobex:" + name;
        String localhostStr = "//localhost";
        String discoverStr = "//discover";

        // origName is set on every call, because the permission checks below use it.
        origName = "irdaobex:" + name;

        if (mode != Connector.READ_WRITE) {
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        } else {
            boolean isChecked = false;
            boolean isServer;

            // The prefix is matched case-insensitively; cutStartPatern then removes it by length,
            // so "//LOCALHOST.0200" is accepted.
            if (name.toLowerCase().startsWith(localhostStr)) {
                isServer = true;
            } else if (name.toLowerCase().startsWith(discoverStr)) {
                isServer = false;
            } else {
                throw new IllegalArgumentException(errorMsg);
            }
            name = cutStartPatern(name, isServer ? localhostStr : 
                                                   discoverStr);

            /** The device class for this service.*/
            int hintbits = 0x0200;

            // Hint bits follow a '.' right after the host part and end at an optional ';'.
            if (name.startsWith(".")) {
                hintbits = parseHintBits(name, errorMsg);
                isChecked = true;
            }

            /** The entry identifying derails for this service. */
            String ias = "OBEX,OBEX:IrXfer";

            // Any ';' means an IAS part, which parseIAS validates together with whatever precedes
            // it.
            if (name.indexOf(';') != -1) {
                ias = parseIAS(name, errorMsg);
                isChecked = true;
            }

            // Leftover text that is neither hint bits nor IAS is rejected; for example
            // "//localhostfoo" leaves "foo" and fails here, while an empty remainder keeps both
            // defaults.
            if (!isChecked && (name.length() != 0)) {
                throw new IllegalArgumentException(errorMsg);
            }

            if (isServer) {
                // The URL is fully parsed before the permission check, so a malformed URL throws
                // IllegalArgumentException without a permission prompt.
                serverPH.checkForPermission(null, 22, origName);

                return processServerConnection(hintbits, ias);
            } else {
                clientPH.checkForPermission(null, 21, origName);

                /**
                 * CLIENT connection might be done with and 
                 * without discovering device.
                 * Try cached devices firstly. 
                 * If no connection was made, discover devices.
                 */
                Connection con = null;

                con = processClientConnection(hintbits, ias, false);
                if (con == null) {
                    // Cached addresses are tried first; discovery runs only when they yield no
                    // connection. If discovery finds nothing in time it throws instead of
                    // returning null.
                    con = processClientConnection(hintbits, ias, true);
                }

                if (con == null) {
                    throw new IOException("Connection is refused");
                }

                return con;
            }
        }
    }

    /**
     * Process server connection.
     *
     * @param hintbits hint bits for the service class field
     * @param ias the chain of EXCPs describing
     * the attributes of this service as OBEX
     *
     * @return New server connection object.
     *
     * @throws IOException on the IrOBX error
     */
    private Connection processServerConnection(int hintbits, String ias)
            throws IOException {
        // The notifier is created first because its server port is what gets registered with the
        // service.
        JSR082Notifier notif = new JSR082Notifier(classSecurityToken);
        IRDAOBEXNotifier handler = createIRDAOBEXNotifier();
        handler.init(notif, control);

        control.registerIrDAObexService(hintbits, ias, notif.getServerPort());

        return new SessionNotifierImpl(handler);
    }

    /**
     * Create new IRDAOBEXConnection. Protected
     * method for VirtualIRDAOBEX support
     *
     * @return New IRDAOBEXConnection object.
     */
    protected IRDAOBEXConnection createIRDAOBEXConnection() {
        return new IRDAOBEXConnection();
    }

    /**
     * Create new IRDAOBEXNotifier. Protected
     * method for VirtualIRDAOBEX support
     *
     * @return New IRDAOBEXNotifier object.
     */
    protected IRDAOBEXNotifier createIRDAOBEXNotifier() {
        return new IRDAOBEXNotifier();
    }

    /**
     * Process client connection.
     *
     * @param hintbits hint bits for the service class field
     * @param ias the chain of EXCPs describing
     * the attributes of this service as OBEX
     * @param isDiscoveringRequired determine if discovering should be
     * performed or cached values used
     *
     * @return New client connection object, or <code>null</code> if
     * no connection could be made.
     *
     * @throws IOException on the IrOBX error
     */
    private Connection processClientConnection(int hintbits,
                                               String ias,
                                               boolean isDiscoveringRequired)
            throws IOException {
        final String mn = "irdaobex.Protocol.processClientConnection";

        /** Device addresses. */
        String[] addrs = control.findDevices(isDiscoveringRequired);
        if (addrs == null) {
            return null;
        }

        /** Possible ports for the connection. */
        int[] ports;

        JSR082Connection conn = null;
        conn_cycle:
        for (int i = 0; i < addrs.length; i++) {
            // IOException from the port query is not caught and ends the whole search.
            ports = control.getDevicePortsForConnection(addrs[i],
                                                        hintbits, ias);
            if (ports != null) {
                for (int j = 0; j < ports.length; j++) {
                    try {
                        // The first port that connects wins, and the labeled break leaves both
                        // loops; a port that fails to connect is skipped silently.
                        conn = new JSR082Connection(classSecurityToken,
                                                    ports[j]);
                        break conn_cycle;
                    } catch (IOException e) {
                        continue;
                    }
                }
            }
        }

        if (conn == null) {
            return null;
        }

        IRDAOBEXConnection handler = createIRDAOBEXConnection();
        handler.init(conn, control);
        return new ClientSessionImpl(handler);
    }

    /**
     * Parses the string to get hint bits.
     * Returns the hint bits found as an integer.
     */
    private static int parseHintBits(String name, String errorMsg) {
        // A lone "." has no hint digits and is rejected.
        if (name.length() == 1) {
            throw new IllegalArgumentException(errorMsg);
        }

        int res = 0;

        int iasIndex = name.indexOf(';');
        if (iasIndex != -1) {
            name = name.substring(1, iasIndex);
        } else {
            name = name.substring(1);
        }

        // More than 8 hex digits cannot fit in 32 bits.
        if (name.length() > 8) {
            throw new IllegalArgumentException(errorMsg);
        }

        // parseInt accepts a leading minus sign, so it is rejected explicitly.
        if (name.startsWith("-")) {
            throw new IllegalArgumentException(errorMsg);
        }

        try {
            // Eight digits are parsed as two 16-bit halves because parseInt fails on hex values
            // above 7FFFFFFF; "FFFF0200" gives 0xFFFF << 16 | 0x0200 = 0xFFFF0200.
            if (name.length() == 8) {
                res = Integer.parseInt(name.substring(0, 4), 16) << 16;
                res |= Integer.parseInt(name.substring(4), 16);
            } else {
                res = Integer.parseInt(name, 16);
            }
        } catch (NumberFormatException e) {
            // Empty text, such as ".;IAS=x", also ends up here.
            throw new IllegalArgumentException(errorMsg);
        }

        return res;
    }

    /**
     * Parses the string to get IrDA resource names.
     * Returns IAS value found.
     */
    private static String parseIAS(String name, String errorMsg) {

        int i = name.indexOf(';');

        // A trailing ';' leaves no IAS text.
        if (i == (name.length() - 1)) {
            throw new IllegalArgumentException(errorMsg);
        }

        // Text before ';' may only be the '.' hint-bits part already parsed.
        if ((i != 0) && !name.startsWith(".")) {
            throw new IllegalArgumentException(errorMsg);
        }

        name = name.substring(i + 1);

        // "IAS=" is matched case-insensitively and must be followed by at least one character.
        if ((name.length() <= 4) || !name.toLowerCase().startsWith("ias=")) {
            throw new IllegalArgumentException(errorMsg);
        }

        // it starts "IAS=", next, should find ','
        // or comma not found, that is the only entry
        name = name.substring(4);

        String ias = name;
        // Entries are comma-separated; an empty entry anywhere, as in "a,,b", ",a" or "a,", is
        // rejected.
        for (i = ias.indexOf(','); i != -1;
                i = ias.indexOf(',')) {

            if ((i == 0) || (i == (ias.length() - 1))) {
                throw new IllegalArgumentException(errorMsg);
            }

            checkIASGrammar(ias.substring(0, i), errorMsg);
            ias = ias.substring(i + 1);
        }

        checkIASGrammar(ias, errorMsg);

        // The full text after "IAS=" is returned with its commas; ";IAS=OBEX,OBEX:IrXfer" gives
        // "OBEX,OBEX:IrXfer".
        return name;
    }

    /**
     * Checks that the name follows a grammar and throws
     * IllegalArgumentException in the case of mismatch.
     */
    private static void checkIASGrammar(String ias, String errorMsg) {
        byte[] data = ias.getBytes();
        int hexchars = 0;

        for (int i = 0; i < data.length; i++) {
            if (hexchars != 0) {
                // Only hexidecimal characters allowed
                if (!(((data[i] >= '0') && (data[i] <= '9'))
                        || ((data[i] >= 'A')
                        && (data[i] <= 'F'))
                        || ((data[i] >= 'a')
                        && (data[i] <= 'f')))) {
                    throw new IllegalArgumentException(errorMsg);
                }
                hexchars--;
                continue;
            }
            // '%' must be followed by two hex digits; otherwise only letters, digits and ':' are
            // allowed, which also rules out ',' and a second ';'.
            if (data[i] == '%') {
                hexchars = 2;
            } else if (((data[i] < '0') || (data[i] > ':'))
                    && ((data[i] < 'A') || (data[i] > 'Z'))
                    && ((data[i] < 'a') || (data[i] > 'z'))) {
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }

    /**
     * Cut pattern from the connection URI.
     *
     * @param text string to cut from
     * @param pattern pattern to cut off
     *
     * @return Text without pattern.
     *
     * Cuts off as many leading characters as the pattern is long.
     */
    private static String cutStartPatern(String text, String pattern) {
        // Characters are not compared; the caller has already matched the prefix
        // case-insensitively.
        int len = pattern.length();

        if (text.length() != len) {
            text = text.substring(len);
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Initialize the security token for <code>Protocol</code> class.
     * <p>
     * This should be called by the factory which instantiates this
     * class.
     * After the token has successfully been initialized any subsequent
     * invocations of this method becomes a no-op.
     *
     * @param token The <code>SecurityToken</code> for this class
     */
    public final void initSecurityToken(SecurityToken token) {
        // The token is static, so the first non-null token serves every instance; passing null
        // leaves it open to a later call.
        if (classSecurityToken != null) {
            // token was already set
            return;
        }

        classSecurityToken = token;
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /** Cached protocol class */
    static Class protocolClass;      
}
