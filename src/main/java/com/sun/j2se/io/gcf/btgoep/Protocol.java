package com.sun.j2se.io.gcf.btgoep;

import com.sun.j2se.io.ConnectionBaseInterface;
import com.sun.j2se.io.gcf.btspp.BTSPPNotifier;
import com.sun.kvem.jsr082.impl.BTPushFilter;
import com.sun.kvem.jsr082.obex.ClientSessionImpl;
import com.sun.kvem.jsr082.obex.SessionNotifierImpl;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

/**
 * Protocol handler for the <code>btgoep:</code> scheme: OBEX over an RFCOMM (btspp) link. The
 * server's service record names OBEX in its protocol descriptor list.
 */
public class Protocol implements ConnectionBaseInterface {

    public Connection openPrim(String name, int mode, boolean timeouts) throws IOException {
        // A plain open is not a push registration, so it carries no push filter.
        return openPrim(name, mode, timeouts, false, null);
    }

    /**
     * Opens an OBEX client session, or a session notifier for a "//localhost" URL.
     */
    public Connection openPrim(String name, int mode, boolean timeouts, boolean isPush,
                               BTPushFilter pushFilter) throws IOException {
        // a caller marks the RFCOMM link as system use, so that the record gets the OBEX UUID
        Connection conn = new com.sun.j2se.io.gcf.btspp.Protocol().openPrim(this, name, mode,
            timeouts, isPush, pushFilter);
        // A server URL yields an RFCOMM notifier, which is wrapped as an OBEX session notifier.
        if (conn instanceof BTSPPNotifier) {
            return new SessionNotifierImpl(new BTGOEPNotifier((BTSPPNotifier) conn));
        }
        // Any other result is a client stream, and it is opened as an OBEX client session.
        return new ClientSessionImpl(new BTGOEPConnection((StreamConnection) conn));
    }
}
