/*
 * Models one OBEX connection as a tree node whose children are ObexOperation objects, each
 * grouping the packets of one exchange. addPacket puts each packet into the active operation,
 * creating one first if none is active, and fires update events for the connection, the operation
 * and the packet. writeXML saves the connection's fields and properties and then each operation in
 * order. readXML rebuilds them, adding each operation both as a tree child and to the operations
 * vector. Filtering requires a URL substring match and, when content text is given, a match in
 * some operation's headers.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OBEX message.
 *
 */
public final class ObexConnection extends ObexHandler { 

    private static final Debug debug = Debug.create(ObexConnection.class);

    boolean isConnect;
    /**
     * The operation that receives new packets: null until the first packet or the first restored
     * operation, and after readXML it is the last operation read.
     */
    ObexOperation activeOperation;
    /**
     * Holds the same operations as the tree children, in order, for saving and for header
     * matching.
     */
    Vector operations = new Vector();
    
    public void setEndDateAndComplete() {
        complete = true;
        endDate = new Date();
    }

    /**
     * The new operation is added both as a tree child and to operations, so the tree and the
     * vector stay in step.
     */
    private void newOperation() {
        activeOperation = new ObexOperation(this);
        add(activeOperation);
        operations.add(activeOperation);
        fireMsgUpdateEvent(this, false);
        fireMsgUpdateEvent(activeOperation, true);
    }

    public void addPacket(ObexPacket op) {
        // If there's no active operation, make a new one
        if (activeOperation == null) {
            newOperation();
        }
        
        // The local copy keeps the three events aimed at the operation that got the packet, even
        // if adding the packet replaces activeOperation.
        ObexOperation myActiveOperation=activeOperation;
        myActiveOperation.addPacket(op);
        fireMsgUpdateEvent(this, false);
        fireMsgUpdateEvent(myActiveOperation, false);
        fireMsgUpdateEvent(op, true);
    }

    public StreamChunk newChunk() { return null; }

    public Vector getOperations() { return operations; }

    public void writeXML(String prefix, FileOutputStream os)
        throws IOException {

        // Dates are written as milliseconds, with -1 for a missing end date, which readXML turns
        // back into null.
        os.write((prefix + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));

        // StartDate
        os.write((prefix + "\t<StartDate>" + 
                startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
 
        // EndDate
        os.write((prefix + "\t<EndDate>" + 
                ((endDate == null) ? -1 : endDate.getTime() ) + 
                "</EndDate>\n").getBytes("UTF-8"));

        // MsgType
        os.write((prefix + "\t<MsgType>" + msgType + 
                "</MsgType>\n").getBytes("UTF-8"));

        // Group
        os.write((prefix + "\t<Group>" + group + 
                "</Group>\n").getBytes("UTF-8"));

        // Complete
        os.write((prefix + "\t<Complete>" + complete + 
                "</Complete>\n").getBytes("UTF-8"));

        os.write((prefix + "\t<Properties>\n").getBytes("UTF-8"));
        // Each property becomes a child element named by its key, with an encoded value.
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = props.getProperty(key);
            os.write((prefix + "\t\t<" + key + ">" +
                      Writer.encodeXML(value) +
                      "</" + key + ">\n").
                      getBytes("UTF-8"));
        }
        os.write((prefix + "\t</Properties>\n").getBytes("UTF-8"));
        // Operations are written in vector order, one tab deeper.
        Enumeration o = operations.elements();
        while (o.hasMoreElements()) {
            ((ObexOperation)o.nextElement()).writeXML(prefix+"\t", os);
        }
        os.write((prefix + "</" + getClassSuffix() + ">\n").getBytes("UTF-8"));
    }

    public void readXML(Node msgNode) throws SyntaxErrorException {

        Node subnode;
        String key;
        String val;
        
        NodeList nlist = msgNode.getChildNodes();
        int len = nlist.getLength();

        // This temporary operation is used only for its getClassSuffix, the element name that
        // operation children are matched against below.
        String opsKey = new ObexOperation(this).getClassSuffix();

        for (int i = 0; i < len; i++) {
            subnode = nlist.item(i);
            if (subnode.hasChildNodes()) {
                key = subnode.getNodeName();
                val = subnode.getFirstChild().getNodeValue();
                try {
                    if (key.equals("StartDate")) {
                        startDate = new Date(Long.parseLong(val));
                    } else if (key.equals("EndDate")) {
                        long endTime = Long.parseLong(val);
                        // -1 is the marker writeXML uses for a missing end date.
                        endDate = (endTime == -1) ? null : new Date(endTime);
                    } else if (key.equals("MsgType")) {
                        msgType = val;
                    } else if (key.equals("Group")) {
                        group = Long.parseLong(val);
                    } else if (key.equals("Complete")) {
                        complete = Boolean.valueOf(val).booleanValue();
                    } else if (key.equals("Properties")) {
                        readProperties(subnode);
                    } else if (key.equals(opsKey)) {
                        // Each restored operation becomes the active one, so after loading, new
                        // packets go to the last operation read.
                        activeOperation = new ObexOperation(this);
                        activeOperation.readXML(subnode);
                        this.add(activeOperation);
                        operations.add(activeOperation);
                    } else {
                        debug.println(2,
                                      "Unknown key: {0}", key);
                    }
                } catch (NumberFormatException nfe) {
                    // A bad StartDate, EndDate or Group number is reported as
                    // SyntaxErrorException.
                    throw new SyntaxErrorException(nfe);
                }
            }
        }
    }

    /**
     * Both tests must pass. An empty URL matches any connection, and empty content skips the
     * header search, so with neither set every connection passes.
     */
    public boolean complyWith(MsgFilterCriteria condition) {
        Properties props = condition.getProperties();
        Integer.parseInt( props.getProperty("direction", "0"));
        String url = props.getProperty("URL", "");
        String content = props.getProperty("content", "");
        
        boolean contentComply = true;
        if (content.length() > 0) {
            contentComply = matchHeaders(content.toLowerCase());
        }
        
        boolean addressComply
        	= (getURL().toLowerCase().indexOf(url.toLowerCase())>=0);
        
        return contentComply && addressComply;
    }

    /**
     * Returns true at the first operation whose headers match, and false for a connection with no
     * operations.
     */
    public boolean matchHeaders(String content) {
        for (int i=0; i<operations.size(); i++) {
            ObexOperation o = (ObexOperation)(operations.elementAt(i));
            if (o.matchHeaders(content)) {
                return true;
            }
        }
        return false;
    }
}
