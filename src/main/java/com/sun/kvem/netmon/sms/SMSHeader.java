package com.sun.kvem.netmon.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree node holding the header fields of an SMS message as name/value strings. The fields are
 * rebuilt from each received fragment.
 */
public class SMSHeader extends DefaultMutableTreeNode  implements MsgTreeNode {

    /** the protocol type */
    public static final String SMS_HEADER_TYPE = "sms-header"; 

    private static final Debug debug = Debug.create(SMSHeader.class); 

    /** SMS message object */
    protected SMSMessage msg;

    /** message start and end connection dates */
    protected Date startDate, endDate;

    /** SimpleDateFormat used to convert a Date object to a string */
    private static SimpleDateFormat dateFormater = new SimpleDateFormat(ToolkitResources.getString("NETMON_DATE_FORMAT"));
    private Hashtable header;

    public SMSHeader() {
        this(null);
    }

    public SMSHeader(SMSMessage msg) {
        header = new Hashtable();
        setUserObject(ToolkitResources.getString("NETMON_HEADER"));
        this.msg = msg;
    }

    public void setMsg(SMSMessage msg) {
        this.msg = msg;
    }

    /**
     * Determines whether the direction of the message is 0.
     *
     * @return true if the message direction is 0; false otherwise
     */
    public boolean isRequest() {
        return msg.getDirection() == 0;
    }

    /**
     * Determines whether the direction of the message is 1.
     *
     * @return true if the message direction is 1; false otherwise
     */
    public boolean isResponse() {
        return msg.getDirection() == 1;
    }

    /**
     * Gets the value of the header field.
     *
     * @param name The name of the header field
     *
     * @return The value or an empty string if the specified
     *         header does not exists
     */
    public String getHeader(String name) {
        String header = (String)this.header.get(name);
        // Missing names give "" and never null, so callers can compare and lower-case the result
        // directly.
        return (header != null)?header:"";
    }

    public Hashtable getHashtable() {
        return header;
    }

    /**
     * Returns an <tt>Enumeration</tt> of the names of the headers
     * included in this header node.
     *
     * @return The enumeration of header names.
     */
    public Enumeration getHeaderNames() {
        return header.keys();
    }

    /**
     * Gets the integer value of the header field.
     *
     * @param name The name of the header field
     *
     * @return The value of the specified header
     *
     * @exception NumberFormatException if the header is missing
     * or its value cannot be parsed
     */
    public int getIntHeader(String name) throws NumberFormatException {
        // A missing header parses "" and so throws NumberFormatException.
        return Integer.parseInt(getHeader(name));
    }

    /**
     * Returns the node type.
     * @see MsgTreeNode
     *
     * @return the protocol type.
     */
    public String getType() {
        return SMS_HEADER_TYPE;
    }

    /**
     * Returns the default data protocol type.
     */
    public String getDefaultType() {
        return SMSMessage.SMS_MSG_TYPE; 
    }

    /**
     * Returns the node title.
     * @see MsgTreeNode
     *
     * @return the node title.
     */
    public String getTitle() {
        return ToolkitResources.getString("NETMON_HEADER");
    }

    /**
     * Returns the node tool tip text.
     * @see MsgTreeNode
     *
     * @return the node tool tip text.
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_HEADER");
    }

    public boolean isEmpty() {
        return header.size() == 0;
    }

    /**
     * Returns the start connection date.
     * @see DisplayableMsg
     *
     * @return connection date.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end connection date.
     * @see DisplayableMsg
     *
     * @return connection date.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Get the msg which represent this node.
     * @see DisplayableMsg
     *
     * @return the SMS message
     */
    public DisplayableMsg getDisplayableMsg() {
        return msg;
    }

    /**
     * Returns the destination address of this message.
     *
     * @return destination address of this message
     *
     * @see #getSenderAddress()
     */
    public String getAddress() {
        return getHeader("Address");
    }

    /**
     * Returns the address of the sender of this message.
     *
     * @return address of the sender of this message
     */
    public String getSenderAddress() {
        String header = getHeader("SenderAddress");
        // getHeader never returns null, so this check always returns the header value.
        return header == null?"":header;
    }

    /**
     * Rebuilds every field from the latest fragment. Fragment is a running list of the fragment
     * numbers seen so far, for example "0, 1, 2". Fragment-Size keeps the first non-zero size that
     * was reported.
     */
    public void updateHeaderItems(Message sms) {
        startDate = new Date();
        // The values carried over must be read before the clear below removes them.
        String oldFragment = (String)header.get("Fragment");
        String fragment = oldFragment == null ? "" : (oldFragment + ", ");
        String fragSize = (String)header.get("Fragment-Size");
        // A size of 0 means the fragment reported none; fragSize then stays null.
        if (fragSize == null) {
            int fs = sms.getFragmentSize();
            if (fs != 0) {
                fragSize = String.valueOf(fs);
            }
        }
        header.clear(); // clear header to update all of it's entries
        String fromAddr = sms.getFromAddress();
        if (fromAddr != null) {
            header.put("SenderAddress", fromAddr);
        }
        header.put("Address", sms.getToAddress());
        long date = sms.getSendTime();
        if (date != 0) {
            String value = dateFormater.format(new Date(date));
            header.put("Date", value);
        }
        header.put("Content-Type", (sms.isText()?"text":"binary"));
        header.put("Content-Length",
            String.valueOf(sms.getContentLength()));
        header.put("Segments", String.valueOf(sms.getNumSegments()));
        if (sms.isText()) {
            header.put("Text-Encoding", sms.getTextEncoding());
        }
        if (sms.isFragmented()) {
            header.put("Fragment",
                fragment + String.valueOf(sms.getFragmentNum()));
            // Hashtable rejects null values, so the size is recorded only once a non-zero size
            // has been reported.
            if (fragSize != null) {
                header.put("Fragment-Size", fragSize);
            }
            // The offset is recorded only while more fragments are still to come. With 3 segments,
            // fragment 1 gets an offset and fragment 2 does not.
            if ((sms.getNumSegments()-sms.getFragmentNum()) > 1) {
                header.put("Fragment-Offset",
                    String.valueOf(sms.getFragmentOffset()));
            }
        }
        endDate = new Date();
    }

    /**
     * Removes the specified key, after trimming it, from the headers.
     * If there is no such key, this operation has no effect.
     *
     * @param key The key to use when removing the entry.
     *
     */
    public void removeHeader(String key) {
        header.remove(key.trim());
    }

    /**
     * Removes all of the header entries. After this operation has completed, 
     * this map will be empty.
     *
     */
    public void clearHeader() {
        header.clear();
    }

    /**
     * Shows the content length as the node label, or "" before any fragment has arrived.
     */
    public String toString() {
        String contentLength = (String)header.get("Content-Length");
        return contentLength != null ? contentLength : "";
    }

    /**
     * Compares only the header fields. This overloads equals instead of overriding equals(Object),
     * so collections never call it.
     */
    public boolean equals(SMSHeader obj) {
        return header.equals(obj.header);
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
        out.write((tab + "<sms.SMSHeader>\n").getBytes("UTF-8"));
        // Hashtable key order is not defined, so the order of the written entries can change from
        // one save to the next.
        Enumeration enum2 = header.keys();
        while (enum2.hasMoreElements()) {
            String key = (String)enum2.nextElement();
            out.write((tab + "\t<Key>\n").getBytes("UTF-8"));
            out.write((key + "\n").getBytes("UTF-8"));
            out.write("</Key>\n".getBytes("UTF-8"));
            out.write((tab + "\t<Value>\n").getBytes("UTF-8"));
            out.write(((String)header.get(key) + "\n").getBytes("UTF-8"));
            out.write("</Value>\n".getBytes("UTF-8"));
        }
        out.write((tab + "</sms.SMSHeader>\n").getBytes("UTF-8"));
    }
    
    /**
     * Read from the node <code>node</code>.
     * The method expects tags in the header node:
     * <ul>
     *  <li><tt>sms.SMSHeader</tt> for the following data:
     *      <ul>
     *          <li><code>Key</code> header key</li>
     *          <li><code>Value</code> value for the key</li>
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
            String key = node.getNodeName();
            if (key.equals("Key")) {
                String name = node.getFirstChild().getNodeValue().trim();
                for (node = list.item(++i);
                     !node.hasChildNodes();
                     node = list.item(++i));
                // key still holds "Key" at this point, so this test never throws.
                if (key.equals("Value"))
                    throw new SyntaxErrorException();
                String value = node.getFirstChild().getNodeValue().trim();
                header.put(name, value);
            } else {
                debug.println(2, "Unknown key: {0}", key);
            }
        }
    }

    /**
     * Gets the message direction.
     * @see DisplayableMsg
     *
     * @return the message direction.
     */
    public int getDirection() {
        return 2; 
    }
}
