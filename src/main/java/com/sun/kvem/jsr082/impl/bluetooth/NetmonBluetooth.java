package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.bluetooth.UUID;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Class that provides support for BT service monitoring
 */
public final class NetmonBluetooth {

    /**
     * Passes a serialized service record to the network monitor.
     */
    private native static void updateServiceRecord(int handle,
                                           byte[] servRec, int offset, int len);

    /**
     * Serializes the server service record and passes it to the network monitor.
     * @param handler - BT notifier sercer handler
     * @param servRec - service record
     */
    public static void notifierUpdateServiceRecord(
            int handler,
            ServiceRecord servRec) {
        // Any write failure is only printed, and then the monitor is not updated.
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            // Each attribute is written as its ID followed by its value as a typed value.
            int[] arr  = servRec.getAttributeIDs();
            for (int i = 0; i < arr.length; i++) {
                int attrID = arr[i];
                dos.writeInt(attrID);
                write(dos, servRec.getAttributeValue(attrID));
            }
            byte[] sr = bas.toByteArray();
            updateServiceRecord(handler, sr, 0, sr.length);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Serializes a DataElement (value of attribute).
     * @param dos data output stream
     * @param de DataElement which holds service record attribute
     * @throws IOException if error occurs during writing
     */
    private static void write(DataOutputStream dos, DataElement de)
        throws IOException {
        int dt = de.getDataType();
        // Each value begins with its int data type, so a reader can tell how many bytes follow.
        dos.writeInt(dt);

        switch (dt) {
        // sequences and alternatives, terminated by -1
        case DataElement.DATSEQ:
        // Sequences and alternatives write their nested elements in turn, then -1 as the end
        // marker.
        case DataElement.DATALT: {
            Enumeration e = (Enumeration) de.getValue();
            while (e.hasMoreElements()) {
                write(dos, (DataElement) e.nextElement());
            }
            dos.writeInt(-1);
            break;
        }
        case DataElement.BOOL: {
            dos.writeBoolean(de.getBoolean());
            break;
        }
        case DataElement.U_INT_1:
        case DataElement.U_INT_2:
        case DataElement.U_INT_4:
        case DataElement.INT_1:
        case DataElement.INT_2:
        case DataElement.INT_4:
        // All these integer types are widened to an 8-byte long.
        case DataElement.INT_8: {
            dos.writeLong(de.getLong());
            break;
        }
        case DataElement.U_INT_8:
        case DataElement.U_INT_16:
        case DataElement.INT_16: {
            // Raw bytes are written with no length prefix, so the reader must get the length from
            // the type.
            dos.write((byte[]) de.getValue());
            break;
        }
        case DataElement.UUID: {
            dos.writeUTF(((UUID) de.getValue()).toString());
            break;
        }
        case DataElement.STRING:
        case DataElement.URL: {
            dos.writeUTF((String) de.getValue());
            break;
        }
        // Other types write only their type int, with no value bytes.
        default:
        }
    }
}
