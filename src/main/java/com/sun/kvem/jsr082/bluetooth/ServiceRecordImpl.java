/*
 * Holds a service record's attributes in a table keyed by attribute ID, for either a local
 * notifier or a remote host device, and keeps attribute 0 in step with the handle field. SDDBImpl
 * reads the IDs, values and service classes to answer searches and to set the device class.
 * getConnectionURL turns the protocol descriptor list (attribute 4) into a connection URL.
 */
package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.bluetooth.UUID;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A service record. A local record belongs to the notifier that serves it and gets its handle
 * (attribute 0) when it is registered in the SDDB; a remote record was found on a host device by
 * a service search.
 */
public final class ServiceRecordImpl implements ServiceRecord {

    private static final UUID L2CAP_UUID = new UUID(0x0100L);
    private static final UUID RFCOMM_UUID = new UUID(0x0003L);
    private static final UUID OBEX_UUID = new UUID(0x0008L);

    private final BluetoothNotifier notifier;
    private final RemoteDeviceImpl hostDevice;
    private final boolean isPush;
    /**
     * -1 means no handle. Attribute 0 is present exactly when this is not -1, because setHandle
     * and removeHandle change both together.
     */
    private int handle = -1;
    /**
     * Only bits within 0xFFE000 can be set here. SDDBImpl ORs this value over all registered
     * records to build the device class.
     */
    private int deviceServiceClasses;
    private final Hashtable attributes = new Hashtable();

    /**
     * attrValues must be at least as long as attrIDs. Each pair goes through setAttributeValue, so
     * an ID of 0 or one outside 0 to 0xFFFF throws, and a null value leaves that ID unset.
     */
    public ServiceRecordImpl(BluetoothNotifier notifier, int[] attrIDs,
                             DataElement[] attrValues) {
        this(notifier, null, -1, false);
        for (int i = 0; i < attrIDs.length; i++) {
            setAttributeValue(attrIDs[i], attrValues[i]);
        }
    }

    public ServiceRecordImpl(BluetoothNotifier notifier, int handle, boolean isPush) {
        this(notifier, null, handle, isPush);
    }

    ServiceRecordImpl(RemoteDeviceImpl hostDevice, int handle) {
        this(null, hostDevice, handle, false);
    }

    private ServiceRecordImpl(BluetoothNotifier notifier, RemoteDeviceImpl hostDevice,
                              int handle, boolean isPush) {
        this.notifier = notifier;
        this.hostDevice = hostDevice;
        this.isPush = isPush;
        // setHandle is the only way attribute 0 gets written, since setAttributeValue rejects that
        // ID.
        if (handle != -1) {
            setHandle(handle);
        }
    }

    /**
     * Synchronized so that the table size and the key enumeration agree. The IDs come back sorted
     * ascending, with attribute 0 first when a handle is set.
     */
    public synchronized int[] getAttributeIDs() {
        int[] ids = new int[attributes.size()];
        Enumeration e = attributes.keys();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) e.nextElement()).intValue();
        }
        java.util.Arrays.sort(ids);
        return ids;
    }

    public synchronized DataElement getAttributeValue(int attrID) {
        return (DataElement) attributes.get(Integer.valueOf(attrID));
    }

    /**
     * Sets an attribute, or removes it when value is null. The handle (attribute 0) is set by
     * the SDDB only.
     */
    public synchronized boolean setAttributeValue(int attrID, DataElement value) {
        // The range is checked first, so -1 fails as out of range rather than as the handle.
        if (attrID < 0 || attrID > 0xFFFF) {
            throw new IllegalArgumentException("attrID out of range: " + attrID);
        }
        if (attrID == 0) {
            throw new IllegalArgumentException("the service record handle cannot be set");
        }
        if (value == null) {
            // Returns false when there was nothing to remove.
            return attributes.remove(Integer.valueOf(attrID)) != null;
        }
        attributes.put(Integer.valueOf(attrID), value);
        return true;
    }

    public int getHandle() {
        return handle;
    }

    public synchronized void setHandle(int handle) {
        this.handle = handle;
        attributes.put(Integer.valueOf(0), new DataElement(DataElement.U_INT_4, handle));
    }

    public synchronized void removeHandle() {
        handle = -1;
        attributes.remove(Integer.valueOf(0));
    }

    public boolean isPush() {
        return isPush;
    }

    public int getDeviceServiceClasses() {
        return deviceServiceClasses;
    }

    public void setDeviceServiceClasses(int classes) {
        // Rejects any bit outside 0xFFE000, that is any bit below bit 13 or above bit 23. For
        // example, 0x100000 passes and 0x1000 throws.
        if ((classes & ~0xFFE000) != 0) {
            throw new IllegalArgumentException("not service class bits: " + classes);
        }
        deviceServiceClasses = classes;
    }

    /**
     * Builds the URL from the protocol descriptor list: btgoep for OBEX over RFCOMM, btspp for
     * RFCOMM, btl2cap for L2CAP alone.
     */
    public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {
        if (requiredSecurity < NOAUTHENTICATE_NOENCRYPT
                || requiredSecurity > AUTHENTICATE_ENCRYPT) {
            throw new IllegalArgumentException("invalid security: " + requiredSecurity);
        }
        // Without a DATSEQ in attribute 4 there is no URL.
        DataElement protocols = getAttributeValue(4);
        if (protocols == null || protocols.getDataType() != DataElement.DATSEQ) {
            return null;
        }
        String scheme = null;
        String number = null;
        boolean obex = false;
        for (Enumeration e = (Enumeration) protocols.getValue(); e.hasMoreElements();) {
            DataElement desc = (DataElement) e.nextElement();
            // Each descriptor must be a non-empty DATSEQ whose first element is a protocol UUID
            // and whose optional second element is the channel or PSM.
            if (desc.getDataType() != DataElement.DATSEQ || desc.getSize() == 0) {
                continue;
            }
            Enumeration params = (Enumeration) desc.getValue();
            DataElement id = (DataElement) params.nextElement();
            DataElement param = params.hasMoreElements() ? (DataElement) params.nextElement() : null;
            if (id.getDataType() != DataElement.UUID) {
                continue;
            }
            // RFCOMM wins over L2CAP whatever the order, because L2CAP is only taken while no
            // scheme is set. A list of L2CAP 0x0003 followed by RFCOMM 3 gives btspp with number
            // 3.
            if (RFCOMM_UUID.equals(id.getValue()) && param != null) {
                scheme = "btspp";
                number = Long.toString(param.getLong());
            } else if (L2CAP_UUID.equals(id.getValue()) && param != null && scheme == null) {
                scheme = "btl2cap";
                // The PSM is written as four upper-case hex digits: 0x1001 becomes 0x11001, then
                // "11001", then "1001", and 0x5 becomes "0005".
                number = Long.toHexString(0x10000 | param.getLong()).substring(1).toUpperCase();
            } else if (OBEX_UUID.equals(id.getValue())) {
                obex = true;
            }
        }
        if (scheme == null) {
            return null;
        }
        // OBEX counts in any position, so RFCOMM with OBEX gives btgoep, while OBEX over L2CAP
        // alone stays btl2cap.
        if (obex && scheme.equals("btspp")) {
            scheme = "btgoep";
        }
        String host = hostDevice == null ? "localhost" : hostDevice.getBluetoothAddress();
        // Example: a remote record with RFCOMM channel 3, called with AUTHENTICATE_NOENCRYPT and
        // mustBeMaster false, gives btspp, the host's address,
        // ":3;authenticate=true;encrypt=false;master=false".
        return scheme + "://" + host + ":" + number
            + ";authenticate=" + (requiredSecurity != NOAUTHENTICATE_NOENCRYPT)
            + ";encrypt=" + (requiredSecurity == AUTHENTICATE_ENCRYPT)
            + ";master=" + mustBeMaster;
    }
}
