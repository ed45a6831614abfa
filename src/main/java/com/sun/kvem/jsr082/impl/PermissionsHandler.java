/*
 * Holds integer ids for OBEX, TCP OBEX and Bluetooth client, server and authorize permission
 * kinds, plus a permission check method.
 */
package com.sun.kvem.jsr082.impl;

public final class PermissionsHandler {
    
    public final static int OBEX_CLIENT         = -1;
    public final static int OBEX_SERVER         = -1;
    public final static int TCP_OBEX_CLIENT     = -1;
    public final static int TCP_OBEX_SERVER     = -1;
    public final static int BLUETOOTH_CLIENT    = -1;
    public final static int BLUETOOTH_SERVER    = -1;
    public final static int BLUETOOTH_AUTHORIZE = -1;

    /**
     * Returns normally for any handler, id or URL, including null.
     */
    public void checkForPermission(Object aHandler, int anId,String url) {
    }    
}
