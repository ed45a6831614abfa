package com.sun.kvem.jsr082.bluetooth;

import com.sun.j2se.io.gcf.btl2cap.BTL2CAPNotifier;
import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.bluetooth.UUID;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The service discovery database of the local device. It holds the records of the local
 * services and answers the service searches of other devices on the SDP channel (L2CAP PSM 1).
 * A search request is a DATSEQ of two DATSEQs: the UUIDs that a record must all contain, and the
 * wanted attribute IDs. The answer is a DATSEQ holding one DATSEQ per matching record: its handle,
 * then pairs of attribute ID and value.
 */
public final class SDDBImpl implements Runnable {

    /** UUID that the SDP server notifier is registered with. */
    static final UUID SDP_UUID = new UUID(0x0001L);

    /** Attributes returned for every found record: handle to protocol descriptor list. */
    static final int[] DEFAULT_ATTRS = {0, 1, 2, 3, 4};

    private static SDDBImpl instance;
    /**
     * Handles are handed out from 0x10000 upward, one per call, under the class lock.
     */
    private static int nextHandle = 0x10000;

    /** Integer handle to ServiceRecordImpl. */
    private final Hashtable records = new Hashtable();

    private final BCC bcc;
    private final BTL2CAPNotifier sdpServer;

    private SDDBImpl() throws IOException {
        bcc = BCCFactory.getBCC();
        // If the SDP notifier cannot be opened, getSDDBInstance throws and leaves instance null,
        // so a later call tries again.
        sdpServer = (BTL2CAPNotifier) bcc.getL2CAPConnection("//localhost:" + SDP_UUID);
    }

    /**
     * Returns the database, starting its SDP server on the first call.
     */
    public static synchronized SDDBImpl getSDDBInstance() {
        if (instance == null) {
            try {
                instance = new SDDBImpl();
            } catch (IOException e) {
                throw new IllegalStateException("SDDB is not available: " + e);
            }
            // The server is a daemon thread, so it does not keep the VM alive. It starts only
            // once, after the first successful construction.
            Thread t = new Thread(instance, "SDDB server");
            t.setDaemon(true);
            t.start();
        }
        return instance;
    }

    public static synchronized int getFreeID() {
        return nextHandle++;
    }

    /**
     * Adds the record, or replaces the one with the same handle.
     */
    public void updateServiceRecord(ServiceRecordImpl record) {
        // Records are keyed by the handle they have at the time of the call. The device class is
        // recomputed after every change.
        records.put(Integer.valueOf(record.getHandle()), record);
        updateDeviceClass();
    }

    public void removeServiceRecord(ServiceRecordImpl record) {
        records.remove(Integer.valueOf(record.getHandle()));
        updateDeviceClass();
    }

    /**
     * Writes the database to persistent storage; push records are kept by the device's push
     * registry, so there is nothing to write beside it here.
     */
    public void store() throws IOException {
        store(false);
    }

    public void store(boolean force) throws IOException {
    }

    /** The device class carries the service classes of all registered records. */
    private void updateDeviceClass() {
        // This is the OR of every record's service class bits; with no records, the device class
        // becomes 0.
        int classes = 0;
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            classes |= ((ServiceRecordImpl) e.nextElement()).getDeviceServiceClasses();
        }
        bcc.updateDeviceClass(classes);
    }

    public void run() {
        // Connections are served one at a time. An accept failure ends the thread. A failure
        // within one request is printed, and only that connection is dropped.
        while (true) {
            L2CAPConnection conn;
            try {
                conn = sdpServer.acceptAndOpen();
            } catch (IOException e) {
                return;
            }
            try {
                DataL2CAPReaderWriter rw = new DataL2CAPReaderWriter(conn);
                DataElement request = rw.readDataElement();
                // A request without two parts throws here and gets no answer.
                Enumeration parts = (Enumeration) request.getValue();
                DataElement uuids = (DataElement) parts.nextElement();
                DataElement attrs = (DataElement) parts.nextElement();
                rw.writeDataElement(search(uuids, attrs));
                rw.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Answers one search request.
     */
    private DataElement search(DataElement uuids, DataElement attrs) {
        DataElement result = new DataElement(DataElement.DATSEQ);
        Vector wanted = new Vector();
        // The default IDs come first, then any requested IDs not already listed. Each ID therefore
        // appears once, in that order.
        for (int i = 0; i < DEFAULT_ATTRS.length; i++) {
            wanted.addElement(Integer.valueOf(DEFAULT_ATTRS[i]));
        }
        for (Enumeration e = (Enumeration) attrs.getValue(); e.hasMoreElements();) {
            Integer id = Integer.valueOf((int) ((DataElement) e.nextElement()).getLong());
            if (!wanted.contains(id)) {
                wanted.addElement(id);
            }
        }
        // The search works on a snapshot of the records, so changes made during it do not disturb
        // the loop.
        Object[] recs = records.values().toArray();
        for (int r = 0; r < recs.length; r++) {
            ServiceRecordImpl rec = (ServiceRecordImpl) recs[r];
            if (!containsAll(rec, uuids)) {
                continue;
            }
            DataElement found = new DataElement(DataElement.DATSEQ);
            // The handle goes first as U_INT_4. Attribute 0 is skipped in the pairs below so it is
            // not sent twice, and attributes the record lacks are left out.
            found.addElement(new DataElement(DataElement.U_INT_4, rec.getHandle()));
            for (int i = 0; i < wanted.size(); i++) {
                int id = ((Integer) wanted.elementAt(i)).intValue();
                DataElement value = rec.getAttributeValue(id);
                if (id != 0 && value != null) {
                    found.addElement(new DataElement(DataElement.U_INT_2, id));
                    found.addElement(value);
                }
            }
            result.addElement(found);
        }
        return result;
    }

    private static boolean containsAll(ServiceRecordImpl rec, DataElement uuids) {
        // Every requested UUID must appear somewhere in the record, in any attribute and at any
        // depth. An empty UUID list matches every record.
        int[] ids = rec.getAttributeIDs();
        for (Enumeration e = (Enumeration) uuids.getValue(); e.hasMoreElements();) {
            Object uuid = ((DataElement) e.nextElement()).getValue();
            boolean found = false;
            for (int i = 0; i < ids.length && !found; i++) {
                found = contains(rec.getAttributeValue(ids[i]), uuid);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(DataElement de, Object uuid) {
        // Only UUID elements match, compared by equals on the value. Sequences and alternatives
        // are searched recursively, and all other types never match.
        int type = de.getDataType();
        if (type == DataElement.UUID) {
            return uuid.equals(de.getValue());
        }
        if (type == DataElement.DATSEQ || type == DataElement.DATALT) {
            for (Enumeration e = (Enumeration) de.getValue(); e.hasMoreElements();) {
                if (contains((DataElement) e.nextElement(), uuid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
