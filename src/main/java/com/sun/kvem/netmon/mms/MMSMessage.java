/*
 * Represents one captured MMS message as a Swing tree node that owns an MMSHeader and an MMSBody,
 * and only the body is attached as a child node. createFromByteArray parses raw bytes into a
 * MultipartMessage, and init then fills the header, builds the body's parts and stamps start and
 * end dates. Registered MsgUpdateListeners are told about changes through fireMsgUpdateEvent,
 * which the body also calls for each new part. writeXML and readXML save and restore the message,
 * header and body, and complyWith tests the message against filter properties.
 */
package com.sun.kvem.netmon.mms;

import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MMSMessage extends DefaultMutableTreeNode 
                        implements DisplayableMsg {
    /**
     * Header of the message
     */
    protected MMSHeader header;
    /**
     * Body of the message
     */
    protected MMSBody body;
    /**
     * Direction of the message
     */
    protected int direction;
    /**
     * Group of the message
     */
    protected long group;
    /**
     * Whether the message is complete
     */
    protected boolean complete;
    /**
     * Start date
     */
    protected Date startDate;
    /**
     * End date
     */
    protected Date endDate;
    /**
     * Current Direction of the message
     */
    protected int currentDirection = 2;

    /**
     * Update listeners
     */
    transient private List msgUpdateListeners = new Vector();
    
    /**
     * MMS message type
     */
    final static String MMS_MSG_TYPE = "mms";
    
    /**
     * Creates a message from a byte array.
     * The byte array contains all body parts
     *
     * @param byteArray data in byte array format
     */
    public static MMSMessage createFromByteArray(byte[] byteArray, int msgType) {
        MultipartMessage m = null;
        MMSMessage msg = null;
        
        // Returns null when the bytes cannot be parsed, since the IOException is only printed here
        // and msg is still null at that point.
        try {
            m = MultipartMessage.createFromByteArray(byteArray);
            
            msg = new MMSMessage();
            msg.init(m, msgType);
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return msg;
    }

    /**
     * The header and body get a back reference to this message, but the body only becomes a child
     * node in init or readXML.
     */
    public MMSMessage() {
        header = new MMSHeader(this);
        body = new MMSBody(this);
    }

    public void init(MultipartMessage msg, int msgType) {
        // startDate must be set before header.init because the header turns its millisecond value
        // into the transaction ID, so a start time of 1000 gives TX-ID "1000".
        startDate = new Date();
        direction = msgType;
        // msgType becomes both the direction and the header's message type, where 1 yields
        // "m-retrieve-conf" and any other value yields "m-send-req".
        header.init(msg, direction, startDate, "1.0");        
        // body.init fires one update event per part through this message's listeners, so listeners
        // registered after init miss those events.
        body.init(msg);
        // The body is attached only after its parts were built and announced, so listeners see the
        // part events before the body is a child of this node.
        add(body);
        
        endDate = new Date();
    }
    
    public MMSHeader getHeader() {
        return header;
    }
    
    public MMSBody getBody() {
        return body;
    }
    
    public void setDirection(int direction) {
        this.direction = direction;
    }
    
    public void setGroup(long group) {
        this.group = group;
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
        // Listeners get this message itself as the changed node, with newPart false.
        fireMsgUpdateEvent(this, false);
    }
    
    public String getType() {
        return MMS_MSG_TYPE;
    }
    
    public String getDefaultType() {
        return MMS_MSG_TYPE;
    }
    
    public String getTitle() {
        // May be null, since the subject comes straight from the header.
        return header.getSubject();
    }
    
    public String getToolTip() {
        return "MMS_TOOLTIP";
    }

    public boolean isComplete() {
        return complete;
    }
    
    public int getDirection() {
        return direction;
    }
    
    public String getURL() {
        // The sender's device portion stands in for the URL, and MMSBody.getURL delegates here.
        return header.getFrom();
    }
    
    public long getGroup() {
        return group;
    }

    public Date getStartDate() {
        return startDate;
    }
    
    public Date getEndDate() {
        return endDate;
    }
    
    public DisplayableMsg getDisplayableMsg() {
        return this;
    }

    /**
     * Returns the subject
     * 
     * @return subject
     */
    public String toString() {
        return header.toString();
    }
    
    /**
     * Add the specified network monitor listener to receive notification
     * of message update.
     *
     * @param l message update listener.
     */
    public void addMsgUpdateListener(MsgUpdateListener l) {
        // The listener list is transient, so after Java deserialization it is null and is
        // recreated here; removeMsgUpdateListener, removeAllMsgUpdateListener and
        // fireMsgUpdateEvent do not recreate it.
        if (msgUpdateListeners == null) {
            msgUpdateListeners = new Vector();
        }
        msgUpdateListeners.add(l);
    }

    /**
     * Remove the specified message update listener so that it no longer
     * receives updates on changes to the message.
     *
     * @param l message update listener.
     */
    public void removeMsgUpdateListener(MsgUpdateListener l) {
        msgUpdateListeners.remove(l);
    }

    /**
     * Remove all registered message update listeners.
     */
    public void removeAllMsgUpdateListener() {
        msgUpdateListeners.clear();
    }

    /**
     * Fire message update event.
     *
     * @param msgPart fired when a new message part is added
     */
    public void fireMsgUpdateEvent(MsgTreeNode msgPart, boolean newPart) {
        MsgUpdateListener l;
        
        // Listeners are called in registration order with this message as the source; the Vector
        // iterator is fail-fast, so a listener that adds or removes listeners during the loop
        // causes a ConcurrentModificationException.
        ListIterator i = msgUpdateListeners.listIterator();

        while (i.hasNext()) {
            l = (MsgUpdateListener)i.next();
            l.msgUpdated(this, msgPart, newPart);
        }
    }

    /**
     * Write the current state of the MMS message in an XML file.
     *
     * @param prefix prefix 
     * @param fos output file stream
     * @exception IOException
     */
    public void writeXML(String prefix, FileOutputStream fos) throws IOException {
        // Element order is start date, end date, direction, group, complete, header and body, each
        // nested one tab deeper; startDate must already be set or getTime fails, while a null end
        // date is written as -1.
        fos.write((prefix + "<mms.MMSMessage>\n").getBytes("UTF-8"));

        // start date
        fos.write((prefix + "\t<StartDate>" + startDate.getTime() + 
                "</StartDate>\n").getBytes("UTF-8"));

        // end date
        fos.write((prefix + "\t<EndDate>" + 
                ((endDate == null) ? -1 : endDate.getTime()) + 
                "</EndDate>\n").getBytes("UTF-8"));

        // direction
        fos.write((prefix + "\t<Direction>" + direction + 
                "</Direction>\n").getBytes("UTF-8"));

        // group
        fos.write((prefix + "\t<Group>" + group + "</Group>\n").getBytes("UTF-8"));
        // complete
        fos.write((prefix + "\t<Complete>" + complete + 
                "</Complete>\n").getBytes("UTF-8"));

        //header
        header.writeXML(prefix + "\t", fos);
        //body
        body.writeXML(prefix + "\t", fos);
        // The closing tag uses the caller's prefix so that it lines up with the opening tag.
        fos.write((prefix + "</mms.MMSMessage>\n").getBytes("UTF-8"));
    }

    /**
     * Read the current state of the MMS message.
     *
     * @param n XML document node
     * @throws SyntaxErrorException if any parsing error is found
     */
    public void readXML(Node n) throws SyntaxErrorException {
        // Fields are reset first so that any element missing from the file leaves a known default,
        // such as direction -1.
        startDate = endDate = null;
        direction = -1;
        complete = false;
        group = 0;

        NodeList nl = n.getChildNodes();
        int len = nl.getLength();

        for (int i = 0; i < len; i++) {
            n = nl.item(i);

            // Only nodes with children are read, and the first child's value is the text of simple
            // elements; for the header and body elements it is taken but not used.
            if (n.hasChildNodes()) {
                String type = n.getNodeName();
                String value = n.getFirstChild().getNodeValue();

                if (type.equals("StartDate")) {
                    // A malformed number throws NumberFormatException, which is not caught here
                    // and so is not turned into a SyntaxErrorException.
                    startDate = new Date(Long.parseLong(value));
                }
                else if (type.equals("EndDate")) {
                    endDate = new Date(Long.parseLong(value));
                }
                else if (type.equals("Direction")) {
                    direction = Integer.parseInt(value);
                }
                else if (type.equals("Group")) {
                    group = Long.parseLong(value);
                }
                else if (type.equals("Complete")) {
                    complete = Boolean.valueOf(value).booleanValue();
                }
                else if (type.equals("mms.MMSHeader")) {
                    // header.readXML clears every header field before filling it, then listeners
                    // are told that this message changed.
                    header.readXML(n);
                    fireMsgUpdateEvent(this, false);
                }
                else if (type.equals("mms.MMSBody")) {
                    // body.readXML adds the restored parts under the body, which is then attached
                    // here; listeners first hear that the message changed and then get the body as
                    // a new node.
                    body.readXML(n);
                    add(body);
                    
                    fireMsgUpdateEvent(this, false);
                    fireMsgUpdateEvent(body, true);
                }
            }
        }
    }

    /**
     * Checks if this message complies with the filter criteria.
     *
     * @param filterCriteria filter criteria.
     * @return true if this message complies with the filter criteria,
     *         false otherwise.
     */
    public boolean complyWith(MsgFilterCriteria filterCriteria) {
        Properties p = filterCriteria.getProperties();
        // A missing property defaults to "", and indexOf("") is 0, so an empty criterion matches
        // any value.
        int dir = Integer.parseInt(p.getProperty("direction", "0"));
        String to = p.getProperty("to", "");
        String from = p.getProperty("from", "");
        String cc = p.getProperty("cc", "");
        String bcc = p.getProperty("bcc", "");
        String subject = p.getProperty("subject", "");
        String partID = p.getProperty("contentID", "");
        String partLocation = p.getProperty("contentLocation", "");
        String partMIMEType = p.getProperty("mimeType", "");
        String partEncoding = p.getProperty("encoding", "");
        
        MMSHeader h;
        MMSPart[] parts;
        
        // match direction
        boolean match = false;
        
        // Filter direction 0 accepts any message, 1 requires direction 1 and 2 requires direction
        // 0; any other value leaves match false, so the message is rejected.
        switch (dir) {
            case 0:
                match = true;
                break;

            case 1:
                match = (direction == 1);
                break;

            case 2:
                match = (direction == 0);
                break;
        }

        // match message header
        if (match) {
            h = getHeader();

            // Each header field is compared case-insensitively as a substring, with null treated
            // as "". For example, criterion "555" matches To "+555123; 777" but fails when To is
            // null.
            String s = h.getTo();
            s = (s == null ? "" : s.toLowerCase());
            match = (s.indexOf(to.toLowerCase()) >= 0);

            if (match) {
                s = h.getFrom();
                s = (s == null ? "" : s.toLowerCase());
                match = (s.indexOf(from.toLowerCase()) >= 0);

                if (match) {
                    s = h.getCC();
                    s = (s == null ? "" : s.toLowerCase());
                    match = (s.indexOf(cc.toLowerCase()) >= 0);

                    if (match) {
                        s = h.getBCC();
                        s = (s == null ? "" : s.toLowerCase());
                        match = (s.indexOf(bcc.toLowerCase()) >= 0);
                    
                        if (match) {
                            s = h.getSubject();
                            s = (s == null ? "" : s.toLowerCase());
                            match = (s.indexOf(subject.toLowerCase()) >= 0);
                        }
                    }
                }
            }
        }
                
        // try to match parts
        if (match) {
            // if one part matches, stop
            match = false;
            
            // At least one part must meet all four part criteria, so a message whose body has null
            // or no parts never complies, even with empty criteria.
            MMSBody body = getBody();
            parts = body.getParts();
            
            if (parts != null) {
                int len = parts.length;
                               
                for (int i=0; i<len; i++) {
                    MMSPart p2 = parts[i];
                    
                    String s = p2.getContentID().toLowerCase();
                    match = (s.indexOf(partID.toLowerCase()) >= 0);

                    if (match) {
                        s = p2.getContentLocation();
                        s = (s == null ? "" : s.toLowerCase());
                        match  = (s.indexOf(partLocation.toLowerCase()) >= 0);
                        
                        if (match) {
                            s = p2.getEncoding();
                            s = (s == null ? "" : s.toLowerCase());
                            match = (s.indexOf(partEncoding.toLowerCase()) >= 0);
                            
                            if (match) {
                                s = p2.getMIMEType();
                                s = (s == null ? "" : s.toLowerCase());
                                match = (s.indexOf(partMIMEType.toLowerCase()) >= 0);
                                
                                // it matches with the criterias, let's stop here.
                                if (match) {
                                    // Stopping here keeps match true; if no part matches, match
                                    // holds the last part's false result.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
                    
        // True only when the direction, the five header criteria and one part's criteria all
        // matched.
        return match;
    }
}
