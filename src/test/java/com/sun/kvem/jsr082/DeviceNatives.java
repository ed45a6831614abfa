package com.sun.kvem.jsr082;

import com.sun.kvem.comcon.jsr082.JSR082Bridge;

import java.util.Hashtable;

/**
 * The natives of one test device (see DeviceLoader): what the device VM does for the Bluetooth
 * classes. It keeps the system properties the controller sets, takes the preset discoverable
 * mode from the bridge, and has no push registrations.
 */
public final class DeviceNatives {

    /**
     * Each device loads this class anew, so each has its own table.
     */
    static final Hashtable systemProperties = new Hashtable();

    public static Object call(String owner, String method, Object[] args) {
        // For example, "a/b/BluetoothController" with "setSystemProperty" gives
        // "BluetoothController.setSystemProperty".
        String name = owner.substring(owner.lastIndexOf('/') + 1) + "." + method;
        switch (name) {
        case "BluetoothController.setSystemProperty":
            systemProperties.put(args[0], args[1]);
            return null;
        case "BluetoothController.getPresetDiscoverable":
            return Integer.valueOf(JSR082Bridge.getDiscoverable());
        case "JSR082PushRegistry.getBluetoothConnections":
            return "";
        default:
            // Any other native fails as an unlinked one would.
            throw new UnsatisfiedLinkError(name);
        }
    }
}
