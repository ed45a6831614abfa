/*
 * Holds one captured SIP message for the network monitor as a Swing tree node: its direction, URL,
 * method, header map and body text, plus start and end dates. SipMsgProducer creates it, sets
 * direction and URL, and then calls addData to fill in method, headers and body. addData and
 * setComplete each notify every registered MsgUpdateListener. writeXML and readXML save and
 * restore the fields as XML, with the body written as hex. complyWith tests the message against a
 * filter's direction, method, From, To and Subject substrings, and it reads headers, which stays
 * null until addData or readXML sets it.
 */
package com.sun.kvem.netmon.sip;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SipMessage extends DefaultMutableTreeNode implements DisplayableMsg {

    /**
     * Transient, so it comes back null after deserialization; addMsgListener recreates it before
     * adding.
     */
    private transient Vector msgUpdateListeners = new Vector();

    private static final String SIP_MSG_TYPE = "sip";
    private static final Debug debug = Debug.create(SipMessage.class);

    protected Date startDate;
    protected Date endDate;
    protected String URL;
    protected String msgType;
    protected long group;
    protected boolean complete;
    /**
     * SipMsgReceiver passes 0 or 1 here; complyWith's direction filter 1 selects messages with 1,
     * and filter 2 selects messages with 0.
     */
    protected int direction;
    /**
     * Body text; addData appends to it rather than replacing it, while readXML swaps in a new
     * buffer built from the decoded Data element.
     */
    protected StringBuffer rowData = new StringBuffer();
    protected String method;
    /**
     * Null until addData or readXML sets it; addData keeps the caller's map as given.
     */
    protected Map<String, String> headers; // contain the list of headers

    /**
     * Both dates are set to the construction time and nothing here changes them; method shows the
     * placeholder METHOD until addData runs.
     */
    public SipMessage() {
        startDate = new Date();
        endDate = new Date();
        complete = false;
        method = "METHOD";
    }

    /**
     * Replaces method and headers but appends data to the body, then notifies listeners with
     * refreshRequested false.
     */
    public void addData(String method, Map<String, String> headers, String data) {
        this.headers = headers;
        this.method = method;
        rowData.append(data);
        fireMsgUpdateEvent(this, false);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    //------------------------------------------------------------
    //    Methods from MsgTreeNode

    // For SipMessage, it does not have any extra metatdata.
    public void fireMsgUpdateEvent(MsgTreeNode metaData,
            boolean refreshRequested) {
        // Listeners are called in the order they were added, each getting this message as the node
        // and metaData as passed in.
        Enumeration msgUpdateListenersList = msgUpdateListeners.elements();
        while (msgUpdateListenersList.hasMoreElements()) {
            ((MsgUpdateListener) msgUpdateListenersList.nextElement()).
                    msgUpdated(this, metaData, refreshRequested);
        }
    }

    /**
     * SipMsgProducer.close calls this when a newer message replaces this one, and the listeners
     * hear of the change.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
        fireMsgUpdateEvent(this, false);
    }

    public String getType() {
        return SIP_MSG_TYPE;
    }

    public String getDefaultType() {
        return getType();
    }

    public void setType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * Drops everything up to the first colon of the URL, so method INVITE and URL sip:user@host
     * give INVITE / user@host. A URL with no colon is kept whole, since indexOf returns -1. The
     * URL must be non-null here.
     */
    public String getTitle() {
        String title = method + " / ";
        String URL = getURL();
        URL = URL.substring(URL.indexOf(":") + 1, URL.length());
        return title + URL.toString();
    }

    public String getToolTip() {
        return "SIP_TOOLTIP";
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    //------------------------------------------------------------
    //    Methods from DisplayableMsg

    public DisplayableMsg getDisplayableMsg() {
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void addMsgUpdateListener(MsgUpdateListener lst) {
        if (msgUpdateListeners == null) { // create vector if it is deserialized
            msgUpdateListeners = new Vector();
        }
        msgUpdateListeners.addElement(lst);
    }

    public void removeMsgUpdateListener(MsgUpdateListener lst) {
        msgUpdateListeners.removeElement(lst);
    }

    public void removeAllMsgUpdateListener() {
        msgUpdateListeners.removeAllElements();
    }

    //------------------------------------------------------------

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    /**
     * Writes one sip.SipMessage element whose child elements readXML matches by name; Length is
     * written but readXML does not read it back. headers must be non-null, because its keys are
     * iterated.
     */
    public void writeXML(String indent, FileOutputStream outStream) throws IOException {

        outStream.write((indent + "<sip.SipMessage" + ">\n").getBytes("UTF-8"));
        
        outStream.write((indent + "\t<Direction>" + direction + "</Direction>\n").getBytes("UTF-8"));
        outStream.write((indent + "\t<Length>" + rowData.toString().length() + "</Length>\n").getBytes("UTF-8"));
        outStream.write((indent + "\t<Data>\n").getBytes("UTF-8"));
        // Converted with the platform default charset, which is also the charset readXML's new
        // String uses when decoding.
        byte[] content = rowData.toString().getBytes();
        outStream.write((HexConverter.toHex(indent + "\t", content) + "\n").getBytes("UTF-8"));
        outStream.write((indent + "\t</Data>\n").getBytes("UTF-8"));

        // add headers
        outStream.write((indent + "\t<Header>\n").getBytes("UTF-8"));
        // Entries come out in the map's order; for the LinkedHashMap that getHeaderProperties and
        // readXML build, that is insertion order.
        Set<String> keys = headers.keySet(); // get all the keys
        Iterator<String> i = keys.iterator();
        while (i.hasNext()) {
            String key = i.next();
            String value = headers.get(key);
            outStream.write((indent + "\t<HeaderEntry key=\"" + key + "\" value=\"" + Writer.encodeXML(value) + "\"/>\n").getBytes("UTF-8"));
        }
        outStream.write((indent + "\t</Header>\n").getBytes("UTF-8"));

        outStream.write((indent + "\t<MsgType>" + msgType + "</MsgType>\n").getBytes("UTF-8"));
        outStream.write((indent + "\t<URL>" + Writer.encodeXML(URL) + "</URL>\n").getBytes("UTF-8"));
        outStream.write((indent + "\t<Group>" + group + "</Group>\n").getBytes("UTF-8"));
        outStream.write((indent + "\t<Complete>" + complete + "</Complete>\n").getBytes("UTF-8"));

        outStream.write((indent + "</sip.SipMessage" + ">\n").getBytes("UTF-8"));
    }

    /**
     * Reads only child elements that have children, and takes each one's first child text as its
     * value. Empty elements are skipped and keep the current field values. Length and any other
     * name go to the debug log. startDate and endDate keep their construction time.
     */
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList children = node.getChildNodes();
        int len = children.getLength();
        for (int index = 0; index < len; index++) {
            Node cNode = children.item(index);
            if (cNode.hasChildNodes() == true) {
                String nodeName = cNode.getNodeName();
                String nodeValue = cNode.getFirstChild().getNodeValue();

                if (nodeName.equals("Direction") == true) {
                    direction = Integer.parseInt(nodeValue);
                } else if (nodeName.equals("MsgType") == true) {
                    msgType = nodeValue;
                } else if (nodeName.equals("URL") == true) {
                    URL = nodeValue;
                } else if (nodeName.equals("Group") == true) {
                    group = Long.parseLong(nodeValue);
                } else if (nodeName.equals("Complete") == true) {
                    complete = Boolean.valueOf(nodeValue).booleanValue();
                } else if (nodeName.equals("Data") == true) {
                    // The hex text is turned back into bytes and read as a string with the
                    // platform default charset, replacing the old body.
                    rowData = new StringBuffer(new String(HexConverter.toBinary(nodeValue)));
                } else if (nodeName.equals("Header") == true) {
                    // A fresh map replaces any previous headers. Entries come from every child
                    // that has attributes, and each such child must carry both a key and a value
                    // attribute.
                    headers = new LinkedHashMap(50);
                    NodeList headerChildren = cNode.getChildNodes();
                    for (int childIt = 0; childIt < headerChildren.getLength(); childIt++) {
                        Node hNode = headerChildren.item(childIt);
                        if (hNode.hasAttributes() == true) {
                            NamedNodeMap map = hNode.getAttributes();
                            String key = ((Attr) map.getNamedItem("key")).getValue();
                            String value = ((Attr) map.getNamedItem("value")).getValue();
                            headers.put(key, value);
                        }
                    }
                } else {
                    debug.println(2, "Unknown key: {0}", nodeName);
                }
            }
        }
    }

    public boolean isComplete() {
        return complete;
    }
    
    /**
     * A message passes only if all five tests hold. The property direction defaults to 0, and the
     * other properties default to empty text.
     */
    public boolean complyWith(MsgFilterCriteria criteria) {
        Properties props = criteria.getProperties();
        int dir = 0;
        boolean foundDir = false;
        String method = "";
        String from = "";
        String to = "";
        String subject = "";
        dir = Integer.parseInt(props.getProperty("direction", "0"));
        method = props.getProperty("method", "");
        from = props.getProperty("from", "");
        to = props.getProperty("to", "");
        subject = props.getProperty("subject", "");
        // 0 accepts any direction. Any value other than 0, 1 or 2 leaves foundDir false, so no
        // message passes.
        switch (dir) {
            case 0:
                foundDir = true;
                break;
            case 1:
                foundDir = (direction == 1);
                break;
            case 2:
                foundDir = (direction == 0);
                break;
            default:
        }
        // A missing header counts as empty text, which only an empty filter value matches.
        String tmp = headers.get("From");
        if (tmp == null) {
            tmp = "";
        }
        String tmp2 = headers.get("To");
        if (tmp2 == null) {
            tmp2 = "";
        }
        String tmp3 = headers.get("Subject");
        if (tmp3 == null) {
            tmp3 = "";
        }
        // Matching is a case-insensitive substring test, so the method filter inv matches INVITE.
        // indexOf of an empty string is 0, so an empty filter value matches anything.
        boolean foundmethod = (this.method.toLowerCase().indexOf(method.toLowerCase()) >= 0);
        boolean foundfrom = (tmp.toLowerCase().indexOf(from.toLowerCase()) >= 0);
        boolean foundto = (tmp2.toLowerCase().indexOf(to.toLowerCase()) >= 0);
        boolean foundsubject = (tmp3.toLowerCase().indexOf(subject.toLowerCase()) >= 0);
        boolean satisfyCriteria = (foundDir && foundmethod && foundfrom && foundto && foundsubject);
        return satisfyCriteria;
    }

    public String getContentBytes() {
        return rowData.toString();
    }

}
