package com.sun.j2se.io.gcf.irdaobex;

import com.sun.j2se.io.ConnectionBaseInterface;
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
 * Contains the implementation of the irdaobex protocol.
 */

public class  Protocol implements ConnectionBaseInterface, ImplicitlyTrustedClass {

    /** Generate debug output?*/
    private static final boolean DEBUG = false;

    /** Class name for debugging. */
    private static final String cn = "irdaobex.Protocol";  

    /** PermissionsHandler is used as permission check mechanizm */
    private final PermissionsHandler clientPH = new PermissionsHandler();

    /** PermissionsHandler is used as permission check mechanizm */
    private final PermissionsHandler serverPH = new PermissionsHandler();

    /**
     * The name which was used for the connection.
     * Protocol, address, and parameters.
     */
    protected String origName;

    /** control class */
    static IRDAOBEXControl control = null;

    /** Security token for this class. */
    private static SecurityToken classSecurityToken = null;    

    /**
     * Creates an irdaobex connection to the periferal.
     *
     * @param name the target for the connection
     * @param mode I/O access mode
     * @param timeouts ignored
     *
     * @return a new irdaobex <tt>Connection</tt> object
     *
     * @exception IllegalArgumentException If a parameter is invalid.
     * @exception IOException If some other kind of I/O error occurs.
     * @exception SecurityException If a requested protocol handler is not
     * permitted or access to the requested resource is permission.
     */
    public Connection openPrim(String name, int mode, boolean timeouts)
            throws IOException {

        // The shared control is created lazily, once per class, under the class lock. On failure
        // the field is reset and the cause is replaced by a plain RuntimeException.
        synchronized(Protocol.class) {
            if (control == null) {
                try {
                        control = new IRDAOBEXControl();
                        control.initialize();
                } catch (Exception e) {
                    control = null;
                    String s = "Can't create IRDAOBEXControl";
                    System.err.println(s);
                    throw new RuntimeException(s);
                }
            }
        }

        // origName references unparsing information
        String errorPrefix = "Malformed URL: irdaobex:";
        // origName is the resource passed to the permission checks below.
        origName = "irdaobex:" + name;

        // parse connection string, 
        // format: irdaobex://[discover][.HintBits][;IAS=ServiceName]
        // format: irdaobex://[localhost][.HintBits][;IAS=ServiceName]

        if (mode != Connector.READ_WRITE) {
            // Only READ_WRITE is accepted; READ or WRITE alone is rejected.
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }

        String clientMode = "//discover";
        String serverMode = "//localhost";
        boolean server;
        boolean params = false;
        // The prefix match is case-insensitive, and the server form is tested first.
        if (name.toLowerCase().startsWith(serverMode)) {
            server = true;
        } else if (name.toLowerCase().startsWith(clientMode)) {
            server = false;
        } else {
            throw new IllegalArgumentException(errorPrefix + name);
        }

        // parse tail of the connection string
        String unparsed = cutStartPatern(name,
                                         (server) ? serverMode: clientMode);

        // parse minor services
        int minor = 512;
        // A HintBits field follows the prefix only when it starts with '.'. Without one, minor
        // keeps its default of 512.
        if (unparsed.startsWith(".")) {
            minor = parseHintBits(unparsed, errorPrefix + name);
            params = true;
        }

        // parse IAS attributes
        String ias = "OBEX,OBEX:IrXfer";
        // Without an IAS part, the default list is used.
        if (unparsed.indexOf(';') != -1) {
            ias = parseIAS(unparsed, errorPrefix + name);
            params = true;
        }
         
        // is some data left?
        if (!params && unparsed.length() != 0) {
            throw new IllegalArgumentException(errorPrefix + name);
        }

        // create connection
        if (server) {
            // Permission is checked before the port is registered, so a denied caller registers
            // nothing.
            serverPH.checkForPermission(null,
                                        -1,
                                        origName);
            return processServerConnection(minor, ias);
        }
        clientPH.checkForPermission(null,
                                    -1,
                                    origName);

        Connection res = null;
        // The cache is tried first. Discovery runs only when the cache gives no usable connection.
        res = processClientConnection(minor, ias, /* discover? */ false);
        if (res == null) {
            // if first attempt failed to retrieve address
            // call again with forced discover
            res = processClientConnection(minor, ias, /* discover? */ true);
        }

        if (res == null) {
            throw new IOException("Connection is refused");
        }
        return res;
    }

    /**
     * Create OBEX server notifier as a wrapper to the IrDA Stream connection.
     */
    private Connection processServerConnection(int minor, String ias)
            throws IOException {
        // create new IrDA stream connection
        JSR082Notifier notif = new JSR082Notifier(classSecurityToken);
    
        // The notifier is initialised before registration so its close() unregisters the same
        // server port.
        IRDAOBEXNotifier res = createIRDAOBEXNotifier();
        res.init(notif, control);

        // register as OBEX server
        control.registerIrDAObexService(minor, ias, notif.getServerPort());

        return new SessionNotifierImpl(res);
    }

    /**
     * Create new IRDAOBEXConnection
     */
    protected IRDAOBEXConnection createIRDAOBEXConnection() {
        return new IRDAOBEXConnection();
    }

    /**
     * Create new IRDAOBEXNotifier
     */
    protected IRDAOBEXNotifier createIRDAOBEXNotifier() {
        return new IRDAOBEXNotifier();
    }

    /**
     * Create OBEX client connection as a wrapper to the IrDA Stream connection.
     */
    private Connection processClientConnection(int minor, String ias, 
                                             boolean forceDiscover)
            throws IOException {
        // open connection to a remote server
        String[] addresses = control.findDevices(forceDiscover);

        if (addresses == null) {
            return null;
        }

        // try to open IrDA connection
        JSR082Connection irOBEXConn = null;
        // Devices are tried in order, and the first port that opens wins. Open failures are
        // ignored and the next port is tried.
        for (int i = 0; i < addresses.length; i++) {
            int[] ports = control.getDevicePortsForConnection(addresses[i],
                                                              minor, ias);
            if (ports == null) {
                continue;
            }

            boolean opened = false;
            for (int t = 0; t < ports.length; t++) {
                try {
                    irOBEXConn = new JSR082Connection(classSecurityToken,
                                                    ports[t]);
                    opened = true;
                } catch (IOException ioe) {
                }
                if (opened) {
                    break;
                }
            }
            if (opened) {
                break;
            }
        }

        // null means no device or port could be opened, and the caller reports the refusal.
        if (irOBEXConn == null) {
            return null;
        }

        IRDAOBEXConnection cc = createIRDAOBEXConnection();
        cc.init(irOBEXConn, control);
        return new ClientSessionImpl(cc);
    }

    /**
     * Parse and verify HintBits component of the name.
     * Format: ".HintBits;ExtendedParameters"
     * @param s name which is currently unparsed
     * @return that HintBits value
     */
    private static int parseHintBits(String s, String errorPrefix) {
        // cut HintBits value
        String str = null;
        // At most 8 hex digits, which is 32 bits.
        int maxLength = 8;

        if (s.length() == 1) {
            throw new IllegalArgumentException(errorPrefix);
        }

        int ind = s.indexOf(';');
        if (ind != -1) {
            // HintBits end at the first ';' or at the end of the string.
            str = s.substring(1, ind);
        } else {
            str = s.substring(1);
        }

        if (str.length() > maxLength) {
            throw new IllegalArgumentException(errorPrefix);
        }

        // parseInt would accept a leading minus, so it is rejected here.
        if (str.startsWith("-")) {
            throw new IllegalArgumentException(errorPrefix);
        }

        int res = 0;

        try { 
            // Eight digits are parsed as two 16-bit halves, because parseInt rejects values above
            // 0x7FFFFFFF. For example, "FFFF0000" gives 0xFFFF << 16 | 0, which is -65536.
            if (str.length() == 8) {
                int sres = 0;
                sres
                    = Integer.parseInt(str.substring(0,
                                                     str.length() - 4), 16);
                res = (sres << 16)
                    | Integer.parseInt(str.substring(str.length() - 4), 16);
            } else {
                res = Integer.parseInt(str, 16);
            }
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException(errorPrefix);
        }

        return res;
    }

    /**
     * Parse and verify IAS component of the name.
     * Format: "ias=IAS"
     * @param s name which is currently unparsed
     * @return the name after IAS parameter
     */
    private static String parseIAS(String s, String errorPrefix) {
        int ind = s.indexOf(';');
        // A ';' with nothing after it is malformed.
        if (ind == s.length()-1) {
            throw new IllegalArgumentException(errorPrefix);
        }
        // The IAS part must come right after the prefix (ind == 0) or after the HintBits.
        if (ind == 0 || s.startsWith(".")) {
            String par = s.substring(ind + 1);
            // "ias=" is matched case-insensitively and must be followed by at least one character.
            if (par.length() > 4
                                && par.toLowerCase().startsWith("ias=")) {
                String res = par.substring(4);

                String tmpIAS = res;
                int commaPos = 0;
                // The value is a comma-separated list, and each element is checked separately. A
                // leading, trailing or doubled comma leaves an empty element, which is rejected.
                while (true) {
                    commaPos = tmpIAS.indexOf(',');
                    if (commaPos == -1) {
                        checkIASGrammar(tmpIAS, errorPrefix);
                        break;
                    }

                    if (commaPos == 0 || commaPos == tmpIAS.length() - 1) {
                        throw new IllegalArgumentException(errorPrefix);
                    }

                    checkIASGrammar(tmpIAS.substring(0, commaPos), errorPrefix);
                    tmpIAS = tmpIAS.substring(commaPos + 1);
                }

                return res;
            }
            throw new IllegalArgumentException(errorPrefix);
        }
        throw new IllegalArgumentException(errorPrefix);
    }

    /**
     * Verify IAS grammar.
     * @param s IAS string to verify
     */
    private static void checkIASGrammar(String s, String errorPrefix) {
        byte[] array = s.getBytes();


        int counter = 0;
        
        for (int i = 0; i < array.length; i++) {
            // After a '%', the next two characters must be hex digits.
            if (counter != 0) {
                if ((array[i] < '0' || array[i] > '9')
                        && (array[i] < 'A' || array[i] > 'F')
                        && (array[i] < 'a' || array[i] > 'f')) {
                    throw new IllegalArgumentException(errorPrefix);
                }
                counter--;
                continue;
            }

            if (array[i] == '%') {
                counter = 2;
                continue;
            }

            // Allowed characters are digits, ':' (the range '0' to ':'), and ASCII letters.
            if ((array[i] < '0' || array[i] > ':')
                    && (array[i] < 'A' || array[i] > 'Z')
                    && (array[i] < 'a' || array[i] > 'z')) {
                throw new IllegalArgumentException(errorPrefix);
            }
        }
    }    

    /** 
     * Cuts leading string from string and returns the result
     * @param original the string to cut off from
     * @param startPatern the string to cut off
     * return result string
     */
    private static String cutStartPatern(String original, String startPatern) {
        int len = startPatern.length();
        String cutted = null;

        if (original.length() != len) {
            cutted = original.substring(len);
        } else {
            cutted = "";
        }

        return cutted;
    }

    /**
     * Sets the class security token, only the first time it is called.
     * @param token the classSecurityToken for this impl class
     */
    public final void initSecurityToken(SecurityToken token) {
        // The first token set is kept, and later calls have no effect.
        if (classSecurityToken != null) {
            return;
        }
        classSecurityToken = token;
    }
}
