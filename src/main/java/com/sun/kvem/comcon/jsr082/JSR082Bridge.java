/*
 * Static entry points that native emulator code calls to set up, query and tear down JSR 82
 * support through one shared Client. initializeJSR082Support must run first: it obtains the
 * Client, loads emulator.properties and sets several Bluetooth properties on it. Until that
 * succeeds, and after tearDownJSR082Support or an I/O failure clears the client, processCommand
 * and getDeviceInfo return null. processCommand forwards a text command to a controller chosen by
 * device type, and getDeviceInfo returns fixed key sets from the loaded properties as key and
 * value lines.
 */
package com.sun.kvem.comcon.jsr082;

import com.sun.kvem.comcon.share.Client;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;

/**
 * This class is a bridge between the native emulator code
 * and the Java JSR082 support.
 */
public final class JSR082Bridge {

    private static final Debug debug = Debug.create(JSR082Bridge.class);

    /**
     * Non-null only between a successful initialization and teardown or an I/O failure; every
     * public query checks it first.
     */
    private static Client client = null;

    /**
     * Device types passed in by the native side; processCommand and getDeviceInfo accept only
     * these two.
     */
    private static final int IRDAOBEX_CLIENT = 1;
    private static final int BLUETOOTH_CLIENT = 2;

    /**
     * Info types accepted by getDeviceInfo.
     */
    private static final int DEVICE_INTERNAL_PROPERTIES = 0x11;
    private static final int DEVICE_SYSTEM_PROPERTIES = 0x12;

    /**
     * Key sets returned by getDeviceInfo; each key needs a value in the properties file, or the
     * whole answer is null.
     */
    private static final String[] irdaProps =
            {"irdaobex.packetLength",
                    "irdaobex.discoveryTimeout"};

    private static final String[] btInternalProps =
            {"bluetooth.device.discovery.timeout",
                    "bluetooth.enable",
                    "bluetooth.device.discovery.enable",
                    "bluetooth.device.friendlyName",
                    "bluetooth.device.encryption",
                    "bluetooth.device.authorization",
                    "bluetooth.device.authentication",
                    "bluetooth.device.address",
                    "bluetooth.device.classRecord",
                    "bluetooth.device.discoverable"};

    private static final String[] btSystemProps =
            {"bluetooth.l2cap.receiveMTU.max",
                    "bluetooth.connected.devices.max",
                    "bluetooth.sd.trans.max",
                    "bluetooth.sd.attr.retrievable.max",
                    "bluetooth.master.switch",
                    "bluetooth.connected.inquiry.scan",
                    "bluetooth.connected.page.scan",
                    "bluetooth.connected.inquiry",
                    "bluetooth.connected.page"};

    /**
     * Loaded by initializeJSR082Support; if the file can't be read it stays null and the client is
     * cleared as well.
     */
    private static PropertiesFile propsFile;
    // Hex value of the discoverable mode, null until initialized
    private static String discoverable = null;
    // True once setDiscoverable has requested the always-discoverable mode
    private static boolean alwaysDiscoverable = false;

    /**
     * Initialization process involves two major steps:
     * 1) Initializing the JSR082 Client
     * 2) Updating the emulator.properties file.
     *
     * @return true if all initializations went smoothly and bluetooth is not disabled.
     * Otherwise false is returned and the cause of an error is printed out.
     */

    public static boolean initializeJSR082Support() {
        boolean retValue = true;

        long time = System.currentTimeMillis();

        debug.println(1, "initializeJSR082Support: client={0}", client);

        // A second call before teardown is refused; after a failed Client setup client is null, so
        // a later call can try again.
        if (client != null) {
            Debug.warning("The attempt to initialize JSR082Bridge again.");
            return false;
        }


        try {
            client = Client.getInstance();
        } catch (Exception e) {
            debug.exception(1, e);
            client = null;
            // This error is friendly to kvem user
            System.err.println(ToolkitResources.getString("JSR082_INIT_FAILED"));
            // Execution continues so the properties are still prepared; the false result reports
            // the failure.
            retValue = false;
        }


        try {
            File emulatorPropertiesFile = new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
            propsFile = new PropertiesFile(emulatorPropertiesFile);
        } catch (IOException e) {
            Debug.warning("Couldn't read emulator.properties");
            debug.exception(1, e);
            client = null;
            // This error is friendly to kvem user
            System.err.println(ToolkitResources.getString("JSR082_INIT_FAILED"));
            retValue = false;
        }


        if (propsFile != null) {
            // Always overwritten with "unspecified", the same value
            // IRDAOBEXController.registerIrDADevice requires.
            propsFile.setProperty("bluetooth.device.address", "unspecified");

            String classRecord = propsFile.getProperty("bluetooth.device.classRecord");
            // A class record already in the file is kept; the default applies only when the key is
            // absent.
            if (classRecord == null) {
                propsFile.setProperty("bluetooth.device.classRecord", "204");
            }

            // Discoverable value follows the discovery enable setting
            String enabled = propsFile.getProperty("bluetooth.device.discovery.enable");
            // The always-discoverable mode requested by setDiscoverable takes precedence.
            if (alwaysDiscoverable || "true".equals(enabled)) {
                // Only the literal "true" enables discovery; any other or missing value gives "0"
                // unless setDiscoverable ran earlier.
                discoverable = "9E8B33";
            } else {
                discoverable = "0";
            }
            // Stored as a hex string; getDiscoverable parses it back with radix 16.
            propsFile.setProperty("bluetooth.device.discoverable", discoverable);


            // Zero length friendly names must be set as "-u-n-d-e-f-i-n-e-d-"
            String friendlyNameKey = "bluetooth.device.friendlyName";
            String friendlyName = propsFile.getProperty(friendlyNameKey);
            String enable = propsFile.getProperty("bluetooth.enable");
            // Only a present but blank value such as "  " is replaced; a missing key stays
            // missing, and makePropertiesString would then return null.
            if ((friendlyName != null) && friendlyName.trim().length() == 0) {
                propsFile.setProperty(friendlyNameKey, "-u-n-d-e-f-i-n-e-d-");
            }

            // Fixed values of the connection properties:
            propsFile.setProperty("bluetooth.master.switch", "true");
            propsFile.setProperty("bluetooth.connected.inquiry", "false");
            propsFile.setProperty("bluetooth.connected.inquiry.scan", "false");
            propsFile.setProperty("bluetooth.connected.page", "false");
            propsFile.setProperty("bluetooth.connected.page.scan", "false");

            // Only the exact string "false" turns the result false; the client stays connected and
            // the properties set above remain.
            if (enable != null && enable.equals("false")) {
                retValue = false;
            }
        }

        time = System.currentTimeMillis() - time;
        debug.println(1, "initializeJSR082Support: time={0}", (int) time);

        return retValue;
    }


    // Set discoverable to be always in "true" mode.
    public static void setDiscoverable() {
        // Called before initialization, this mode is kept by initializeJSR082Support; called
        // after, only the field changes and the property already set on propsFile keeps its value.
        alwaysDiscoverable = true;
        discoverable = "9E8B33";
    }

    public static int getDiscoverable() {
        // Returns 0 before initialization; otherwise parses the hex string, e.g. "0" gives 0.
        if (discoverable == null) {
            return 0;
        } else {
            return Integer.parseInt(discoverable, 16);
        }
    }

    /**
     * Disconnects the JSR082 client.
     */
    public static void tearDownJSR082Support() {
        debug.println(1, "tearDownJSR082Support: client={0}", client);
        if (client == null) {
            Debug.warning("The attempt to finalize unexisting client.");
            return;
        }

        client.disconnect();
        debug.println(1, "tearDownJSR082Support done");
        // Clearing the client lets initializeJSR082Support run again and makes later queries
        // return null.
        client = null;
    }

    /**
     * Unregisters the special client data after a J2ME restart.
     * returns:
     * true if unregistered, false if the client is not initialized or unconnected.
     */
    public static boolean notifyJ2MERestarted() {
        boolean rc = false;
        debug.println(1, "notifyJ2MERestarted: client={0}", client);

        if (client == null) {
            Debug.warning("Client is not initialized...");
            return false;
        }

        try {
            client.unregisterSpecial();
            rc = true;
        } catch (IOException e) {
            // An I/O failure drops the client, so processCommand and getDeviceInfo return null
            // until the bridge is initialized again.
            client = null;
        }
        debug.println(1, "notifyJ2MERestarted done: " + rc);
        return rc;
    }

    public static String processCommand(int device_type, String command) {
        if (client == null) {
            return null;
        }
        // The target controller is named by class name: type 1 goes to IRDAOBEXController and type
        // 2 to BTL2CAPController.
        String controlelerName = null;
        switch (device_type) {
            case IRDAOBEX_CLIENT:
                controlelerName = "com.sun.kvem.comcon.jsr082.IRDAOBEXController";
                break;
            case BLUETOOTH_CLIENT:
                controlelerName = "com.sun.kvem.comcon.jsr082.BTL2CAPController";
                break;
            default:
                Debug.warning("Unsupported device type: " + device_type);
                return null;
        }

        try {
            // ISO-8859-1 in both directions keeps one byte per character.
            byte[] request = command.getBytes("ISO-8859-1");
            byte[] response = client.processCommand(controlelerName, request);

            return new String(response, "ISO-8859-1");
        } catch (IOException e) {
            // Any I/O failure drops the client for all later calls.
            client = null;
            return null;
        }
    }

    public static String getDeviceInfo(int device_type, int info_type) {
        // Only properties are read here, but a live client implies propsFile was loaded, since a
        // failed read also clears the client.
        if (client == null) {
            return null;
        }
        switch (info_type) {
            case DEVICE_INTERNAL_PROPERTIES:
                if (device_type == IRDAOBEX_CLIENT) {
                    return makePropertiesString(irdaProps);
                } else if (device_type == BLUETOOTH_CLIENT) {
                    return makePropertiesString(btInternalProps);
                } else {
                    Debug.warning("Unsupported device type: " + device_type);
                    return null;
                }
            // IrDA has no system property set, so the request gets null.
            case DEVICE_SYSTEM_PROPERTIES:
                if (device_type == IRDAOBEX_CLIENT) {
                    Debug.warning("Request for system properties for irdaobex");
                    return null;
                } else if (device_type == BLUETOOTH_CLIENT) {
                    return makePropertiesString(btSystemProps);
                } else {
                    Debug.warning("Unsupported device type: " + device_type);
                    return null;
                }
            default:
                Debug.warning("Unsupported info type: " + info_type);
                return null;
        }
    }

    private static String makePropertiesString(String[] keys) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < keys.length; i++) {
            String value = propsFile.getProperty(keys[i]);
            // One missing key makes the whole result null rather than a partial list.
            if (value == null) {
                System.err.println("Unexpected error: property is undefined: " + keys[i]);
                return null;
            }
            debug.println(3, keys[i] + "=" + value + ";");

            // Output is key and value on alternating lines, each ending in "\n", e.g.
            // "irdaobex.packetLength\n<value>\nirdaobex.discoveryTimeout\n<value>\n".
            result.append(keys[i]).append("\n");
            result.append(value).append("\n");
        }

        return result.toString();
    }

} //end of JSR082Bridge
