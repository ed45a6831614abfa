package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>ObexOperation</code> class is an implementation of 
 * Message for OBEX operations.
 */
final public class ObexOperation extends StreamMessage {
    
    private final static Debug debug = 
        Debug.create(ObexOperation.class);

    private static final String OBEX_MSG_TYPE = "obex";

    // the connection
    private ObexConnection conn;
    // the list of each packet in the operation
    private Vector packets = new Vector();
    // the list of headers that were received
    private Vector recvHeaders = new Vector();
    // the list of headers that were sent
    private Vector sentHeaders = new Vector();
    
    // the type of operation
    private String type;
    // the result of the operation
    private String result;
    // the total number of data bytes
    private int dataLength;
    
    /**
     * Constructs an operation for the connection.
     */
    ObexOperation(ObexConnection conn) {
	this.conn = conn;
    }
    
    /**
     * Returns the type of operation
     */
    public String getOperationType() {
	return type;
    }
    
    /**
     * Returns the result of the operation
     */
    public String getOperationResult() {
	return (result != null) ? result : "";
    }
    
    /**
     * Returns the number of data bytes transferred
     * for this operation
     */
    public int getDataLength() {
	return dataLength;
    }
    
    /**
     * Returns the vector of packets for this operation
     */
    public Vector getPackets() {
	return packets;
    }
        
    /**
     * Returns the vector of received headers
     */
    public Vector getRecvHeaders() {
	return recvHeaders;
    }
    
    /**
     * Returns the vector of sent headers
     */
    public Vector getSentHeaders() {
	return sentHeaders;
    }
    
    /**
     * @return OBEX_MSG_TYPE
     */
    public String getType() {
	return OBEX_MSG_TYPE;
    }
    
    public String getDefaultType() {
	return OBEX_MSG_TYPE;
    }
    
    public void addPacket(ObexPacket p) {
        packets.add(p);
	// The packet is kept both in the local list and as a chunk of this message; getPackets and
	// writeXML read the local list.
	add(p);
	// fire modified event on packet again
	fireMsgUpdateEvent(p, true);
	// and on operation that the packet was added
        fireMsgUpdateEvent(this, false);
	
	Vector v = p.getHeaders();
	// Headers go to the sent list unless the packet was received, marked by direction 1.
	Vector dest = sentHeaders;
	// direction 1: received packet
	if (p.getDirection() == 1) {
	    dest = recvHeaders;
	}
	for (Iterator i = v.iterator(); i.hasNext(); ) {
	    dest.add((ObexHeader)i.next());
	}
	byte[] data = p.getBody();
	if (data != null) {
	    // Only body bytes count toward dataLength; packets without a body add nothing.
	    dataLength += data.length;
	}
	// A packet type from 0xA0 to 0xE1 ends the operation; its title becomes the result and the
	// connection's active operation is cleared so the next packet starts a new one.
	if (p.type >= 0xA0 && p.type <= 0xE1) {
	    // this is the end of the operation
	    result = p.getTitle();
	    endDate = p.getEndDate();
	    complete = true;
	    conn.activeOperation = null;
	}
	// The type is taken from the first packet only; later packets never change it.
	if (type == null) {
	    type = p.getTitle();
	}
    }
    
    public StreamChunk newChunk() {
        return null;
    }

    public String getTitle() {
        if (result != null) {
            return type + ": " + result;
        } else {
            return type;
        }
    }

    public void writeXML(String indent, FileOutputStream fos) 
        throws IOException 
    {
        // boilerplate
	fos.write((indent + "<" + getClassSuffix() + ">\n").getBytes("UTF-8")); 

        // write key data
	fos.write((indent + "\t<Type>" + type + "</Type>\n").getBytes("UTF-8"));
        if (result != null) {
	    fos.write((indent + "\t<Result>" + result + "</Result>\n").getBytes("UTF-8"));
        }
	fos.write((indent + "\t<StartDate>" + startDate.getTime() + 
            "</StartDate>\n").getBytes("UTF-8"));
	fos.write((indent + "\t<EndDate>" + 
            (endDate == null ? -1 : endDate.getTime()) + 
            "</EndDate>\n").getBytes("UTF-8"));
	fos.write((indent + "\t<Complete>" + complete + 
            "</Complete>\n").getBytes("UTF-8"));

        // write each packet 
	Enumeration e = packets.elements();
	while (e.hasMoreElements()) {
	    ((ObexPacket)e.nextElement()).writeXML(indent + "\t", fos);
	}

        // boilerplate
	fos.write((indent + "</" + getClassSuffix() +
            ">\n").getBytes("UTF-8"));
    }
    
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList nl = node.getChildNodes();
        int														count = nl.getLength();
        
        // The element name for a nested packet is read from a throwaway packet so it matches what
        // writeXML wrote.
        String suffix = (new ObexPacket(conn)).getClassSuffix();
        
	for (int i = 0; i < count; i++) {
            node = nl.item(i);
            
            // Elements with no children, such as whitespace text or empty tags, are skipped, so an
            // empty Result leaves result null.
            if (!node.hasChildNodes()) {
	        continue;
            }
            
            String key = node.getNodeName();
            String value = node.getFirstChild().getNodeValue();

            try {
		if (key.equals("StartDate")) {
                    startDate = new Date(Long.parseLong(value));
                } else if (key.equals("EndDate")) {
                    endDate = new Date(Long.parseLong(value));
                } else if (key.equals("Complete")) {
                    complete = Boolean.valueOf(value).booleanValue();
		} else if (key.equals("Type")) {
		    type = value;
		} else if (key.equals("Result")) {
		    result = value;
		} else if (key.equals(suffix)) {
		    // Unlike addPacket, reading does not fire update events or check for an ending packet;
		    // completion comes from the stored Complete value.
		    ObexPacket p = new ObexPacket(conn);
		    p.readXML(node);
                    add(p);
                    packets.add(p);
		    Vector v = p.getHeaders();
		    Vector dest = sentHeaders;
		    // direction 1: received packet
		    if (p.getDirection() == 1) {
			dest = recvHeaders;
		    }
		    for (Iterator j = v.iterator(); j.hasNext(); ) {
			dest.add((ObexHeader)j.next());
		    }
		    byte[] data = p.getBody();
		    if (data != null) {
			dataLength += data.length;
		    }
		} else {
		    debug.println(2, "Unknown key: {0}", key);
		}
	    } catch (NumberFormatException nfe) {
                // A StartDate or EndDate that is not a whole number is reported as a syntax error
                // instead of a NumberFormatException.
                throw new SyntaxErrorException(nfe);
            }
        }
    }

    /**
     * Determines if the specified header is in any packet in the operation
     */
    public boolean matchHeaders(String str) {
	// The check stops at the first packet that matches.
	for (int i = 0; i < packets.size(); i++) {
	    ObexPacket p = (ObexPacket)packets.elementAt(i);
	    if (p.matchHeaders(str)) {
		return true;
	    }
	}
	return false;
    }

}
