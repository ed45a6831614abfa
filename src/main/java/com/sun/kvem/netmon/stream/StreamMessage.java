/*
 * A tree node for one stream connection. StreamMsgProducer feeds it data rows, and addData splits
 * them into StreamChunk children, opening a new chunk whenever the direction changes and keeping
 * running incoming and outgoing buffers. Listeners on the message hear of every change and are
 * attached to each chunk created after they registered. Subclasses choose the chunk type through
 * newChunk.
 */
package com.sun.kvem.netmon.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class StreamMessage extends DefaultMutableTreeNode 
    implements DisplayableMsg {
    
    /**
     * The chunk currently receiving data; it is null until the first addData or the first chunk
     * read from XML.
     */
    protected StreamChunk chunk;

    protected java.util.Date startDate, endDate;
    protected String msgType;
    protected long group;
    /**
     * Every incoming row is appended to inBuffer and every outgoing row to outBuffer, across all
     * chunks.
     */
    protected StringBuffer inBuffer, outBuffer;
    protected boolean complete;
    // 2 means both directions
    protected int currentDirection = 2;

    /**
     * Chunks in arrival order; each chunk's index equals its position here.
     */
    protected Vector chunks;
    protected Vector msgUpdateListeners = new Vector();
    protected Properties props;

    /**
     * Property key under which the connection URL is stored; it is also the XML element name for a
     * chunk's URL.
     */
    public static final String URL = "URL";

    private final static Debug debug = Debug.create(StreamMessage.class);

    public StreamMessage() {
        inBuffer = new StringBuffer();
        outBuffer = new StringBuffer();

        startDate = new Date();
        endDate = new Date();

        complete = false;

	chunks = new Vector();
	props = new Properties();
    }

    /**
     * addData calls this for each new chunk, and readXML calls it once to learn the chunk element
     * name.
     */
    public abstract StreamChunk newChunk();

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

    public void addData(int dir, String row) {
	// Opens a new chunk on the first row and on each direction change. For example, rows out, out,
	// in give chunk 0 holding both outgoing rows and chunk 1 holding the incoming row.
	if ((chunk == null) || (dir != currentDirection)) {
	    // close the previous packet
	    if (chunk != null) {
		// The finished chunk is flagged complete before its successor is created.
		chunk.setComplete(true);
	    }

	    this.currentDirection = dir;
	    chunk = newChunk();
	    chunk.setDirection(dir);
	    // The chunk gets a copy of the message's current properties; later changes to the message
	    // do not reach it.
	    chunk.setProperties(props);
	    chunk.setGroup(group);
	    // The index is taken before the chunk is appended, so it equals the chunk's zero-based
	    // position.
	    chunk.setIndex(chunks.size());
	    addChunk(chunk);

	    // Register the listeners on the new chunk
	    Iterator it = msgUpdateListeners.iterator();
	    while (it.hasNext()) {
		chunk.addMsgUpdateListener((MsgUpdateListener) it.next());
	    }
	}

	chunk.addData(dir, row);

	// direction 1 is incoming data
	if (dir == 1) {
	    inBuffer.append(row);
	} else {
	    outBuffer.append(row);
	}

	// Fired after the chunk and the buffers are updated, so listeners see the new data.
	fireMsgUpdateEvent(this, false);
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
	fireMsgUpdateEvent(this, false);
    }

    public String getTitle() {
	return getURL();
    }

    public String getToolTip() {
	return getTitle();
    }

    public boolean isComplete() { return complete; }
    public java.util.Date getStartDate() { return startDate; }
    public java.util.Date getEndDate() { return endDate; }
    /**
     * Always 2, the value for both directions, because a message spans chunks in either direction.
     */
    public int getDirection() { return 2; }
    public String getURL() { return props.getProperty(URL); }
    public long getGroup() { return group; }

    public com.sun.kvem.netmon.DisplayableMsg getDisplayableMsg() { return this; }

    public String toString() {
	return getType() + ": " + getURL();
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
	return className.substring(className.indexOf(prefix) + prefix.length());
    }

    public void writeXML(String tab, FileOutputStream out) throws IOException {
	out.write((tab + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));
	out.write((tab + "\t<StartDate>" + startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
	out.write((tab + "\t<EndDate>" + (endDate==null?-1:endDate.getTime()) + "</EndDate>\n").getBytes("UTF-8"));
	out.write((tab + "\t<MsgType>" + msgType + "</MsgType>\n").getBytes("UTF-8"));
	out.write((tab + "\t<Group>" + group + "</Group>\n").getBytes("UTF-8"));
	out.write((tab + "\t<Complete>" + complete + "</Complete>\n").getBytes("UTF-8"));
	// Properties
	out.write((tab + "\t<Properties>\n").getBytes("UTF-8"));
	// Each property key becomes an element name and its value becomes the XML-encoded text;
	// readProperties reads them back by the same names.
	Enumeration keys = props.keys();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    String value = props.getProperty(key);
	    out.write((tab + "\t\t<" + key + ">" + Writer.encodeXML(value) + "</" + key + ">\n").getBytes("UTF-8"));    
	}
	out.write((tab + "\t</Properties>\n").getBytes("UTF-8"));

	Enumeration packets = chunks.elements();

	while (packets.hasMoreElements()) {
	    StreamChunk elt = (StreamChunk) packets.nextElement();  
	    elt.writeXML(tab + "\t", out);
	}

	out.write((tab + "</" + getClassSuffix() + ">\n").getBytes("UTF-8")); 
    }
     
    public void readXML(Node node) throws SyntaxErrorException {
	// Parse each field of the session
	NodeList children = node.getChildNodes();
	int count = children.getLength();
	// A throwaway chunk supplies the element name that marks chunk records, e.g.
	// socket.SocketChunk for a SocketMessage.
	String chunkClassSuffix = newChunk().getClassSuffix();

	for (int i = 0; i < count; i++) {
	    Node child = children.item(i);

	    // Do not map on text and carriage return
	    if (!child.hasChildNodes())
		continue;

	    String key = child.getNodeName();
	    String value = child.getFirstChild().getNodeValue();

	    try {
		if (key.equals("StartDate")) {
		    startDate = new Date(Long.parseLong(value));
		} else if (key.equals("EndDate")) {
		    endDate = new Date(Long.parseLong(value));
		} else if (key.equals("MsgType")) {
		    msgType = value;
		} else if (key.equals("Group")) {
		    group = Long.parseLong(value);
		} else if (key.equals("Complete")) {
		    complete = Boolean.valueOf(value).booleanValue();
		} else if (key.equals("Properties")) {
		    readProperties(child);
		} else if (key.equals(chunkClassSuffix)) {
		    // Chunks read from XML are numbered in file order, and their text is added to the
		    // buffer for their direction. They get no update listeners here.
		    chunk = newChunk();
		    chunk.readXML(child);
		    chunk.setIndex(chunks.size());
		    add(chunk);
		    chunks.add(chunk);

		    if(chunk.getDirection() == 1) {
			inBuffer.append(chunk.toString());
		    } else {
			outBuffer.append(chunk.toString());
		    }
		    
		    // Unlike addChunk, this fires the message event before the chunk event.
		    fireMsgUpdateEvent(this, false);
		    fireMsgUpdateEvent(chunk, true);
		} else {
		    debug.println(2, "Unknown key: {0}", key);
		}
	    } catch(NumberFormatException ne) {
		// A non-numeric StartDate, EndDate or Group value is reported as a syntax error.
		throw new SyntaxErrorException(ne);
	    }
	}
    }

     protected void readProperties(Node node) {
        // Parse each property of the session
        NodeList children = node.getChildNodes();
        int count = children.getLength();
        for (int i = 0; i < count; i++) {
            Node child = children.item(i);

            // Do not map on text and carriage return
            if (!child.hasChildNodes())
                continue;

            String key = child.getNodeName();
            String value = child.getFirstChild().getNodeValue();

            props.setProperty(key, value);
        }
    }

    public boolean complyWith(MsgFilterCriteria crit) {
	Properties p = crit.getProperties();
	int rDirection = Integer.parseInt(p.getProperty("direction", "0"));
	String rURL = p.getProperty("URL", "");
	String cont = p.getProperty("content", "");

	// Stays false for direction codes other than 0, 1 and 2.
	boolean compliant = false;
	
	// filter: 0 = all, 1 = incoming, 2 = outgoing; the matching data must not be empty
	switch (rDirection) {
	case 0:
	    // Unlike a chunk, a message matches a direction only if it has data in that direction, so
	    // an empty message never matches.
	    compliant = (inBuffer.length() > 0) || (outBuffer.length() > 0);
	    break;
	case 1:
	    compliant = (inBuffer.length() > 0);
	    break;
	case 2:
	    compliant = (outBuffer.length() > 0);
	    break;
	}

	compliant &= getURL().toLowerCase().indexOf(rURL.toLowerCase()) >= 0;
	// Content matches if either buffer contains it, ignoring case; an empty content string always
	// matches.
	compliant &= (inBuffer.toString().toLowerCase().indexOf(cont.toLowerCase()) >= 0) || (outBuffer.toString().toLowerCase().indexOf(cont.toLowerCase()) >= 0);

	return compliant;
    }

    public byte[] getInBytes() {
        return inBuffer.toString().getBytes();
    }

    public byte[] getOutBytes() {
        return outBuffer.toString().getBytes();
    }

    
    private void addChunk(StreamChunk chunk) {
	// Keeps the chunks vector and the tree children in step, then notifies listeners about the
	// chunk before the message.
	chunks.addElement(chunk);
	add(chunk);

	fireMsgUpdateEvent(chunk, true);
	fireMsgUpdateEvent(this, false);
    }
}
