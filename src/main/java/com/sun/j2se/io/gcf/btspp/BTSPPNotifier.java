package com.sun.j2se.io.gcf.btspp;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.jsr082.bluetooth.SDDBImpl;
import com.sun.kvem.jsr082.bluetooth.ServiceRecordImpl;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNetmonNotifier;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BTSPPNotifier extends BTNotifierBase
    implements StreamConnectionNotifier, BTNetmonNotifier {

    /**
     * Private class name, used in debug output
     */
    private static final String cn = "BTSPPNotifier";

    /**
     * RFCOMM channel taken from IDAllocator, in the range 1 to 30. It is returned to the pool in
     * close().
     */
    private Integer cid;

    /**
     * Defaults to this object, whose netmonUpdate() does nothing. Being public, it can be replaced
     * to receive record updates.
     */
    public BTNetmonNotifier btNetmonNotifier = this;

    /**
     * Constructor instance. This should be instantiated from
     * Protocol.createNotifier().
     */
    protected BTSPPNotifier(boolean isSystemUse) {
        super();
        this.isSystemUse = isSystemUse;
    }


    protected void initServerNotifier(JSR082Notifier notif,
                                      int mode, String serviceName,
                                      boolean master, boolean authorize,
                                      boolean authenticate,
                                      boolean encrypt)
        throws IOException, BluetoothConnectionException {
        // If no channel is free this throws before anything has been registered.
        cid = IDAllocator.getID();
        control.registerBTSPPNotifier(cid, notif.getServerPort());

        // Create a service record including the following attributes:
        //  SERVICE_NAME (if it was specified in the URL)
        //  SERVICE_CLASS_ID_LIST
        //  PROTOCOL_DESCRIPTOR_LIST
        //
        DataElement serviceClassList = new DataElement(DataElement.DATSEQ);
        serviceClassList.addElement(new DataElement(DataElement.UUID, serverUUID));
        serviceClassList.addElement(DE_SERIAL_PORT_UUID);

        // PROTOCOL_DESCRIPTOR_LIST
        DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);

        // add L2CAP UUID to protocol descriptor list
        DataElement l2capList = new DataElement(DataElement.DATSEQ);
        l2capList.addElement(DE_L2CAP_UUID);

        protocolDescriptorList.addElement(l2capList);

        // add RFCOMM parameters to protocol descriptor list
        DataElement rfcommList = new DataElement(DataElement.DATSEQ);
        rfcommList.addElement(DE_RFCOMM_UUID);
        // The allocated channel is published in the record as a one-byte unsigned value. The range
        // 1 to 30 always fits.
        rfcommList.addElement(new DataElement(DataElement.U_INT_1, cid.intValue()));

        protocolDescriptorList.addElement(rfcommList);

        // Descriptor order is always L2CAP, then RFCOMM, then OBEX, and OBEX is added only for
        // system use.
        if (isSystemUse) {
            // add OBEX UUID to protocol descriptor list
            DataElement obexList = new DataElement(DataElement.DATSEQ);
            obexList.addElement(DE_OBEX_UUID);

            protocolDescriptorList.addElement(obexList);
        }

        // ServiceRecordImpl
        int[] attrIDs;
        DataElement[] attrValues;

        // if no Service Name specified in URL use just basic params
        if (serviceName == null) {

            // Set up the attributes: SERVICE_CLASS_ID_LIST, PROTOCOL_DESCRIPTOR_LIST
            attrIDs = new int[] {
                1,
                4
            };

            attrValues = new DataElement[] {
                serviceClassList,
                protocolDescriptorList
            };
        } else {

            DataElement serviceNameDE = new DataElement(DataElement.STRING,
                                                        serviceName);

            // Set up the attributes: SERVICE_CLASS_ID_LIST,
            // PROTOCOL_DESCRIPTOR_LIST, SERVICE_NAME
            attrIDs = new int[] {
                1,
                4,
                256
            };

            attrValues = new DataElement[] {
                serviceClassList,
                protocolDescriptorList,
                serviceNameDE
            };
        }

        serRec = new ServiceRecordImpl(this, attrIDs, attrValues);
        // Keeps the original protocol descriptor list so that later record edits can be checked
        // against it in updateServiceRecord().
        protocolListMC = serRec.getAttributeValue(4);
    }

    /**
     * Blocks until a client connects to the server and
     * returns a new connection object.
     * @return A connection to the client.
     * @exception IOException Thrown if an I/O error occurs,
     *  the device is not connectable or the
     *  service registration has failed
     */
    public StreamConnection acceptAndOpen()
        throws IOException {
        return (StreamConnection) acceptConnection();
    }

    /**
     * Creates one instance of BTSPPConnection.
     * Since <code>acceptAndOpen()</code> implementation
     * should always create new instance.
     *
     * @return a new <code>BTSPPConnection</code>
     * @throws IOException if the connection cannot be created
     */
    protected BTConnectionBase createConnection()
        throws IOException {
        return new BTSPPConnection();
    }

    /**
     * Close the notifier.
     *
     * @exception IOException if an I/O error occurs when closing the
     *                        notifier
     */
    public void close() throws IOException {
        // The lock guards only the flag. The releases below then run at most once, without holding
        // notif.
        synchronized(notif) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        IDAllocator.freeID(cid);

        control.unregisterBTSPPNotifier(notif.getServerPort());

        SDDBImpl.getSDDBInstance().removeServiceRecord(serRec);
        serRec.removeHandle();
        notif.close();
    }

    public void updateServiceRecord() {
        synchronized(serRecLock) {
            if (serRec.getHandle() == -1) {
                return;
            }
            // copy service record
            ServiceRecordImpl tRec = copyRecord(this, serRec);

            // Check if the record is valid
            checkRecord(tRec, protocolListMC);

            SDDBImpl.getSDDBInstance().updateServiceRecord(tRec);

            btNetmonNotifier.netmonUpdate(tRec);
        }
    }

    /**
     * Called after the service record has been updated; does nothing here.
     */
    public void netmonUpdate(ServiceRecord rec) {
    }

    /**
     *
     * This class has the only one usage in BTSPPNotifier.
     * The main goal of this class is to allocate ID
     * only with value from 1 to 30 inclusively, since
     * RFCOMM protocol specification require this range.
     *
     */
    static private class IDAllocator {

        /**
         * The first busyCount entries are in use, and the rest are free in reuse order.
         */
        static private Vector ids = new Vector(30);

        static private int busyCount;

        static {
            for (int i = 1; i <= 30; i++) {
                ids.addElement(new Integer(i));
            }
        }

        /**
         *
         * @return a free channel ID
         * @throws IOException if there is no free
         * channels available
         */
        static synchronized Integer getID() throws IOException {
            if (busyCount == ids.size()) {
                throw new IOException("no free channels left");
            }

            // IDs are handed out from the front of the free part. A fresh pool gives 1, 2, 3 and
            // so on.
            return (Integer) ids.elementAt(busyCount++);
        }

        static synchronized void freeID(Integer id) {
            // removeElement shifts later entries left, so the busy part stays contiguous. With 1,
            // 2 and 3 busy, freeing 2 leaves 1 and 3 busy and puts 2 last, so it is reused last.
            ids.removeElement(id);
            ids.addElement(id);
            busyCount--;
        }
    }
}
