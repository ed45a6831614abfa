/*
 * A tree node that holds one run of stream data flowing in a single direction, as cut out by
 * StreamMessage.addData. The owning message sets its direction, properties, group and index before
 * any data arrives. After that, each append and the completion flag notify the registered update
 * listeners. The chunk can be written to XML with its data hex-encoded, rebuilt from that XML, and
 * tested against a filter's direction, URL and content.
 */
package com.sun.kvem.netmon.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class StreamChunk extends DefaultMutableTreeNode
    implements DisplayableMsg {

    protected Date startDate, endDate;
    protected int direction;
    protected String msgType;
    protected String URL;
    protected long group;
    protected StringBuffer rowData;
    protected boolean complete;
    protected Properties props;

    // 2 means both directions
    protected int currentDirection = 2;
    /**
     * Zero-based position within the owning message; getTitle shows it.
     */
    protected int index;

    /**
     * The field is transient, so it is null after Java deserialization; addMsgUpdateListener
     * recreates it on demand.
     */
    transient private Vector msgUpdateListeners = new Vector();

    private final static Debug debug = Debug.create(StreamChunk.class);

    public StreamChunk() {
        rowData = new StringBuffer();

        startDate = new Date();
        endDate = new Date();
        complete = false;
	props = new Properties();
    }
    
    public void setDirection(int dir) {
	direction = dir;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach this chunk.
     */
    public Properties getProperties() {
	Properties p = new Properties();
	p.putAll(props);
	return p;
    }

    public void setProperties(Properties p) {
	props.putAll(p);
    }

    public void setGroup(long group) {
	this.group = group;
    }

    public void setIndex(int i) {
	this.index = i;
    }

    /**
     * The dir argument is not stored; the chunk's direction comes only from setDirection.
     */
    public void addData(int dir, String row) {
	rowData.append(row);
	fireMsgUpdateEvent(this, false);
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
        fireMsgUpdateEvent(this, false);
    }

    public String getTitle() {
	// A leading space plus the index, e.g. " 3" for the fourth chunk.
	return " " + index;
    }

    public String getToolTip() {
	return "";
    }

    public boolean isComplete() { return complete; }
    public java.util.Date getStartDate() { return startDate; }
    public java.util.Date getEndDate() { return endDate; }
    public int getDirection() { return direction; }
    public String getURL() { return props.getProperty(StreamMessage.URL); }
    public long getGroup() { return group; }

    public DisplayableMsg getDisplayableMsg() { return this; }

    public String toString() {
        return rowData.toString();
    }
        
    public void addMsgUpdateListener(MsgUpdateListener l) {
        if (msgUpdateListeners == null) {
            msgUpdateListeners = new Vector();
        }
        msgUpdateListeners.addElement(l);
    }

    public void removeMsgUpdateListener(MsgUpdateListener l) {
        msgUpdateListeners.removeElement(l);
    }

    public void removeAllMsgUpdateListener() {
        msgUpdateListeners.removeAllElements();
    }

    public void fireMsgUpdateEvent(MsgTreeNode source, boolean childrenOnly) {
        Enumeration l = msgUpdateListeners.elements();
        while (l.hasMoreElements()) {
            ((MsgUpdateListener) l.nextElement()).msgUpdated(this, source, childrenOnly);
        }
    }

    public String getClassSuffix() {
	String className = getClass().getName();
	String prefix = "com.sun.kvem.netmon.";
	// Strips the package prefix, e.g. com.sun.kvem.netmon.ssl.SSLChunk becomes ssl.SSLChunk. That
	// name is the XML element name, and StreamMessage.readXML matches on it.
	return className.substring(className.indexOf(prefix) + prefix.length());
    }

    public void writeXML(String tab, FileOutputStream out) throws IOException {
	out.write((tab + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));
	out.write((tab + "\t<Direction>" + direction + "</Direction>\n").getBytes("UTF-8"));
	out.write((tab + "\t<URL>" + Writer.encodeXML(getURL()) + "</URL>\n").getBytes("UTF-8"));

	out.write((tab + "\t<Data>\n").getBytes("UTF-8"));  
	// The data is written as hex text by HexConverter, indented one level deeper; readXML turns it
	// back with HexConverter.toBinary.
	out.write((HexConverter.toHex(tab + "\t", rowData.toString().getBytes()) + "\n").getBytes("UTF-8"));
	out.write((tab + "\t</Data>\n").getBytes("UTF-8"));
	out.write((tab + "</" + getClassSuffix() + ">\n").getBytes("UTF-8")); 
    }
    
    public void readXML(Node node) throws SyntaxErrorException {
	// Parse each field of the session
	NodeList children = node.getChildNodes();
	int count = children.getLength();
	for (int i = 0; i < count; i++) {
	    Node child = children.item(i);

	    // Do not map on text and carriage return
	    if (!child.hasChildNodes())
		continue;

	    // The element's first child is its text, e.g. <Direction>1</Direction> gives the key
	    // Direction and the value 1.
	    String key = child.getNodeName();
	    String value = child.getFirstChild().getNodeValue();

	    try {
		if (key.equals("Direction")) {
		    direction = Integer.parseInt(value);
		} else if (key.equals(StreamMessage.URL)) {
		    props.setProperty(StreamMessage.URL, value);
		} else if (key.equals("Data")) {
		    // Replaces any earlier data instead of appending to it.
		    rowData = new StringBuffer(new String(HexConverter.toBinary(value)));
		} else {
		    debug.println(2, "Unknown key: {0}", key);
		}
	    } catch(NumberFormatException ne) {
		// A non-numeric Direction is reported as a syntax error in the file.
		throw new SyntaxErrorException(ne);
	    }
	}
    }

    public boolean complyWith(MsgFilterCriteria crit) {
	Properties p = crit.getProperties();
	// Missing criteria mean no restriction: direction 0, and empty URL and content strings, which
	// indexOf finds at position 0 in any text.
	int rDirection = Integer.parseInt(p.getProperty("direction", "0"));
	String rURL = p.getProperty("URL", "");
	String cont = p.getProperty("content", "");

	// Stays false for direction codes other than 0, 1 and 2, so such a filter matches nothing.
	boolean compliant = false;
	
	// filter: 0 = all, 1 = incoming (direction 1), 2 = outgoing (direction 0)
	switch (rDirection) {
	case 0:
	    compliant = true;
	    break;
	case 1:
	    compliant = (direction == 1);
	    break;
	case 2:
	    compliant = (direction == 0);
	    break;
	}

	// The URL and content tests are case-insensitive substring matches combined with the direction
	// result, e.g. the filter URL "Example" matches any URL that contains "example".
	compliant &= getURL().toLowerCase().indexOf(rURL.toLowerCase()) >= 0;
	compliant &= rowData.toString().toLowerCase().indexOf(cont.toLowerCase()) >= 0;
	
	return compliant;
    }

    public byte[] getContentBytes() {
        // Uses the platform default charset, as writeXML and readXML do for the data.
        return rowData.toString().getBytes();
    }
}
