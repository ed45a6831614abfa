/*
 * Runs the server side of an L2CAP service. initServerNotifier takes a PSM from a pool shared by
 * all instances, registers it with the controller against the notifier's server port, and builds
 * the service record. acceptAndOpen returns connections that carry the notifier's MTUs. close
 * returns the PSM to the pool and undoes the registrations. The pool is guarded by the class lock,
 * both in allocatePSM and in close.
 */
package com.sun.j2se.io.gcf.btl2cap;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.bluetooth.UUID;
import com.sun.kvem.jsr082.bluetooth.SDDBImpl;
import com.sun.kvem.jsr082.bluetooth.ServiceRecordImpl;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;

import java.io.IOException;
import java.util.Vector;

/**
 * L2CAP server notifier. It takes a free PSM (PSM 1 for the SDP server, UUID 0x0001), publishes
 * it with the controller and registers its service record on the first acceptAndOpen.
 */
public class BTL2CAPNotifier extends BTNotifierBase {

    /**
     * Compared with serverUUID to decide whether this notifier serves SDP and must therefore take
     * PSM 1.
     */
    private static final UUID SDP_UUID = new UUID(0x0001L);

    /** PSMs in use on this device. */
    private static final Vector psms = new Vector();

    /**
     * Set by initServerNotifier and kept until close, which removes this same Integer from psms.
     */
    private Integer psm;
    /**
     * Both stay at the default unless setMTUs is called before connections are created; each
     * accepted connection is given both values.
     */
    private int receiveMTU = L2CAPConnection.DEFAULT_MTU;
    private int transmitMTU = L2CAPConnection.DEFAULT_MTU;

    protected BTL2CAPNotifier() {
        super();
    }

    void setMTUs(int receiveMTU, int transmitMTU) {
        this.receiveMTU = receiveMTU;
        this.transmitMTU = transmitMTU;
    }

    /**
     * The PSM is allocated first because both the controller registration and the protocol
     * descriptor use it; if allocation throws, nothing has been registered yet.
     */
    protected void initServerNotifier(JSR082Notifier notif, int mode,
                                      String serviceName, boolean master,
                                      boolean authorize, boolean authenticate,
                                      boolean encrypt)
        throws IOException, BluetoothConnectionException {
        psm = allocatePSM(SDP_UUID.equals(serverUUID));
        control.registerBTL2CAPNotifier(psm.intValue(), notif.getServerPort());

        // The service class list is a sequence holding the single server UUID.
        DataElement serviceClassList = new DataElement(DataElement.DATSEQ);
        serviceClassList.addElement(new DataElement(DataElement.UUID, serverUUID));

        // The protocol descriptor list is a sequence of one protocol entry, which is itself the
        // L2CAP UUID followed by the PSM as a 16-bit unsigned value; PSM 0x1001, for example,
        // gives (L2CAP, U_INT_2 0x1001).
        DataElement l2capList = new DataElement(DataElement.DATSEQ);
        l2capList.addElement(DE_L2CAP_UUID);
        l2capList.addElement(new DataElement(DataElement.U_INT_2, psm.intValue()));
        DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);
        protocolDescriptorList.addElement(l2capList);

        // The name attribute is added only when a service name was given; otherwise the record has
        // just the two attributes.
        if (serviceName == null) {
            serRec = new ServiceRecordImpl(this,
                new int[] {SERVICE_CLASS_ATTR_ID, PROTOCOL_ATTR_ID},
                new DataElement[] {serviceClassList, protocolDescriptorList});
        } else {
            serRec = new ServiceRecordImpl(this,
                new int[] {SERVICE_CLASS_ATTR_ID, PROTOCOL_ATTR_ID, NAME_ATTR_ID},
                new DataElement[] {serviceClassList, protocolDescriptorList,
                    new DataElement(DataElement.STRING, serviceName)});
        }
        // Keeps the protocol list as built here, which updateServiceRecord later passes to
        // checkRecord with each copy of the record.
        protocolListMC = serRec.getAttributeValue(PROTOCOL_ATTR_ID);
    }

    /**
     * Hands out the first free PSM in the search order. The method is synchronized on the class,
     * so close, which removes entries under the same lock, never runs at the same time as an
     * allocation.
     */
    private static synchronized Integer allocatePSM(boolean sdp) throws IOException {
        int value = sdp ? 0x0001 : 0x1001;
        // For SDP only PSM 1 is allowed, so if 1 is taken the call fails at once instead of
        // searching further.
        while (psms.contains(Integer.valueOf(value))) {
            if (sdp) {
                throw new IOException("PSM 1 is in use");
            }
            // Stepping by 2 keeps the value odd. When a step sets bit 0x0100, the upper octet has
            // turned odd, so another 0x0100 is added to reach the next even octet: 0x10FF + 2 =
            // 0x1101, which becomes 0x1201.
            value += 2;
            if ((value & 0x0100) != 0) {
                value += 0x0100;
            }
            // Past 0xFEFF there are no values left with an even upper octet.
            if (value > 0xFEFF) {
                throw new IOException("no free PSM left");
            }
        }
        Integer id = Integer.valueOf(value);
        // The PSM is recorded before the method returns, so a caller that comes next cannot be
        // handed the same value.
        psms.addElement(id);
        return id;
    }

    public L2CAPConnection acceptAndOpen() throws IOException {
        return (L2CAPConnection) acceptConnection();
    }

    protected BTConnectionBase createConnection() {
        BTL2CAPConnection conn = new BTL2CAPConnection();
        // Each connection accepted through this notifier takes the MTUs that were set from the
        // URL.
        conn.setMTUs(receiveMTU, transmitMTU);
        return conn;
    }

    public void close() throws IOException {
        // Only the first close goes further; later calls return without touching the pool or the
        // registrations.
        synchronized (notif) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        // Uses the same lock as allocatePSM, so the freed PSM can be handed out by the next
        // allocation.
        synchronized (BTL2CAPNotifier.class) {
            psms.removeElement(psm);
        }
        control.unregisterBTL2CAPNotifier(notif.getServerPort());
        // A handle of -1 means the record never reached the service database, so there is nothing
        // to remove from it.
        if (serRec.getHandle() != -1) {
            SDDBImpl.getSDDBInstance().removeServiceRecord(serRec);
        }
        serRec.removeHandle();
        notif.close();
    }

    public void updateServiceRecord() {
        synchronized (serRecLock) {
            // There is nothing to update until the record has been registered and has a handle.
            if (serRec.getHandle() == -1) {
                return;
            }
            // A copy, not serRec itself, goes through checkRecord with the saved protocol list and
            // is then passed on to the database.
            ServiceRecordImpl tRec = copyRecord(this, serRec);
            checkRecord(tRec, protocolListMC);
            SDDBImpl.getSDDBInstance().updateServiceRecord(tRec);
        }
    }
}
