/*
 * Datagram traffic record shown as a tree node: a single text buffer gathers the payload of every
 * addData call, and each addData or setComplete call notifies the registered update listeners.
 * writeXML saves dates, direction, hex-encoded payload and the other fields as child elements, and
 * readXML restores them from a parsed DOM node by element name. complyWith checks the record
 * against a filter's direction, URL and content properties.
 */
package com.sun.kvem.netmon.datagram;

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

public class DatagramMessage extends DefaultMutableTreeNode implements DisplayableMsg {

    protected Date startDate;
    protected Date endDate;
    protected int direction;
    protected String URL;
    protected String msgType;
    protected long group;
    /**
     * Payload text accumulated in arrival order; toString, the XML Data element, filtering and
     * getContentBytes all read it.
     */
    protected StringBuffer rowData;
    protected boolean complete;
    protected int currentDirection = 2;
    private transient Vector msgUpdateListeners = null;
    private final static String DATAGRAM_MSG_TYPE = "datagram";

    private static final Debug debug = Debug.create(DatagramMessage.class);

    public DatagramMessage() {
        rowData = new StringBuffer();
        startDate = new Date();
        endDate = new Date();
        msgUpdateListeners = new Vector();
        complete = false;
    }

    public void setType(final String msgType) {
        this.msgType = msgType;
    }

    public void setDirection(final int direction) {
        this.direction = direction;
    }

    public void setURL(final String URL) {
        this.URL = URL;
    }

    public void setGroup(final long group) {
        this.group = group;
    }

    /**
     * Each call notifies listeners at once, so a burst of small chunks causes one update per
     * chunk.
     */
    public void addData(final int direction, final String data) {
        rowData.append(data);
        fireMsgUpdateEvent(this, false);
    }

    public void setComplete(final boolean complete) {
        this.complete = complete;
        fireMsgUpdateEvent(this, false);
    }

    public String getType() {
        return DATAGRAM_MSG_TYPE;
    }

    public String getDefaultType() {
        return DATAGRAM_MSG_TYPE;
    }

    public String getTitle() {
        return DATAGRAM_MSG_TYPE + ":" + getURL();
    }

    public String getToolTip() {
        return "DATAGRAM_TOOLTIP";
    }

    public boolean isComplete() {
        return complete;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getDirection() {
        return direction;
    }

    public String getURL() {
        return URL;
    }

    public long getGroup() {
        return group;
    }

    public DisplayableMsg getDisplayableMsg() {
        return this;
    }

    public String toString() {
        return rowData.toString();
    }

    public void addMsgUpdateListener(MsgUpdateListener listener) {
        // The field is transient, so it is null in an instance restored by Java deserialization;
        // this check recreates the list on demand.
        if (msgUpdateListeners == null) {
            msgUpdateListeners = new Vector();
        }
        msgUpdateListeners.addElement(listener);
    }

    public void removeMsgUpdateListener(MsgUpdateListener listener) {
        msgUpdateListeners.removeElement(listener);
    }

    public void removeAllMsgUpdateListener() {
        msgUpdateListeners.removeAllElements();
    }

    /**
     * Always reports this message as the source, with changedNode passed through; listeners run
     * synchronously on the calling thread in registration order.
     */
    public void fireMsgUpdateEvent(MsgTreeNode changedNode, boolean isStructure) {
        Enumeration listeners = msgUpdateListeners.elements();
        while (listeners.hasMoreElements()) {
            MsgUpdateListener listener = (MsgUpdateListener) listeners.nextElement();
            listener.msgUpdated(this, changedNode, isStructure);
        }
    }

    /**
     * Writes one element per line, each child indented by ident plus a tab, all encoded as UTF-8.
     * EndDate is -1 when no end date is set, Length counts the characters of the buffer, and Data
     * holds HexConverter output of the buffer's bytes in the platform default charset. For ident
     * "" and direction 1 the direction line is a tab followed by <Direction>1</Direction>.
     */
    @Override
    public void writeXML(String ident, FileOutputStream fos) throws IOException {
        fos.write((ident + "<datagram.DatagramMessage>\n").getBytes("UTF-8"));

        fos.write((ident + "\t<StartDate>" + startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
        fos.write((ident + "\t<EndDate>" + ((endDate != null) ? endDate.getTime() : -1) + "</EndDate>\n").getBytes("UTF-8"));

        fos.write((ident + "\t<Direction>" + direction + "</Direction>\n").getBytes("UTF-8"));

        fos.write((ident + "\t<Length>" + rowData.toString().length() + "</Length>\n").getBytes("UTF-8"));
        fos.write((ident + "\t<Data>\n").getBytes("UTF-8"));
        fos.write((HexConverter.toHex(ident + "\t", rowData.toString().getBytes()) + "\n").getBytes("UTF-8"));
        fos.write((ident + "\t</Data>\n").getBytes("UTF-8"));

        fos.write((ident + "\t<MsgType>" + msgType + "</MsgType>\n").getBytes("UTF-8"));
        fos.write((ident + "\t<URL>" + Writer.encodeXML(URL) + "</URL>\n").getBytes("UTF-8"));
        fos.write((ident + "\t<Group>" + group + "</Group>\n").getBytes("UTF-8"));
        fos.write((ident + "\t<Complete>" + complete + "</Complete>\n").getBytes("UTF-8"));

        fos.write((ident + "</datagram.DatagramMessage>\n").getBytes("UTF-8"));
    }

    /**
     * Matches each child element by name and reads only its first child's text; elements with no
     * children, such as an empty <URL/>, leave the current field value untouched. Length has no
     * branch and is logged as an unknown key, since the buffer's length comes from Data.
     * Non-numeric date, direction or group text throws NumberFormatException out of this method.
     */
    @Override
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList datagramMessage = node.getChildNodes();
        int length = datagramMessage.getLength();
        for (int i = 0; i < length; i++) {
            Node child = datagramMessage.item(i);
            if (child.hasChildNodes()) {
                String key = child.getNodeName();
                String value = child.getFirstChild().getNodeValue();
                if (key.equals("StartDate")) {
                    startDate = new Date(Long.parseLong(value));

                } else if (key.equals("EndDate")) {
                    endDate = new Date(Long.parseLong(value));

                } else if (key.equals("Direction")) {
                    direction = Integer.parseInt(value);

                } else if (key.equals("MsgType")) {
                    msgType = value;

                } else if (key.equals("URL")) {
                    URL = value;

                } else if (key.equals("Group")) {
                    group = Long.parseLong(value);

                } else if (key.equals("Complete")) {
                    complete = Boolean.valueOf(value).booleanValue();

                } else if (key.equals("Data")) {
                    // Decodes the hex text back to bytes and builds the string with the platform
                    // default charset, replacing the whole buffer.
                    rowData = new StringBuffer(new String(HexConverter.toBinary(value)));

                } else {
                    debug.println(2, "Unknown key: {0}", key);
                }
            }
        }
    }

    /**
     * The message passes only if all three tests hold. Filter direction 1 keeps messages with
     * direction 1 and 2 keeps those with direction 0; any other code leaves direction_ok false and
     * rejects the message. URL and content are case-insensitive substring tests, and an absent
     * property defaults to an empty string, which every text contains. Example: URL filter "host"
     * matches URL "MyHost:9000" because both become lowercase.
     */
    public boolean complyWith(final MsgFilterCriteria filter) {
        Properties props = filter.getProperties();
        // filter direction: 0 = both, 1 = inbound, 2 = outbound
        int direction = Integer.parseInt(props.getProperty("direction", "0"));
        String URL = props.getProperty("URL", "");
        String content = props.getProperty("content", "");
        boolean direction_ok = false;
        boolean URL_ok = false;
        boolean content_ok = false;

        switch (direction) {
            case 0:
                direction_ok = true;
                break;
            case 1:
                direction_ok = (this.direction == 1);
                break;
            case 2:
                direction_ok = (this.direction == 0);
                break;
        }
        URL_ok = getURL().toLowerCase().indexOf(URL.toLowerCase()) >= 0;
        content_ok = rowData.toString().toLowerCase().indexOf(content.toLowerCase()) >= 0;

        return direction_ok && URL_ok && content_ok;
    }

    /**
     * Encodes with the platform default charset, the same encoding writeXML uses for the Data
     * element.
     */
    public byte[] getContentBytes() {
        return rowData.toString().getBytes();
    }
}
