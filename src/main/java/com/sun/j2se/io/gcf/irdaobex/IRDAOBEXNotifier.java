package com.sun.j2se.io.gcf.irdaobex;

import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;
import com.sun.kvem.jsr082.obex.ObexTransport;
import com.sun.kvem.jsr082.obex.ObexTransportNotifier;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Wraps a JSR082Notifier as an OBEX transport notifier. Each accepted stream becomes an
 * IRDAOBEXConnection that shares this notifier's control.
 */
public class IRDAOBEXNotifier implements ObexTransportNotifier {
    
    /**
     * <code>true</code> to send diagnostic information
     * <code>false</code> otherwise
     */
    private static final boolean DEBUG = false;

    /** Class Name */
    private static final String cn = "IRDAOBEXNotifier";

    /** used to support double close */
    private boolean isClosed = false;

    /** connection to get all calls */
    private JSR082Notifier notif;

    /** control class for some common methonds */
    private IRDAOBEXControl control;

    protected IRDAOBEXNotifier() {
    }

    /**
     * Initializes created connection.
     * @param notif socket to work with
     * @param control control class for some common methonds
     */
    void init(JSR082Notifier notif, IRDAOBEXControl control) {
        this.notif = notif;
        this.control = control;
    }

    /**
     * Create new IRDAOBEXConnection.
     */
    protected IRDAOBEXConnection createIRDAOBEXConnection() {
        // Overridable so subclasses can supply their own connection type.
        return new IRDAOBEXConnection();
    }

    public ObexTransport acceptAndOpen() throws IOException {
        // This check is not synchronized with close(), so a close racing with accept is not
        // excluded here.
        if (isClosed) {
            throw new IOException("Connection is closed");
        }

        JSR082Connection con = notif.acceptAndOpen();

        IRDAOBEXConnection res = createIRDAOBEXConnection();
        res.init(con, control);
        return res;
    }

    public void close() throws java.io.IOException {
        // The flag is set before unregistering. If unregistering throws, notif.close() is skipped,
        // and a later close() returns without retrying.
        synchronized(IRDAOBEXNotifier.class) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        // unregister notifier port
        control.unregisterIrDAObexService(notif.getServerPort());

        notif.close();
    }

    public Connection getUnderlyingConnection() {
        return null;
    }

}
