package com.sun.kvem.jsr082.impl;

import com.sun.kvem.comcon.jsr082.JSR082Bridge;

import java.io.IOException;

public final class JSR082Controller {

    public static final int IRDAOBEX_DEVICE    = 1;
    public static final int BLUETOOTH_DEVICE   = 2;

    public static final int DEVICE_INTERNAL_PROPERTIES  = 0x11;
    public static final int DEVICE_SYSTEM_PROPERTIES    = 0x12;


    //Static flag to indicate that JSR082 initialization was performed successfully
    static private final boolean isJSR082SupportAvailable = JSR082Bridge.initializeJSR082Support();

    public static JSR082Controller getInstance() {return null;}

    /**
     * Fails with IOException without calling the bridge when JSR082 support did not initialize
     * when this class loaded.
     */
    public static String getDeviceInfo( int device, int info ) throws IOException {
        if (!isJSR082SupportAvailable){
            throw new IOException("JSR082 support was not initialized.");
        }
        return JSR082Bridge.getDeviceInfo( device, info );
    }

    /**
     * @param id device type the command is sent to
     * @param data command string
     * @return the bridge response, or null if it is empty
     * @throws IOException if JSR082 support is not initialized or not available
     */
    public static String processCommand(int id, String data) throws IOException {
        if (!isJSR082SupportAvailable){
            throw new IOException("JSR082 support was not initialized.");
        }
        String retVal = JSR082Bridge.processCommand(id, data);
        // A null from the bridge means support is unavailable. This is kept apart from an empty
        // reply, which callers receive as null.
        if (retVal == null) {
            throw new IOException("JSR082 support is not available.");
        }
        // an empty response is reported as null
        if (retVal.length() == 0) {
            retVal = null;
        }
        return retVal;
    }

}
