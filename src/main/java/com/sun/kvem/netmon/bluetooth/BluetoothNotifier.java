package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible to parse a notifier message. It just displays the
 * service record as it is.
 */
public final class BluetoothNotifier extends BluetoothHandler
    implements Notifier {
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
        Debug.create(BluetoothNotifier.class);
    
    /**
     * The records of the notifier.
     */
    private ServiceRecord rec;

    /**
     * A notifier has no chunks.
     *
     * @return <code>null</code>
     */
    @Override
    public StreamChunk newChunk() {
        // A notifier carries no data stream, so there is never a chunk to add.
        return null;
    }

    /**
     * Sets the service record of the notifier.
     */
    public void updateServiceRecord(ServiceRecord rec) {
        this.rec = rec;
    }

    /**
     * Returns the service record of the notifier.
     */
    public ServiceRecord getServiceRecord() {
        return rec;
    }

    /**
     * Sets the end date to now and marks the notifier as complete.
     */
    public void setEndDateAndComplete() {
        endDate = new Date();
        setComplete(true);
    }

    /**
     * Writes the item and its children in an XML format.
     * 
     * @param indent string to indent with
     * @param stream the stream to write to
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void writeXML(String indent, FileOutputStream stream)
        throws IOException {

        // The children are written in this order: StartDate, EndDate, Complete, Properties,
        // ServiceRecord. readXML accepts them in any order.
        stream.write((indent + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));

        stream.write((indent + "\t<StartDate>" +
            startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
        // -1 is written when no end date is set. readXML reads it back as a Date of -1 ms.
        stream.write((indent + "\t<EndDate>" +
            (endDate == null ? -1 : endDate.getTime()) + "</EndDate>\n").getBytes("UTF-8"));
        stream.write((indent + "\t<Complete>" +
            complete + "</Complete>\n").getBytes("UTF-8"));
        stream.write((indent + "\t<Properties>\n").getBytes("UTF-8"));
        // Values are escaped with encodeXML, while keys are written as element names unchanged.
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);
            stream.write((indent + "\t\t<" + key + ">" +
                Writer.encodeXML(value) +
                "</" + key + ">\n").getBytes("UTF-8"));
        }
        stream.write((indent + "\t</Properties>\n").getBytes("UTF-8"));

        // rec must have been set by updateServiceRecord or readXML, otherwise this throws
        // NullPointerException.
        rec.writeXML(indent + "\t", stream);

        stream.write((indent + "</" + getClassSuffix() + ">\n").getBytes("UTF-8"));
    }

    /**
     * Loads this bluetooth notifier item from an XML document.
     * 
     * @param n
     *            the dom node
     * @throws SyntaxErrorException
     *             if the format of the document does not respect the spec
     */
    @Override
    public void readXML(Node n) throws SyntaxErrorException {
        NodeList nl = n.getChildNodes();
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node n2 = nl.item(i);
            // Skips whitespace and empty elements. Only the first child node supplies the value.
            if (!n2.hasChildNodes()) {
                continue;
            }
            String name = n2.getNodeName();
            String value = n2.getFirstChild().getNodeValue();
            try {
                if (name.equals("StartDate")) {
                    startDate = new Date(Long.parseLong(value));
                } else if (name.equals("EndDate")) {
                    endDate = new Date(Long.parseLong(value));
                } else if (name.equals("Complete")) {
                    // Any text other than "true", in any case, reads as false.
                    complete = Boolean.valueOf(value).booleanValue();
                } else if (name.equals("Properties")) {
                    readProperties(n2);
                } else if (name.equals("ServiceRecord")) {
                    rec = new ServiceRecord();
                    rec.readXML(n2);
                } else {
                    DEBUG.println(2, "Unknown key: {0}", name);
                }
            } catch (NumberFormatException e) {
                // Malformed numbers are reported as syntax errors. Other exceptions pass through.
                throw new SyntaxErrorException(e);
            }
        }
    }

    /**
     * Finds out whether or not this item comply with the given filter criteria
     * object.
     * 
     * @param properties
     *            the properties of the filter to check
     * @return <code>true</code> if this item achieve the given criteria,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean complyWith(MsgFilterCriteria properties) {
        String url = properties.getProperties().getProperty("URL", "");
        return getURL().toLowerCase().indexOf(url.toLowerCase()) >= 0;
    }

    /**
     * Returns the message type.
     * 
     * @return the message type
     */
    @Override
    public String getType() {
        // Prefixed so notifiers differ from stream messages, e.g. "notifbtgoep".
        return "notif" + super.getType();
    }
}
