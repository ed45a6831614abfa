/*
 * Represents a listening OBEX Bluetooth endpoint as an ObexHandler that also carries a
 * ServiceRecord. It yields no stream chunks, and setEndDateAndComplete marks it finished. writeXML
 * saves the dates, the complete flag and the properties, then hands off to the service record's
 * own writeXML. readXML restores the same elements and builds a new ServiceRecord from its node.
 * Filtering looks only at the URL, which carries a "LISTENING: " prefix.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.bluetooth.Notifier;
import com.sun.kvem.netmon.bluetooth.ServiceRecord;
import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OBEX message.
 *
 */
public final class BluetoothNotifier extends ObexHandler
    implements Notifier { 

    private static final Debug debug = Debug.create(BluetoothNotifier.class);

    /**
     * Set by updateServiceRecord or readXML. writeXML calls it without a null check, so it must be
     * set before saving.
     */
    private ServiceRecord rec;

    /**
     * Returns null instead of a chunk, replacing the ObexHandler version, which throws.
     */
    public StreamChunk newChunk() { return null; }

    public void updateServiceRecord(ServiceRecord rec) {
	this.rec = rec;
    }

    public ServiceRecord getServiceRecord() {
	return rec;
    }


    public void setEndDateAndComplete() { 
    	// Stamps the current time as the end date, then marks the message complete through
    	// setComplete.
    	endDate = new Date();
	setComplete(true); 
    }

    public void writeXML(String prefix, FileOutputStream os)
        throws IOException {

        // The element name comes from getClassSuffix. Both dates are written as milliseconds, with
        // -1 when there is no end date, followed by the complete flag.
        os.write((prefix + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));
        
        // StartDate
        os.write((prefix + "\t<StartDate>" + 
        	startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
 
        // EndDate
        os.write((prefix + "\t<EndDate>" + 
        	( (endDate == null) ? -1 : endDate.getTime() ) + 
        	"</EndDate>\n").getBytes("UTF-8"));

        // Complete
        os.write((prefix + "\t<Complete>" + complete + "</Complete>\n")
            .getBytes("UTF-8"));

        os.write((prefix + "\t<Properties>\n").getBytes("UTF-8"));
        // Each property becomes a child element named by its key, with the value passed through
        // Writer.encodeXML; readProperties reads them back.
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = props.getProperty(key);
            os.write((prefix + "\t\t<" + key + ">" + 
            	      Writer.encodeXML(value) + "</" + key + ">\n").
            	      getBytes("UTF-8"));
        }
        os.write((prefix + "\t</Properties>\n").getBytes("UTF-8"));
        
        // The service record writes itself one tab deeper, and readXML rebuilds it from the
        // ServiceRecord child.
        rec.writeXML(prefix+"\t", os);
        os.write((prefix + "</" + getClassSuffix() + ">\n").getBytes("UTF-8"));
    }

    public void readXML(Node msgNode) throws SyntaxErrorException {

        Node subnode;
        String key;
        String val;
        NodeList nlist = msgNode.getChildNodes();
        int len = nlist.getLength();

        for (int i = 0; i < len; i++) {
            subnode = nlist.item(i);
            // Nodes with no children, such as whitespace text or empty elements, are skipped.
            if (subnode.hasChildNodes()) {
                key = subnode.getNodeName();
                val = subnode.getFirstChild().getNodeValue();
                try {
		    if (key.equals("StartDate")) {
                	// A date that is not a valid long throws NumberFormatException, which the
                	// catch below turns into SyntaxErrorException.
                	startDate = new Date(Long.parseLong(val));
		    } else if (key.equals("EndDate")) {
                	endDate = new Date(Long.parseLong(val));
                    } else if (key.equals("Complete")) {
                        complete = Boolean.valueOf(val).booleanValue();
                    } else if (key.equals("Properties")) {
                        readProperties(subnode);
                    } else if (key.equals("ServiceRecord")) {
                        // A new ServiceRecord replaces any earlier one before its readXML fills
                        // it.
                        rec = new ServiceRecord();
                        rec.readXML(subnode);
                    } else {
                        // Unknown element names are logged at debug level 2 and otherwise ignored.
                        debug.println(2,
                                                "Unknown key: {0}", key);
                    }
                } catch (NumberFormatException nfe) {
                    throw new SyntaxErrorException(nfe);
                }
            }
        }
    }

    /**
     * Passes when the filter's URL text appears anywhere in getURL, ignoring case. A missing URL
     * defaults to "", which matches every notifier, and so does "listen", because of the prefix.
     */
    public boolean complyWith(MsgFilterCriteria condition) {
        Properties props = condition.getProperties();
        String url = props.getProperty("URL", "");

        return (getURL().toLowerCase().indexOf(url.toLowerCase()) >= 0);
    }

    public String getURL() {
	// Because complyWith matches against this string, the prefix is part of what filters see.
	return "LISTENING: " + super.getURL();
    }


}
