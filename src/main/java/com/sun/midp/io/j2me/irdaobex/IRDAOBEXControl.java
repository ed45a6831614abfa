package com.sun.midp.io.j2me.irdaobex;

import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.Utilites;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IRDA low level interface plugin.
 *
 * The following properties list.
 *
 * <b>irdaobex.packetLength</b> - Specifies the maximum
 * length (in bytes) that will be sent or received in a single IrDA transmission.
 * Its default value is 64.
 *
 * <b>irdaobex.discoveryTimeout</b> - Specifies the maximum
 * time (in milliseconds) allows for device discovery. Its default value is
 * 0 - it means discovery will be finished after one try.
 */

final class IRDAOBEXControl {

    /** Debug flag. */
    private static final boolean DEBUG = false;

    /** ClassName for debug usage */
    private static final String cn = "IRDAOBEXControl";

    /** Maximum packet length. */
    private static final String OBEX_IRDA_MAX_PACKET_LENGTH =
        "irdaobex.packetLength";

    /** The timeout for discovering in milliseconds. */
    private static final String OBEX_IRDA_DISCOVERY_TIMEOUT =
        "irdaobex.discoveryTimeout";

    /** Timeout between discovery retries */
    private static final int DISCOVERING_RETRY_TIME = 50;

    /** Minimum packet size, which OBEX supports. */
    private static final int MIN_PACKET_SIZE = 64;

    /** Number of the cached device addresses. */
    private static final int CACHE_SIZE = 10;

    /** Command for device registraton. */
    private static final String COMMAND_REGISTER_DEVICE = "registerIrDADevice";

    /** Command for registration of IRDA service. */
    private static final String COMMAND_REGISTER_SERVICE =
        "registerIrDAService";

    /** Command for unregistration of IRDA service. */
    private static final String COMMAND_UNREGISTER_SERVICE =
        "unregisterIrDAService";

    /** Command for getting the device addresses. */
    private static final String COMMAND_GET_ADDRESSES =
        "getIrDADevicesAddresses";

    /** Command for getting connection. */
    private static final String COMMAND_GET_CONNECTION = "getIrDAConnection";

    /** There can be only one instance of this class. */
    private static boolean isCreated;

    /** Controller. */
    private JSR082Controller controller;

    /** If <code>true</code> initialize has been called. */
    private static boolean isInitialized;

    /** The local address of this IrDA. */
    private String address = "unspecified";

    /** Maximum packet length. */
    private int maxPacketLength;

    /** The timeout for discovering in milliseconds. */
    private int discoveryTimeout;

    /** Device cache. */
    private DeviceCache deviceCache;

    /**
     * Class constructor.
     */
    IRDAOBEXControl() {
        // The lock is the IRDAOBEXControl class object, so construction is serialized across
        // threads; the lookup result is cached in a static for later calls.
        synchronized (
            irdaobexControlClass != null ? irdaobexControlClass :
                (irdaobexControlClass = 
                 loadClass("com.sun.midp.io.j2me.irdaobex.IRDAOBEXControl"))) {
            // isCreated is static and never reset, so a second construction in the same class load
            // always throws, whether or not the first instance was initialized.
            if (isCreated) {
                // Should never happen.
                throw new RuntimeException(
                    "IRDAOBEXControl is created already.");
            }

            isCreated = true;
        }
    }

    /**
     * Gets the address of the local IrDA device.
     *
     * @return the address as a string of hexadecimal characters
     */
    String getAddress() {
        return address;
    }

    /**
     * Gets physical maximum length of the information
     * units the two devices will receive that IrDA can handle 
     * in a single transmission.
     */
    int getMaximumPacketSize() {
        return maxPacketLength;
    }

    /**
     * Gets maximum time OBEX introspecting the immediate environment for 
     * physical devices in proximity.
     */
    int getDiscoveryTimeout() {
        return discoveryTimeout;
    }

    /**
     * Reads properties and registers the local IrDA device.
     *
     * @exception Exception if the initialization fails
     */
    synchronized void initialize() throws Exception {

        // isInitialized is static and set only at the end of a fully successful run, so a failed
        // run can be retried on this instance.
        if (isInitialized) {
            // Should never happen.
            throw new RuntimeException(
                "IRDAOBEXControl is initialized already.");
        }

        try {
            String propsStr = JSR082Controller.getDeviceInfo(1, 17);
            Hashtable propsTable = new Hashtable();

            // Properties must be read before the cache and registration steps, since
            // maxPacketLength and discoveryTimeout come from them.
            Utilites.parseInfo(propsStr, propsTable);
            extractFromProperties(propsTable);
    
            deviceCache = new DeviceCache(CACHE_SIZE);
    
            StringBuffer args = new StringBuffer(COMMAND_REGISTER_DEVICE);
            // Commands are newline-separated: the command name, then the local address, each
            // followed by '\n'.
            args.append('\n').append(address).append('\n');
            // Registration sends the current address ("unspecified" on first run) and replaces it
            // with the reply; every later command sends this returned value.
            address = JSR082Controller.processCommand(1, args.toString());
    
            controller = JSR082Controller.getInstance();
        } catch (Throwable e) {
            // Any Throwable, including Errors, is rethrown as a plain Exception that carries only
            // its text; isInitialized stays false.
            throw new Exception(e.toString());
        }

        isInitialized = true;
    }
 
    /**
     * Find the device nearby and determine the state of the connection
     *
     * @param isDiscoveringRequired determine if discovering should be 
     * performed or cached values used
     * @return array of String objects representing the devices addresses
     * @exception IOException on failing to discover devices
     */
    String[] findDevices(boolean isDiscoveringRequired) throws IOException {
        String[] addrs = null;
        if (isDiscoveringRequired) {
            addrs = discoverDevices();
            // Discovered addresses are added to the cache only when the cache exists, which is
            // only after initialize() has run.
            if ((addrs != null) && (deviceCache != null)) {
                // Cache device addresses for further use.
                for (int i = 0; i < addrs.length; i++) {
                    deviceCache.addToCache(addrs[i]);
                }
            }
        } else {
            if (deviceCache != null) {
                // Without discovery the result is whatever the cache holds, or null before
                // initialize().
                addrs = deviceCache.getCachedDevices();
            }
        }

        return addrs;
    }

    /**
     * Returns a list of ports that could be used for connection.
     * If error ocured throws exception.
     */
    int[] getDevicePortsForConnection(
            String address,
            int hintbits,
            String ias) throws IOException {

        StringBuffer args = new StringBuffer(COMMAND_GET_CONNECTION);
        args.append('\n').append(address).append('\n');
        // Hint bits are sent as a signed decimal string, so hint bits with the top bit set go out
        // as a negative number.
        args.append(Integer.toString(hintbits)).append('\n');
        args.append(ias).append('\n');

        // The reply is a comma-separated list of ports; a null reply means no ports were offered.
        String ports = JSR082Controller.processCommand(1, args.toString());
        if (ports == null) {
            return null;
        }

        /**
         * Some number of ports where given but for trust etiquette we
         * make sure that they look like port numbers.
         */
        Vector resVector = new Vector();
        boolean lastOne = false;

        while (!lastOne) {
            String portStr = ports;
            // Each pass takes the text up to the first comma and keeps the rest; the pass with no
            // comma left handles the last entry.
            int index = portStr.indexOf(',');
            if (index != -1) {
                portStr = portStr.substring(0, index);
                ports = ports.substring(index + 1);
            } else {
                lastOne = true;
            }

            try {
                // Only decimal integers are kept; other entries are reported and skipped. For
                // example "5,x,7" yields {5, 7}, and "5," yields {5} because the empty last entry
                // fails to parse.
                Integer port = new Integer(Integer.parseInt(portStr));
                resVector.addElement(port);
            } catch (NumberFormatException e) {
                System.err.println(
                    "Internal Error: unexpected port:" + portStr);
            }
        }

        // An empty reply, or one with no parsable entry, gives null rather than an empty array.
        if (resVector.size() == 0) {
            return null;
        }

        int[] res = new int[resVector.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((Integer) resVector.elementAt(i)).intValue();
        }

        return res;
    }

    /**
     * Create and register a service with the IrDA OBEX profile. 
     *
     * @param hintbits hint bits for the service class field
     * @param ias the chain of EXCPs describing
     * the attributes of this service as OBEX
     * @param port the local port number for listening to the service
     */
    synchronized void registerIrDAObexService(int hintbits,
                                              String ias,
                                              int port)
            throws IOException {

        StringBuffer args = new StringBuffer(COMMAND_REGISTER_SERVICE);
        args.append('\n').append(address).append('\n');
        args.append(Integer.toString(hintbits)).append('\n');
        args.append(ias).append('\n');
        args.append(Integer.toString(port)).append('\n');

        // The reply is ignored; only an exception from the command reports failure.
        JSR082Controller.processCommand(1, args.toString());
    }

    /**
     * Close a service with the IrDA profiles
     *
     * @param port the local port number for listening to the service
     */
    synchronized void unregisterIrDAObexService(int port) throws IOException {

        StringBuffer args = new StringBuffer(COMMAND_UNREGISTER_SERVICE);
        args.append('\n').append(address).append('\n');
        args.append(Integer.toString(port)).append('\n');

        JSR082Controller.processCommand(1, args.toString());
    }

    /**
     * Discover devices in the proximity.
     *
     * Retries until some addresses are reported or the discovery
     * timeout expires.
     *
     * @return addresses of the devices found
     * @exception IOException if no devices were found in time
     */
    private String[] discoverDevices() throws IOException {

        /** Discovering devices timestamp. */
        long start_time = System.currentTimeMillis();

        String addrs = null;
        // At least one request is always made; with the default timeout of 0, one failed request
        // and a 50 ms pause lead straight to the IOException.
        do {
            StringBuffer args = new StringBuffer(COMMAND_GET_ADDRESSES);
            args.append('\n').append(address).append('\n');

            addrs = JSR082Controller.processCommand(1, args.toString());
            if (addrs != null) {
                break;
            }

            try {
                // An interrupt is swallowed and clears the thread's interrupt status, and the loop
                // goes on.
                Thread.sleep(DISCOVERING_RETRY_TIME);
            } catch (InterruptedException e) {
                // ignore it
            }

            /** Discovery timeout expired. */
            if ((System.currentTimeMillis() - start_time) >= discoveryTimeout) {
                throw new IOException("No devices in range.");
            }
        } while (addrs == null);

        // The reply is a comma-separated list of device addresses.
        return Utilites.splitString(addrs, ',');
    }

    /**
     * Extracts information from properties.
     * @param props source hashtable
     */
    private void extractFromProperties(Hashtable props) {
        // Defaults apply when a property is absent: 64 bytes for packet length, 0 ms for discovery
        // timeout.
        maxPacketLength =
            Utilites.getIntProperty("IRDAOBEXControl", props,
                                    OBEX_IRDA_MAX_PACKET_LENGTH,
                                    MIN_PACKET_SIZE);

        discoveryTimeout =
            Utilites.getIntProperty("IRDAOBEXControl", props,
                                    OBEX_IRDA_DISCOVERY_TIMEOUT, 0);
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so the class-literal expressions that call
            // this need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    
    /** Cached class object for faster access*/
    static Class irdaobexControlClass;    
}
