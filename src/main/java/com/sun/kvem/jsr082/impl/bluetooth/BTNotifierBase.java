/*
 * Base for server-side Bluetooth notifiers. initServerNotifier stores the security and push
 * settings and then hands off to the subclass. acceptConnection registers the service record with
 * the SDDB on its first call and then loops: it accepts a raw JSR082 connection, wraps it with the
 * subclass's createConnection, and runs the server-side security handshake, skipping clients whose
 * setup fails with an IOException. Static helpers check that a service record holds a required
 * protocol descriptor list, and copy a record for another notifier. negotiatePush reads a client's
 * address line, applies the push filter and answers with one status byte.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.bluetooth.ServiceRegistrationException;
import com.sun.kvem.bluetooth.UUID;
import com.sun.kvem.jsr082.bluetooth.BluetoothNotifier;
import com.sun.kvem.jsr082.bluetooth.SDDBImpl;
import com.sun.kvem.jsr082.bluetooth.ServiceRecordImpl;
import com.sun.kvem.jsr082.impl.BTPushFilter;
import com.sun.kvem.jsr082.impl.JSR082PushRegistry;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Bluetooth server connection notifier implementation.
 */
public abstract class BTNotifierBase extends BTHandlerBase implements BluetoothNotifier {

    /*
     * attributes definition
     */
    protected static final DataElement DE_L2CAP_UUID = new DataElement(DataElement.UUID, new UUID(0x0100L));
    protected static final DataElement DE_RFCOMM_UUID = new DataElement(DataElement.UUID, new UUID(0x0003L));
    protected static final DataElement DE_OBEX_UUID = new DataElement(DataElement.UUID, new UUID(0x0008L));
    protected static final DataElement DE_SERIAL_PORT_UUID = new DataElement(DataElement.UUID, new UUID(0x1101));
        
    /**
     * These attribute IDs are required by checkRecord; copyRecord skips 0x0000 because the handle
     * goes through the constructor instead.
     */
    protected static final int SERVICE_HANDLE_ATTR_ID =  0x0000;
    protected static final int SERVICE_CLASS_ATTR_ID = 0x0001;
    protected static final int PROTOCOL_ATTR_ID = 0x0004;
    protected static final int NAME_ATTR_ID = 0x0100;
    
    /*
     * fields
     */
    protected boolean master; 
    /**
     * These flags are passed to initServerConnection for every accepted client; getPushFlags reads
     * authenticate and encrypt.
     */
    protected boolean authorize;
    protected boolean authenticate;
    protected boolean encrypt; 
    protected boolean isSystemUse;
    /**
     * When set, store() writes the SDDB; when clear, store() does nothing.
     */
    protected boolean isPush;
    protected BTPushFilter pushFilter;

    protected UUID serverUUID;
    protected ServiceRecordImpl serRec;
    /**
     * Serializes the check and assignment of the record handle, so concurrent accept calls
     * register the record only once.
     */
    protected Object serRecLock = new Object();
    protected DataElement protocolListMC;
        
    protected JSR082Notifier notif;

    private static final boolean DEBUG = false;

    /**
     * Fails with IllegalArgumentException if the handle, service class or protocol list attribute
     * is missing, if the protocol list is not a DATSEQ, or if any element of pList cannot be found
     * in it; the last two cases share one message.
     */
    protected static void checkRecord(ServiceRecordImpl serRec, DataElement pList)  {
        Object errMsg = null;

        if (serRec.getAttributeValue(SERVICE_HANDLE_ATTR_ID) == null) {
            throw new IllegalArgumentException("missed service handle attribue");
        }
        if (serRec.getAttributeValue(SERVICE_CLASS_ATTR_ID) == null) {
            throw new IllegalArgumentException("missed service class attribue");
        }
        DataElement mpl = serRec.getAttributeValue(PROTOCOL_ATTR_ID);
        if (mpl == null) {
            throw new IllegalArgumentException("missed protocol description list attribue");
        }
        errMsg = "wrong protocol description list attribue";
        if (mpl.getDataType() != DataElement.DATSEQ) {
            throw new IllegalArgumentException((String)errMsg);
        }

        Vector l = null;
        // Passing null makes enum2vector allocate the vector; top-level entries matched as plain
        // elements are then removed, so each one can satisfy only one required element.
        l = enum2vector(l, (Enumeration)mpl.getValue());

        // pList must hold a sequence, because its value is cast to Enumeration.
        Enumeration pListC = ((Enumeration) pList.getValue());
        while (pListC.hasMoreElements()) {
            DataElement el = (DataElement) pListC.nextElement();
            if (!checkContains(el, l)) {
                throw new IllegalArgumentException((String)errMsg);
            }
        }
    }

    /**
     * The new record keeps the source's handle, push flag and device service classes; every other
     * attribute value read from inRecord is passed to setAttributeValue as it is.
     */
    protected static ServiceRecordImpl copyRecord(BTNotifierBase notif, ServiceRecordImpl inRecord) {
        ServiceRecordImpl record = new ServiceRecordImpl(notif, inRecord.getHandle(), inRecord.isPush());
        
        // set the DeviceClass of the ServiceRecordImpl
        record.setDeviceServiceClasses(inRecord.getDeviceServiceClasses());
        
        // set the attributes for the ServiceRecordImpl
        int[] attrIDs = inRecord.getAttributeIDs();
        for (int i = 0; i < attrIDs.length; i++) {
            if (attrIDs[i] != 0x0000) {
                DataElement value = inRecord.getAttributeValue(attrIDs[i]);
                record.setAttributeValue(attrIDs[i], value);
            }
        }
        
        return record;
    }

    /**
     * IOException from the SDDB store is printed and swallowed, so callers never see it.
     */
    protected void store() {
        try {
            if (isPush) {
                SDDBImpl.getSDDBInstance().store();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The fields are set before the subclass overload runs, so that overload can already read
     * them.
     */
    protected void initServerNotifier(JSR082Notifier notif, int mode, String serverUUID, boolean master,
            boolean authorize, boolean authenticate, boolean encrypt, boolean isPush, BTPushFilter pushFilter)
        throws IOException, BluetoothConnectionException {
        this.notif = notif;
        this.mode = mode;
        this.master = master;
        this.authorize = authorize;
        this.authenticate = authenticate;
        this.encrypt = encrypt;
        this.isPush = isPush;
        this.pushFilter = pushFilter;
        initServerNotifier(notif, mode, serverUUID, master, authorize, authenticate, encrypt);
    }

    protected abstract void initServerNotifier(JSR082Notifier notif, int mode, String serverUUID, boolean master,
            boolean authorize, boolean authenticate, boolean encrypt)
        throws IOException, BluetoothConnectionException;

    /**
     * Blocks until a client connects to the server and
     * returns a new connection object, made by createConnection().
     * @return A connection to the client.
     * @exception IOException Thrown if an I/O error occurs,
     *  the device is not connectable or the
     *  service registration has failed
     */
    protected BTConnectionBase acceptConnection() throws IOException {
        if (isClosed) {
            throw new IOException("Notifier is closed");
        }

        if (!control.isDeviceConnectable()) {
            throw new BluetoothStateException("Device is not connectable");
        }

        // Register an SDP record with SDDB.
        // This point is reachable only if there
        // were no errors in Service Record creation
        // (including checkRecord() method)
        synchronized (serRecLock) {
            try {
                // A handle of -1 marks a record that is not yet registered; later calls skip this
                // block.
                if (serRec.getHandle() == -1) {
                    // Get reference to the SDDB
                    SDDBImpl.getSDDBInstance();

                    // Register Service Record
                    serRec.setHandle(SDDBImpl.getFreeID());
                    updateServiceRecord();
                }
            } catch (IllegalArgumentException e) {
                // A record rejected by updateServiceRecord surfaces as
                // ServiceRegistrationException.
                throw new ServiceRegistrationException(e.getMessage());
            }
        }
        while(true) {
            JSR082Connection newConn = null;
            try {
                // Any failure to accept is reported as "Notifier is closed", and the original
                // message is lost.
                newConn = notif.acceptAndOpen();
            } catch (IOException e) {
                throw new IOException("Notifier is closed");
            }
            BTConnectionBase conn = createConnection();
            try {
                // Only IOException is caught, and the client is then dropped and the loop waits
                // for the next one; other exceptions leave this method.
                conn.initServerConnection(newConn, this, mode,
                                           master, authorize,
                                           authenticate, encrypt);
                return conn;
            } catch (IOException e) {
                // Try to close connection from JSR082 layer
                try {
                    newConn.close();
                } catch (IOException ioe) {
                    // Do nothing here.
                }
                // try next connection...
            }
        }
    }

    protected abstract BTConnectionBase createConnection() throws IOException;

    /**
     * Retrieve a service record associated with this notifier.
     *
     * @return Service Record associated to the notifier
     */
    public ServiceRecord getServiceRecord() {
        // Returns the notifier's own record object, not a copy.
        if (isClosed) {
            throw new IllegalArgumentException("notifier is closed");
        }
        return serRec;
    }

    /**
     * Checks if DataElement contains in vector.
     * 
     * @param el
     * @param v
     * @return
     */
    private static boolean checkContains(DataElement el, Vector v) {
        // A plain element matches by equals and is removed from v; a sequence matches when each of
        // its children is found inside some DATSEQ entry of v. For example, DATSEQ[A] against v =
        // [DATSEQ[A,B]] fills vl with [A,B] and finds A.
        if (el.getDataType() != DataElement.DATSEQ) {
            return v.removeElement(el);
        }

        Enumeration e =(Enumeration)el.getValue();
        // vl is refilled (cleared first) for each entry of v, so removals made while testing one
        // entry do not carry over to the next.
        Vector vl = new Vector();
        while (e.hasMoreElements()) {
            boolean ok = false;
            DataElement de = (DataElement) e.nextElement();
            
            for (int i =0; i < v.size(); i++) {
                DataElement bi = (DataElement)v.elementAt(i);
                if (bi.getDataType() == DataElement.DATSEQ) {
                    enum2vector(vl, (Enumeration)bi.getValue());
                    if (checkContains(de, vl)) {
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses l after clearing it, or creates a new vector when l is null; in either case it
     * returns the filled vector.
     */
    private static Vector enum2vector(Vector l, Enumeration e) {
        if (l == null) {
            l = new Vector();
        } else {
            l.removeAllElements();
        }
        while (e.hasMoreElements()) {
            l.addElement(e.nextElement());
        }
        return l;
    }

    private void readClientAddress(byte[] urlBuf, JSR082Connection connection)
        throws IOException {
        int i = 0;
        // Reads one byte at a time until a newline (which is kept), a full buffer, or a read that
        // does not return exactly one byte.
        while(i < urlBuf.length && connection.read(urlBuf, i, 1) == 1) {
            if(urlBuf[i++] == (byte)'\n') {
                break;
            }
        }
    }

    protected int getPushFlags() {
        // Gives 2 for authenticate with encrypt, 1 for authenticate alone, and 0 otherwise,
        // including encrypt without authenticate.
        return (authenticate && encrypt ? 2 : 
            (authenticate && !encrypt ? 1 : 0));
    }

    protected boolean negotiatePush(JSR082Connection connection)
            throws IOException {
        try {
            // check a connection
            final byte fail = 0x00, success = 0x01;
            byte[] urlBuf = new byte[256];

            // Needs at least 12 bytes ready, because the first 12 characters are taken as the
            // client address; otherwise it returns false without reading.
            if (connection.ready() < 12) {
                return false;
            }

            readClientAddress(urlBuf, connection);

            // The string covers the whole 256-byte buffer, so the name ends at the first newline;
            // if there is none, indexOf returns -1, substring throws, and this becomes the
            // IOException below.
            String url = new String(urlBuf);
            
            // A rejected client gets the fail byte and a closed connection, and the caller gets
            // SECURITY_BLOCK.
            if (!pushFilter.accepts(url.substring(0, 12))) {
                if(connection != null) {
                    connection.write(new byte[] {fail});
                    connection.close();
                }
                throw new BluetoothConnectionException(BluetoothConnectionException.SECURITY_BLOCK, "Client not allowed to connect");
            }

            // The text between the 12-character address and the newline becomes the current
            // friendly name.
            JSR082PushRegistry.setCurrentFriendlyName(url.substring(12, url.indexOf('\n')));
            // In both the accept and reject cases the negotiation connection is closed; true only
            // reports that the client was accepted.
            connection.write(new byte[] {success});
            connection.close();
            return true;
        } catch(BluetoothConnectionException e){
            // Rethrown as is so that the security block is not wrapped by the general handler
            // below.
            throw e;
        } catch(Exception e){
            // Any other failure closes the connection and becomes an IOException carrying the
            // exception's toString text.
            e.printStackTrace();
            try {
                connection.close();
            } catch (IOException ioe) {
                // Do nothing here.
            }
            throw new IOException(e.toString());
        }
    }
    
}
