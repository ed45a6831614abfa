package com.sun.kvem.jsr082.impl;

import com.sun.midp.midlet.MIDletSuite;
import com.sun.midp.midlet.Scheduler;
import com.sun.midp.security.SecurityToken;

import java.io.InterruptedIOException;

/**
 * This class is used the check the permissions needed to use
 * the JSR82 in as much runtime as possible
 */
public final class PermissionsHandler {

	
    public static final int OBEX_CLIENT = 21;
    public static final int OBEX_SERVER = 22;
   
   /**
    * TCP Obex client permission. Needed for TCP Obex Client
    */
    public static final int TCP_OBEX_CLIENT = 23;

   /**
    * TCP Obex server permission. Needed for TCP Obex Server
    */
    public static final int TCP_OBEX_SERVER = 24;

    public static final int BLUETOOTH_CLIENT = 33;
    public static final int BLUETOOTH_SERVER = 34;
    public static final int BLUETOOTH_AUTHORIZE = 35;
    
    
    private boolean permissionChecked;
	private boolean isOwnerTrusted;
    /**
     * The owner's security token, stored once a trusted caller has
     * passed the permission check.
     */
    private SecurityToken ownerSecurityToken = null;

    



    /**
     * Checks the given permission once; later calls return at once
     * after a successful check.
     *
     * @param token a SecurityToken of the caller, 
     *  or <code>null</code>.
     * @param id the required permission
     * @param resource The resource string name
     * @throws InterruptedIOException if interrupted while asking the
     * user for the permission.
     *
     */
    public final void checkForPermission(Object token, int id,String resource)
    throws InterruptedIOException {

        SecurityToken securityToken;
        Scheduler scheduler;
        MIDletSuite midletSuite;

        // The flag is a single boolean, not one per id, so after one successful check every later
        // call returns here whatever id or resource it passes.
        if (permissionChecked) {
            return;
        }

        /* 
         * If a security token is given, the caller is trusted
         * and the token itself checks the permission.
         */
        securityToken = (SecurityToken)token;
        if (securityToken != null) {
            /* Throws SecurityException if not permited */
            securityToken.checkIfPermissionAllowed(id);
            // These fields are set only after checkIfPermissionAllowed returns, so a denied token
            // leaves the handler unchecked and the next call checks again.
            ownerSecurityToken = securityToken;
            isOwnerTrusted = true;
            permissionChecked = true;
            return;
        }

        scheduler = Scheduler.getScheduler();
        midletSuite = scheduler.getMIDletSuite();

        /* allow use by internal Java processes */
        if (midletSuite == null) {
            // permissionChecked stays false here, so every call with no MIDlet suite repeats the
            // scheduler lookup.
            return;
        }

        /* check for permission */
        try {
            /* Throws SecurityException if not permited */
            midletSuite.checkForPermission(id, resource);
            // Set only when no SecurityException was thrown, so a denial is asked again on the
            // next call.
            permissionChecked = true;
        } catch (InterruptedException ie) {
            // Callers of this I/O-path method handle only InterruptedIOException, not
            // InterruptedException.
            throw new InterruptedIOException(
                "Interrupted while trying to ask the user permission");
        }
    }
    
}
