package com.sun.j2se.io.gcf.irdaobex;

import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.Utilites;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state shared by all irdaobex connections: the local address, the packet size, the
 * discovery timeout and the device cache. Only one instance may ever be built.
 */
final class IRDAOBEXControl {
    
    /**
     * <code>true</code> to send diagnostic information
     * <code>false</code> otherwise
     */
    private static final boolean DEBUG =  false;

    /** Class Name */
    private static final String cn = "IRDAOBEXControl";
    /**
     * name of the property name
     * to set a maximal packet length
     */
    private static final String OBEX_IRDA_MAX_PACKET_LENGTH
    = "irdaobex.packetLength";
    
    private static final String OBEX_IRDA_DISCOVERY_TIMEOUT
    = "irdaobex.discoveryTimeout";

    /** time to wait between retrying to discover devices */
    private static final int DISCOVERING_RETRY_TIME = 50;
    
    /** minimum accaptable OBEX packet size */
    private static final int MIN_PACKET_SIZE = 64;
    
    /** number of addresses in the devce cache */
    private static final int CACHE_SIZE = 10;

    /** name for the command */
    private static final String COMMAND_REGISTER_DEVICE = "registerIrDADevice";

    /** name for the command */
    private static final String COMMAND_REGISTER_SERVICE = "registerIrDAService";

    /** name for the command */
    private static final String COMMAND_UNREGISTER_SERVICE =
        "unregisterIrDAService";

    /** name for the command */
    private static final String COMMAND_GET_ADDRESSES =
        "getIrDADevicesAddresses";

    /** name for the command */
    private static final String COMMAND_GET_CONNECTION = "getIrDAConnection";

    /** to allow only single class creation */
    private static boolean isCreated;

    /** Finalization Object */
    private JSR082Controller finalizerObj;

    /** to allow only one initialization */
    private static boolean isInitialized;

    /** IrDA addresses */
    private String address = "unspecified";

    /**
     * Maximal packet length.
     * The OBEX protocol will not send packets larger than this size
     */
    private int maxPacketLength;

    /** timeout to stop device discover */
    private int discoveryTimeout;

    /** IrDA devices cache */
    private DeviceCache deviceCache;

    IRDAOBEXControl() {
        synchronized(IRDAOBEXControl.class) {
            // isCreated is never reset, so any second construction in the process throws, even if
            // the first instance was discarded.
            if (isCreated) {
                throw new RuntimeException(
                        "IRDAOBEXControl is created already.");
            }
            isCreated = true;
        }
    }

    /**
     * Get the IrDA address
     * @return the IrDA address
     */
    String getAddress() {
        return address;
    }

    /**
     * Get the maximum packet size.
     * @return the maximum packet size
     */
    int getMaximumPacketSize() {
        return maxPacketLength;
    }

    /**
     * Get the discovery timeout.
     * @return the discovery timeout
     */
    int getDiscoveryTimeout() {
        return discoveryTimeout;
    }

    /**
     * This method initializes the class, it could be called ONLY once.
     *
     * @exception Exception in case of any failure
     */
    synchronized void initialize() throws Exception {
        if (isInitialized) {
            throw new RuntimeException("IRDAOBEXControl is initialized "
                    + "already.");
        }
        try {
            // Only the results of getDeviceInfo, parseInfo and extractFromProperties are used
            // here; the settings must be read before the cache and registration depend on them.
            String info =
                JSR082Controller.getDeviceInfo(1, 0x11);
            Hashtable infoTable = new Hashtable();
            Utilites.parseInfo(info, infoTable);
            extractFromProperties(infoTable);
            deviceCache = new DeviceCache(CACHE_SIZE);

            // register IrDA device
            StringBuffer sBuf = new StringBuffer(COMMAND_REGISTER_DEVICE);
            // Commands are the command name followed by each argument, each ending in '\n'. At
            // this point address is still "unspecified", and the reply replaces it. An empty reply
            // leaves address null.
            sBuf.append('\n').append(address).append('\n');
            address = processCommand(1,
                    sBuf.toString());
            finalizerObj = JSR082Controller.getInstance();
        } catch (Throwable t) {
            // Any Throwable, including an Error, is wrapped with only its text kept. isInitialized
            // stays false in that case.
            throw new Exception(t.toString());
        }

        isInitialized = true;
    }

    /**
     * Find devices in vicinity by name or by address.
     * @param discover <code>true</code> to discover; 
     *                 <code>false</code> to get from cache
     * @return array of the addresses of found devices,
     *         or <code>null</code> if there is no device.
     * @exception IOException if an I/O error occurs.
     */
    String[] findDevices(boolean discover) throws IOException {
        System.out.println(cn + ".findDevices(" + discover + ")");

        String[] addresses = null;
        if (discover) {
            // discover new devices
            addresses = discoverDevices();

            // keep addresses in the cache
            if (addresses != null) {
                // deviceCache is null until initialize() has run, so nothing is cached before
                // then.
                if (deviceCache != null) {
                    for (int i = 0; i < addresses.length; i++) {
                        deviceCache.addToCache(addresses[i]);
                    }
                }
            }
        } else {
            // return cached addresses
            if (deviceCache != null) {
                addresses = deviceCache.getCachedDevices();
            }
        }

        return addresses;
    }

    /**
     * Get ports of the OBEX server for IrDA on the specified device
     * @param devAddr address of the device being searched
     * @param servicesOnly the minor_service_class for the services to search for
     * @param ias the name of the attribute the UUID from which could be 
     *        acquired.
     * @return port numbers for OBEX over IrDA
     * @exception IOException if an I/O error occurs.
     */
    int[] getDevicePortsForConnection(String devAddr, int servicesOnly,
                                                String ias) throws IOException {
        StringBuffer sBuf = new StringBuffer(COMMAND_GET_CONNECTION);
        sBuf.append('\n').append(devAddr).append('\n');
        sBuf.append(Integer.toString(servicesOnly)).append('\n');
        sBuf.append(ias).append('\n');
        String t = processCommand(1, sBuf.toString());

        // processCommand turns an empty reply into null, so a device with no reply yields no
        // ports.
        if (t == null) {
            return null;
        }

        // parse ports
        Vector portsv = new Vector();
        boolean finished = false;
        // The reply is a comma-separated list of port numbers. Unparsable entries are reported and
        // skipped, so "5,x,7" gives [5, 7].
        for (;;) {
            String tp;
            int ind = t.indexOf(',');
            if (ind != -1) {
                tp = t.substring(0, ind);
                t = t.substring(ind + 1);
            } else {
                tp = t;
                finished = true;
            }
            try {
                portsv.addElement(new Integer(Integer.parseInt(tp)));
            } catch (NumberFormatException e) {
                System.err.println("Internal Error: unexpected port:" + tp);
            }
            if (finished) {
                break;
            }
        }

        // make int[]
        if (portsv.size()==0) return null;
        // Reached only with at least one port, because an empty list has already returned null.
        int[] ports = new int[portsv.size()];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = ((Integer)portsv.elementAt(i)).intValue();
        }
        
        return ports;
    }

    /**
     * Register OBEX/IrDA service
     * @param service the service class to register. This parameter must be a
     * set of bits selected from the Major Service Class, excluding the limited
     * discoverabilty bit (bit16).
     * @param ias the Information Access Service attribute determines which
     * attributes exported by this service.
     * @param serverPort IrDA server port
     * @exception IOException if an I/O error occurs.
     */
    synchronized void registerIrDAObexService(int service, String ias,
            int serverPort) throws IOException {
        final StringBuffer sBuf = new StringBuffer(COMMAND_REGISTER_SERVICE);
        sBuf.append('\n').append(address).append('\n');
        sBuf.append(Integer.toString(service)).append('\n');
        sBuf.append(ias).append('\n');
        sBuf.append(Integer.toString(serverPort)).append('\n');
        processCommand(1, sBuf.toString());
    }

    /**
     * Unregister OBEX/IrDA service
     * @param serverPort IrDA server port
     * @exception IOException if an I/O error occurs.
     */
    synchronized void unregisterIrDAObexService(int serverPort)
            throws IOException {
        final StringBuffer sBuf =
            new StringBuffer(COMMAND_UNREGISTER_SERVICE);
        sBuf.append('\n').append(address).append('\n');
        sBuf.append(Integer.toString(serverPort)).append('\n');
        processCommand(1, sBuf.toString());
    }

    /**
     * Asks for the addresses of devices in range, retrying until some
     * are found or the discovery timeout expires.
     * @return array of the addresses of found devices
     * @exception IOException if no devices are found in time
     *            or an I/O error occurs.
     */
    private String[] discoverDevices() throws IOException {
        // start time to set device discovery timeout
        long discovery_start_time = System.currentTimeMillis();

        String addresses = null;
        for (;;) {
            // discover new devices
            final StringBuffer sBuf =
                new StringBuffer(COMMAND_GET_ADDRESSES);
            sBuf.append('\n').append(address).append('\n');
            addresses = processCommand(1, sBuf.toString());

            // Discovery is retried every DISCOVERING_RETRY_TIME ms until the timeout elapses. With
            // a timeout of 0 there is one attempt, one sleep, then failure. An interrupt only cuts
            // one sleep short; it is not passed on.
            if (addresses == null) {
                try {
                    Thread.sleep(DISCOVERING_RETRY_TIME);
                } catch (InterruptedException e) {
                }

                if (System.currentTimeMillis() - discovery_start_time
                        >= discoveryTimeout) {
                    throw new IOException("No devices in range.");
                } else if (addresses == null) {
                    continue;
                }
            }

            break;
        }
        return Utilites.splitString(addresses, ',');
    }

    /**
     * Extract properties from the given info.
     * @param infoTable parsed device info
     */
    private void extractFromProperties(Hashtable infoTable) {
        // MIN_PACKET_SIZE and 0 are passed as the fallback values for properties missing from the
        // device info.
        maxPacketLength = Utilites.getIntProperty(cn, infoTable,
                OBEX_IRDA_MAX_PACKET_LENGTH, MIN_PACKET_SIZE);
        discoveryTimeout = Utilites.getIntProperty(cn, infoTable,
                OBEX_IRDA_DISCOVERY_TIMEOUT, 0);
    }

    /**
     * Wrapper to JSR082Controller.processCommand.
     * @param type type of the identifier
     * @param command the name of the command to execute 
     *                and command parameters
     * @return return value of the command or <code>null</code> in case of error
     * @exception IOException if an I/O error occurs.
     */
    private static String processCommand(int type, String command)
            throws IOException {
        String result = JSR082Controller.processCommand(type, command);
        // An empty reply is folded into null so callers test a single case.
        if ((result != null) && (!result.equals(""))) {
            return result;
        }

        return null;
    }    
}
