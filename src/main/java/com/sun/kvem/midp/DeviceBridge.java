/*
 * Static helpers forward backlight and network-indicator changes to the emulator device component,
 * which is looked up once when the class loads; after cleanBridge clears that reference, later
 * calls throw NullPointerException.
 */
package com.sun.kvem.midp;

import com.sun.kvem.EMDevice;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;

/**
 * KVEM Device class to bridge MIDP package.
 */
public class DeviceBridge {
    private static final Debug debug = Debug.create(DeviceBridge.class);
    /**
     * Cast at class initialization, so a screen component that is not an EMDevice makes class
     * loading fail.
     */
    private static EMDevice device =
        (EMDevice)Screen.getInstance().getComponent();
    
    /**
    * Change backlight on emulator device.
    */
    public static void setBacklight(boolean on) {
        device.setBacklight(on);
    }
    
    public static void setNetworkIndicator(boolean visible) {
        debug.println(2, "Setting network indicator to {0}",
            visible ? "true" : "false");
        device.setNetworkIndicator(visible);
    }

    public static void cleanBridge() {
        device = null;
    }
}
