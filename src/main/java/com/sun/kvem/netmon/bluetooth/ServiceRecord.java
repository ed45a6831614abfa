package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a representation of a service record.
 */
public final class ServiceRecord {
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
        Debug.create(ServiceRecord.class);

    /**
     * The service records.
     */
    private Hashtable/*<Integer>,<DataElement>*/records = new Hashtable();

    /**
     * Constructs a service record from an array of bytes.
     * @param data the data to parse.
     * @return the service record
     * @throws IOException thrown if there is an error parsing the data
     */
    public static ServiceRecord parseServiceRecord(byte[] data)
        throws IOException {
        // The data is a series of (int attribute id, DataElement) pairs, read until the stream
        // ends.
        ServiceRecord rec = new ServiceRecord();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        for (;;) {
            int id;
            try {
                // End of stream is only accepted before an id. If the data ends inside an element,
                // the constructor's EOFException propagates to the caller.
                id = in.readInt();
            } catch (EOFException e) {
                break;
            }
            DataElement elem = new DataElement(in);
            // If an id appears twice, the later element replaces the earlier one.
            rec.records.put(new Integer(id), elem);
        }
        return rec;
    }

    /**
     * Returns the records.
     *
     * @return the records
     */
    public Hashtable getRecords() {
        // Returns the live table, not a copy.
        return records;
    }

    /**
     * Writes the item and its children in an XML format.
     * 
     * @param indent string to indent with
     * @param stream the stream to write to
     * @throws IOException if an I/O error occurs
     */
    public void writeXML(String indent, FileOutputStream stream)
        throws IOException {

        stream.write((indent + "<ServiceRecord>\n").getBytes("UTF-8"));
        // A sorted copy gives ascending id order. Removing from the copy leaves records intact.
        TreeMap recs = new TreeMap(records);
        while (!recs.isEmpty()) {
            Integer id = (Integer)recs.firstKey();
            // Each ID element is written just before its DataElement, which is the order readXML
            // relies on.
            stream.write((indent + "\t<ID>" + id + "</ID>\n").getBytes("UTF-8"));
            ((DataElement)recs.remove(id)).writeXML(indent + "\t", stream);
        }
        stream.write((indent + "</ServiceRecord>\n").getBytes("UTF-8"));
    }

    /**
     * Loads this bluetooth service record item from an XML document.
     * 
     * @param n
     *            the dom node
     * @throws SyntaxErrorException
     *             if the format of the document does not respect the spec
     */
    public void readXML(Node n) throws SyntaxErrorException {
        NodeList nl = n.getChildNodes();
        // The most recent ID applies to the following DataElement. One without an ID before it is
        // stored under 0, and a second one under the same ID replaces the first.
        int id = 0;
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node n2 = nl.item(i);
            if (!n2.hasChildNodes()) {
                continue;
            }
            String name = n2.getNodeName();
            String value = n2.getFirstChild().getNodeValue();
            try {
                if (name.equals("ID")) {
                    id = Integer.parseInt(value);
                } else if (name.equals("DataElement")) {
                    DataElement elem = new DataElement();
                    elem.readXML(n2);
                    records.put(new Integer(id), elem);
                } else {
                    DEBUG.println(2, "Unknown key: {0}", name);
                }
            } catch (NumberFormatException e) {
                throw new SyntaxErrorException(e);
            }
        }
    }
}
