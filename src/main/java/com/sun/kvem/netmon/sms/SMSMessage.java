package com.sun.kvem.netmon.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an SMS message in the network monitor, including the header, body
 * and writing to XML, reading from XML.
 */
public class SMSMessage extends DefaultMutableTreeNode implements DisplayableMsg {

    /** The message header. */
    protected SMSHeader header;

    /** The message body. */
    protected SMSBody body;

    /** The message direction. */
    protected int direction;

    /** The message type. */
    protected String msgType;

    /** The group number to which this SMS message is linked to. */
    protected long group;

    /** Flag to represent that this connection is complete. */
    protected boolean complete;

    /** Start and end connection dates of the message. */
    protected Date startDate, endDate;

    /** Connection URL (will be used as networkmon node title). */
    protected String url;

    /** The is text flag. */
    protected boolean text;

    /** The hashtable to store the headers. */
    protected Hashtable headerItems = new Hashtable();

    /**
     * Starts at 2, the same value that the header, body and fragment nodes return as their
     * direction.
     */
    protected int currentDirection = 2;

    /**
     * Transient, so after deserialization the list can be null; addMsgUpdateListener recreates it,
     * but fire, remove and clear assume it exists.
     */
    private transient List msgUpdateListeners = new Vector();

    static final String SMS_MSG_TYPE = "sms";
    private static final String CBS_MSG_TYPE = "cbs";

    private static final Debug debug = Debug.create(SMSMessage.class);

    /**
     * Constructs an <code>SMSMessage</code>, initializing
     * it with the default values.
     */
    public SMSMessage() {
        header = new SMSHeader(this);
        body = new SMSBody(this);
        complete = false;
        msgType = SMS_MSG_TYPE;
        startDate = new Date();
        endDate = new Date();
        url = "";
        text = true;
    }

    /**
     * Return the <code>SMSHeader</code> of this connection.
     *
     * @return the connection header.
     */
    public SMSHeader getHeader() {
        return header;
    }

    /**
     * Return the <code>SMSBody</code> of this connection.
     *
     * @return the connection body.
     */
    public SMSBody getBody() {
        return body;
    }

    /**
     * Sets the message type.
     *
     * @param type type of message
     */
    public void setType(String type) {
        this.msgType = type;
    }

    /** Sets the message direction. */
    public void setDirection(int dir) {
        direction = dir;
    }

    /**
     * Sets the connection URL.
     *
     * @param url the connection URL.
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Sets the group number that groups this message to a previous message.
     *
     * @param group the message group.
     */
    public void setGroup(long group) {
        this.group = group;
    }

    /**
     * The empty URL marks the first fragment: only then is the body attached as a child and the
     * type and URL set. The direction parameter is not used. The header is refreshed before the
     * body, because updateBody may set the message complete.
     */
    public void addData(int direction, Message sms) {
        if (url.length() < 1) {
            add(body);

            // Any message that is not SMS is treated as cell broadcast (CBS).
            setType(sms.isSMS()?SMS_MSG_TYPE:CBS_MSG_TYPE);
            url = sms.getToAddress();
        }
        header.updateHeaderItems(sms);
        body.updateBody(sms);
        endDate = new Date();
        fireMsgUpdateEvent(this, false);
    }

    /**
     * Indicate that this connection is ended.
     *
     * @param mark the flag to indicate the connection has complete.
     */
    public void setComplete(boolean mark) {
        // Every setter fires an update event, so each call reaches all listeners, even when the
        // value does not change.
        this.complete = mark;
        fireMsgUpdateEvent(this, false);
    }

    /**
     * Sets the text message flag.
     *
     * @param value <code>true</code> if it is a text message
     */
    public void setText(boolean value) {
        this.text = value;
        fireMsgUpdateEvent(this, false);
    }

    /**
     * Returns the text message flag.
     *
     * @return <code>true</code> it is a text message
     */
    public boolean isText() {
        return text;
    }

    /**
     * Returns the resource type of this node.
     *
     * @return node type.
     */
    public String getType() {
        return msgType;
    }

    /**
     * Returns the default data protocol type.
     */
    public String getDefaultType() {
        return SMS_MSG_TYPE;
    }

    /**
     * Returns the resource title.
     *
     * @return the node title.
     */
    public String getTitle() {
        return url;
    }

    /**
     * Returnt the node tool tip text.
     *
     * @return the node tool tip text.
     */
    public String getToolTip() {
        return "SMS_TOOLTIP";
    }

    /**
     * Returns true if the connection has been closed (successfully or not).
     *
     * @return true the connection has been closed.
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Returns the direction of this message.
     *
     * @return the message direction.
     */
    public int getDirection() {
        return direction;
    }
    
    /**
     * Returns the URL of this message, which is its destination address.
     *
     * @return the connection URL
     */
    public String getURL() {
        return url;
    }

    /**
     * Returns the message group that this node belongs to.
     *
     * @return the group number.
     */
    public long getGroup() {
        return group;
    }

    /**
     * Returns the start date.
     * 
     * @return Date start date of the message. 
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date.
     * 
     * @return Date end date of the message.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the message corresponding to this node.
     *
     * @return this message.
     */
    public DisplayableMsg getDisplayableMsg() {
        return this;
    }


    /**
     * Returns the content length from the message header.
     *
     * @return the content length, or an empty string if unknown.
     */
    public String toString() {
        return header.toString();
    }

    // MsgUpdateListener section --------------------------------------------

    /**
     * Adds a <code>MsgUpdateListener</code> to the listener list.
     *
     * @param listener The <code>MsgUpdateListener</code> to be added
     */
    public void addMsgUpdateListener(MsgUpdateListener listener) {
        if (msgUpdateListeners == null) {
            msgUpdateListeners = new Vector();
        }
        msgUpdateListeners.add(listener);
    }

    /**
     * Removes a <code>MsgUpdateListener</code> from the listener
     * list.
     *
     * @param listener The <code>MsgUpdateListener</code> to be removed
     */
    public void removeMsgUpdateListener(MsgUpdateListener listener) {
        msgUpdateListeners.remove(listener);
    }

    public void removeAllMsgUpdateListener(){
        msgUpdateListeners.clear();
    }

    
    /**
     * Notifies all listeners that the given node of this message has changed.
     */
    public void fireMsgUpdateEvent(MsgTreeNode msg, boolean nodeStructure) {
        for(Iterator i=msgUpdateListeners.iterator(); i.hasNext(); ) {
            ((MsgUpdateListener)i.next()).msgUpdated(this, msg, nodeStructure);
        }
    }
    
    /**
     * Writes the data to <code>out</code> in XML format.
     * The string <code>tab</code> is prepended to every line in
     * the output.
     *
     * @param tab the string pefix insert before each line as tab.
     * @param out the file stream to writing in.
     *
     * @throws IOException if an IO problem occurs.
     */
    public void writeXML(String tab, FileOutputStream out) throws IOException {
        out.write((tab + "<"+ "sms.SMSMessage>\n").getBytes("UTF-8"));
        out.write((tab + "\t<StartDate>" + startDate.getTime()
                    + "</StartDate>\n").getBytes("UTF-8"));
        // An end date of null is written as -1. readXML turns -1 back into a Date, not into null.
        out.write((tab + "\t<EndDate>" + (endDate==null?-1:endDate.getTime())
                    + "</EndDate>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Direction>" + direction
                    + "</Direction>\n").getBytes("UTF-8"));
        out.write((tab + "\t<MsgType>" + msgType
                    + "</MsgType>\n").getBytes("UTF-8"));
        // Only the URL is XML-escaped here, because it is the only free-form string written
        // inline.
        out.write((tab + "\t<URL>" + Writer.encodeXML(url) + "</URL>\n").
                                        getBytes("UTF-8"));
        out.write((tab + "\t<Group>" + group + "</Group>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Complete>" + complete
                    + "</Complete>\n").getBytes("UTF-8"));
        out.write((tab + "\t<IsText>" + text
                    + "</IsText>\n").getBytes("UTF-8"));
        header.writeXML(tab + "\t", out);
        body.writeXML(tab + "\t", out);

        out.write((tab + "</" + "sms.SMSMessage>\n").getBytes("UTF-8"));
    }
    
    /**
     * Read from the node <code>node</code>.
     * The method expects tags in the message node:
     * <ul>
     *  <li><tt>sms.SMSMessage</tt> for the following data:
     *      <ul>
     *          <li><code>StartDate</code> start date of the request.</li>
     *          <li><code>EndDate</code> end date of the request.</li>
     *          <li><code>Direction</code> message direction.</li>
     *          <li><code>MsgType</code> SMS message type.</li>
     *          <li><code>URL</code> SMS connection URL.</li>
     *          <li><code>Group</code> id linked to previous connection.</li>
     *          <li><code>Complete</code> connection was complete.</li>
     *          <li><code>IsText</code> it is a text message</li>
     *          <li><code>sms.SMSHeader</code> message header.</li>
     *          <li><code>sms.SMSBody</code> message body.</li>
     *      </ul>
     *  </li>
     * </ul>
     *
     * @param node the node object.
     */
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList list = node.getChildNodes();
        int size = list.getLength();
        for (int i=0; i<size; ++i) {
            node = list.item(i);

            if (node.hasChildNodes()) {
                String key = node.getNodeName();
                String value = node.getFirstChild().getNodeValue();
                if (key.equals("StartDate")) {
                    startDate = new Date(Long.parseLong(value));
                } else if (key.equals("EndDate")) {
                    endDate = new Date(Long.parseLong(value));
                } else if (key.equals("Direction")) {
                    direction = Integer.parseInt(value);
                } else if (key.equals("MsgType")) {
                    msgType = value;
                } else if (key.equals("URL")) {
                    url = value;
                } else if (key.equals("Group")) {
                    group = Long.parseLong(value);
                } else if (key.equals("Complete")) {
                    complete = Boolean.valueOf(value).booleanValue();
                } else if (key.equals("IsText")) {
                    text = Boolean.valueOf(value).booleanValue();
                } else if (key.equals("sms.SMSHeader")) {
                    header.readXML(node);
                    fireMsgUpdateEvent(this, false);
                } else if (key.equals("sms.SMSBody") ) {
                    body.readXML(node);
                    add(body);
                    fireMsgUpdateEvent(this, false);
                    fireMsgUpdateEvent(body, true);
                } else {
                    debug.println(2,
                        "Unknown key: {0}", key);
                }
            }
        }
    }
    
    /**
     * Check the pass filter criteria against this message.
     *
     * @param criteria filter criteria to check with
     *
     * @return true if this message matches the filter criteria
     */
    public boolean complyWith(MsgFilterCriteria criteria) {
        boolean protocol, type, direction, to, from, content;

        // Check filter criteria and current data match
        Properties properties = criteria.getProperties();

        int check = Integer.parseInt(properties.getProperty("protocol", "0"));
        protocol = false;
        switch (check) {
            case 0: // all
                protocol = true;
                break;
            case 1: // smsprotocol
                protocol = (msgType.equals(SMS_MSG_TYPE));
                break;
            case 2: // cellbroacast
                protocol = (msgType.equals(CBS_MSG_TYPE));
                break;
        }

        check = Integer.parseInt(properties.getProperty("type", "0"));
        type = false;
        switch (check) {
            case 0: // all
                type = true;
                break;
            case 1: // text content
                type = this.text;
                break;
            case 2: // binary content
                type = !this.text;
                break;
        }

        check = Integer.parseInt(properties.getProperty("direction", "0"));
        direction = false;
        switch (check) {
            case 0: // all
                direction = true;
                break;
            // Filter value 1 selects messages with direction 1, and value 2 selects direction 0,
            // so the numbers are not the same as the direction values.
            case 1:
                direction = (getDirection() == 1);
                break;
            case 2:
                direction = (getDirection() == 0);
                break;
        }

        String address = properties.getProperty("to", "");
        SMSHeader head = getHeader();
        // The to and from filters are case-insensitive substring matches. For example, "555"
        // matches an address containing "5551234".
        to = (head.getAddress().toLowerCase().indexOf(address.toLowerCase()) >= 0);

        address = properties.getProperty("from", "");
        from = (head.getSenderAddress().toLowerCase().indexOf(address.toLowerCase()) >= 0);

        String text = properties.getProperty("content", "");
        // binary messages only match when no content filter is given
        content = text.length() == 0 || (this.text &&
                (getBody().toString().toLowerCase().indexOf(
                text.toLowerCase()) >= 0));

        return protocol && type && direction && to && from && content;
    }

}
