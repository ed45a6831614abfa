package com.sun.kvem.io.j2me.cbs;

import com.sun.midp.main.Configuration;
import com.sun.midp.midlet.MIDletSuite;
import com.sun.midp.midlet.Scheduler;
import com.sun.midp.security.SecurityToken;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;

/**
 * Implements the client-side "cbs" protocol.
 *
 * @see javax.wireless.messaging.MessageConnection
 */
public class Protocol extends com.sun.kvem.io.j2me.sms.Protocol {

    /**
     * The CBS listening port.
     */
    String cbsport = null;

    /** Security token to check when using restricted API. */
    private static SecurityToken classSecurityToken;

    /** Construct a new CBSConnectionImpl. */
    public Protocol() {
        // The configured CBS port replaces the inherited port. A failed lookup is only logged,
        // which leaves port as it was.
        try {
            port =
                Configuration.getProperty("com.sun.midp.io.j2me.sms.CBSPort");
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.setPermissions(classSecurityToken, 12, 15);
    }
    /**
     * Sets the security token to use for privileged calls. Only the first call
     * will have an effect.
     *
     * @param token security token of the caller
     */

    public static void initSecurityToken(SecurityToken token) {
        // Only the first token is kept; later calls do nothing.
        if (classSecurityToken != null) {
	    return;
        }

        classSecurityToken = token;
    }

    
    /**
     * Open and connect to the CBS port.
     *
     * @param name the target for the connection
     * @param mode READ_WRITE, READ or WRITE
     * @param timeouts true if the caller want to be notified of Timeouts
     *
     * @return a CBSConnectionImpl for the CBSConnection
     *
     * @exception IOException if an I/O error occurs while creating the
     *  connection
     * @exception IllegalArgumentException if a parameter is invalid
     */
    public Connection openPrim(
            String name, int mode, boolean timeouts) throws IOException {

	
	// The name must start with "//". A name shorter than two characters throws
	// StringIndexOutOfBoundsException here.
	if (name.charAt(0) != '/'
	    || name.charAt(1) != '/') {
	    throw new IllegalArgumentException("Missing protocol separator.");
	}


	int colon = name.indexOf(':');
	// The colon must come right after "//", so no host is allowed. For "//:50001", cbsport is
	// "50001". Only the upper bound is checked.
	if (colon == 2) {
	    cbsport = name.substring(colon + 1);
	    try {
		int p = Integer.parseInt(cbsport);
		if (p > 65535) {
		    throw new IllegalArgumentException("Port range");
		}
	    } catch (NumberFormatException nfe) {
		throw new IllegalArgumentException("Port format");
	    }
	} else {
	    throw new IllegalArgumentException("Host not supported.");
	}

        // 2 is the WRITE mode
        if (mode == 2) {
            throw new IllegalArgumentException("WRITE not supported.");
        }

        // A second open of the same URL fails only against other CBS connections. SMS connections
        // in the list are not compared.
        int len = openconnections.size();
	for (int i = 0; i < len; i++) {
            if ((openconnections.elementAt(i) instanceof Protocol) &&
		((Protocol)openconnections.elementAt(i)).url.equals(name)) {
                throw new IOException("Already opened");
            }
        }

        // The transport opens on the configured port, not on cbsport. url is set only after the
        // open returns.
        super.openPrimInternal("//:"+port, mode, timeouts, true);
        url = name;
	return this;
    }


    /**
     * Send a message on a CBSConnectionImpl.
     *
     * @param dmsg to send
     */
    public void send(Message dmsg) throws IOException {
	// CBS connections only receive.
	throw new IOException("Send not supported.");
    }

    /**
     * Set the listener for incoming Messages on a CBSConnectionImpl.
     *
     * @param l listener
     */
    public void setMessageListener(MessageListener l)
    throws IOException {
	// Needs an open connection and permission 15 for "cbs". Interruption while asking is reported
	// as InterruptedIOException.
	ensureOpen();
        MIDletSuite midletSuite;
	try {
	  midletSuite = 
	  Scheduler.getScheduler().getMIDletSuite();
	  midletSuite.checkForPermission(15, "cbs");
	} catch (InterruptedException ie) {
  	 throw new InterruptedIOException(
	   "Interrupted while trying to ask the user permission");
	}
	// Registers under cbsport, which the notifier compares with the port of a received CBSAddress.
	smsimpl.setMessageListener(this, l, cbsport);
    }
    
}
