/*
 * Runs discovery for the local device. The controller it registers with at construction carries
 * out inquiries and calls inquiryCompleted when one ends. Service searches run here, each on its
 * own thread, by sending one request over L2CAP and turning the answer into ServiceRecordImpl
 * objects.
 */
package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.DiscoveryListener;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.bluetooth.UUID;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Device inquiry (through the controller) and service search (on the SDP server of the remote
 * device, see SDDBImpl).
 */
public class DiscoveryAgentImpl {

    private final BCC bcc;
    /** Address to RemoteDeviceImpl, so that one device is one object. */
    private final Hashtable remoteDevices = new Hashtable();
    /**
     * True from a successful startInquiry until the controller calls inquiryCompleted; guarded by
     * this object's lock.
     */
    private boolean inquiryRunning;
    private int nextTransID = 1;

    public DiscoveryAgentImpl(BCC bcc) {
        this.bcc = bcc;
        bcc.setDiscoveryAgent(this);
    }

    public synchronized RemoteDeviceImpl getRemoteDevice(String address) {
        // Upper-casing makes the lookup ignore letter case, so two spellings of one address share
        // one object.
        String key = address.toUpperCase();
        RemoteDeviceImpl dev = (RemoteDeviceImpl) remoteDevices.get(key);
        if (dev == null) {
            dev = new RemoteDeviceImpl(key);
            remoteDevices.put(key, dev);
        }
        return dev;
    }

    /**
     * Starts an inquiry for devices in the given access mode; the results go to the listener.
     */
    public synchronized boolean startInquiry(int accessCode, DiscoveryListener listener)
            throws BluetoothStateException {
        if (listener == null) {
            throw new NullPointerException("listener is null");
        }
        if (inquiryRunning) {
            throw new BluetoothStateException("an inquiry is running already");
        }
        inquiryRunning = true;
        boolean started = false;
        // If the controller throws, the finally clears the flag so a failed start does not block
        // later inquiries; the exception still reaches the caller.
        try {
            bcc.startInquiry(this, listener, accessCode);
            started = true;
        } finally {
            if (!started) {
                inquiryRunning = false;
            }
        }
        return true;
    }

    /**
     * Called by the controller when an inquiry has ended.
     */
    public synchronized void inquiryCompleted() {
        inquiryRunning = false;
    }

    /**
     * Searches the remote device for the records that contain all the UUIDs. The records found,
     * with the default attributes and those of attrSet, go to listener.servicesDiscovered.
     *
     * @return the transaction ID of the search
     */
    public int searchServices(final int[] attrSet, final UUID[] uuidSet,
                              final RemoteDeviceImpl btDev,
                              final DiscoveryListener listener) {
        if (uuidSet == null || uuidSet.length == 0 || btDev == null || listener == null) {
            throw new NullPointerException("invalid search arguments");
        }
        final int transID;
        synchronized (this) {
            // Taken under the lock so concurrent searches get distinct, increasing IDs starting at
            // 1.
            transID = nextTransID++;
        }
        // The search runs on its own thread, so the ID returns to the caller before any callback.
        new Thread("service search " + transID) {
            public void run() {
                int resp;
                try {
                    // serviceSearchCompleted is called once per search, after servicesDiscovered
                    // when records were found. A RuntimeException thrown by servicesDiscovered
                    // itself is also reported as SERVICE_SEARCH_ERROR.
                    ServiceRecord[] found = retrieveRecords(attrSet, uuidSet, btDev);
                    if (found.length == 0) {
                        resp = DiscoveryListener.SERVICE_SEARCH_NO_RECORDS;
                    } else {
                        listener.servicesDiscovered(transID, found);
                        resp = DiscoveryListener.SERVICE_SEARCH_COMPLETED;
                    }
                } catch (IOException e) {
                    resp = DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE;
                } catch (RuntimeException e) {
                    resp = DiscoveryListener.SERVICE_SEARCH_ERROR;
                }
                listener.serviceSearchCompleted(transID, resp);
            }
        }.start();
        return transID;
    }

    private ServiceRecord[] retrieveRecords(int[] attrSet, UUID[] uuidSet,
                                           RemoteDeviceImpl btDev) throws IOException {
        // The request is a sequence of two sequences: the UUIDs, then the attribute IDs as
        // U_INT_2. A null attrSet gives an empty second list.
        DataElement request = new DataElement(DataElement.DATSEQ);
        DataElement uuids = new DataElement(DataElement.DATSEQ);
        for (int i = 0; i < uuidSet.length; i++) {
            uuids.addElement(new DataElement(DataElement.UUID, uuidSet[i]));
        }
        DataElement attrs = new DataElement(DataElement.DATSEQ);
        for (int i = 0; attrSet != null && i < attrSet.length; i++) {
            // An ID outside 0 to 65535, such as 65536, throws IllegalArgumentException here, which
            // the search thread reports as SERVICE_SEARCH_ERROR.
            attrs.addElement(new DataElement(DataElement.U_INT_2, attrSet[i]));
        }
        request.addElement(uuids);
        request.addElement(attrs);

        L2CAPConnection conn = (L2CAPConnection) bcc.getL2CAPConnection(
            "//" + btDev.getBluetoothAddress() + ":0001");
        DataElement answer;
        try {
            DataL2CAPReaderWriter rw = new DataL2CAPReaderWriter(conn);
            rw.writeDataElement(request);
            rw.flush();
            answer = rw.readDataElement();
        } finally {
            conn.close();
        }

        // The answer is a sequence of records. Each record is a sequence that holds its handle,
        // then attribute IDs, each followed by its value.
        Vector result = new Vector();
        for (Enumeration e = (Enumeration) answer.getValue(); e.hasMoreElements();) {
            Enumeration attr = (Enumeration) ((DataElement) e.nextElement()).getValue();
            // A handle above Integer.MAX_VALUE wraps in the cast: 4294967295 becomes -1.
            int handle = (int) ((DataElement) attr.nextElement()).getLong();
            ServiceRecordImpl rec = new ServiceRecordImpl(btDev, handle);
            while (attr.hasMoreElements()) {
                int id = (int) ((DataElement) attr.nextElement()).getLong();
                // A missing value after an ID makes nextElement throw NoSuchElementException, a
                // RuntimeException, so the search ends as SERVICE_SEARCH_ERROR.
                rec.setAttributeValue(id, (DataElement) attr.nextElement());
            }
            result.addElement(rec);
        }
        ServiceRecord[] found = new ServiceRecord[result.size()];
        result.copyInto(found);
        return found;
    }
}
