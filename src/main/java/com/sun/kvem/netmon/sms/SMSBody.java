package com.sun.kvem.netmon.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree node holding the payload of one SMS message; its children are the SMSFragment nodes in
 * arrival order, and the byte buffer and text are the concatenation of those fragments.
 */
public class SMSBody extends DefaultMutableTreeNode implements MsgTreeNode {

    public static final String SMS_BODY_TYPE = "sms-body";

    protected Date startDate, endDate;

    private SMSMessage msg;
    /**
     * Stays -1 until a fragment is added or a Length tag is read; it is the value written to the
     * XML Length tag.
     */
    private int length = -1;
    private List fragments;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String text = "";

    private static final Debug debug = Debug.create(SMSBody.class);

    public SMSBody() {
        msg = null;
    }

    public SMSBody(SMSMessage msg) {
        this.msg = msg;
    }

    /**
     * Re-points every existing fragment at this body, so fragments read before the message was
     * attached report the right URL and displayable message.
     */
    public void setMsg(SMSMessage msg) {
        this.msg = msg;
        if (fragments != null) {
            for (Iterator i = fragments.iterator(); i.hasNext(); ) {
                SMSFragment fragment = (SMSFragment)i.next();
                fragment.setBody(this);
            }
        }
    }

    public SMSMessage getMessage() {
        return msg;
    }

    public int getSize() {
        return body.size();
    }

    public byte[] getContentBytes() {
        return body.toByteArray();
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(body.toByteArray());
    }

    /**
     * Returns the node type.
     * @see MsgTreeNode
     *
     * @return the data protocol type.
     */
    public String getType() {
        return SMS_BODY_TYPE;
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
        return ToolkitResources.getString("NETMON_BODY");
    }

    /**
     * Returns the node tool tip text.
     * @see MsgTreeNode
     *
     * @return the node tool tip text.
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_BODY_TOOLTIP");
    }

    /**
     * Returns the URL of the message this body belongs to.
     * @see MsgTreeNode
     *
     * @return the connection URL
     */
    public String getURL() {
        return msg.getURL();
    }

    /**
     * Returns the start connection date.
     *
     * @return connection date.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end connection date.
     *
     * @return connection date.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Requires a non-null msg. The first call stamps the start date and copies the text flag;
     * later fragments keep the flag taken from the first one.
     */
    public void updateBody(Message sms) {
        if (startDate == null) {
            startDate = new Date();
            if (sms.isText()) {
                msg.setText(true);
            } else {
                msg.setText(false);
            }
        }
        SMSFragment fragment = new SMSFragment(this);
        String s = sms.toString();
        // The data bytes and the rendered text are stored side by side; toString shows the text
        // while getContentBytes returns the raw data.
        fragment.setFragment(sms.getData(), s, sms.getFragmentNum());
        addFragment(fragment);
        int numSegments = sms.getNumSegments();
        // A message is complete when it has one segment or when this fragment is the last one.
        // Fragment numbers start at 0, so with 3 segments fragment 2 completes it.
        if (numSegments == 1 || numSegments == (sms.getFragmentNum() + 1)) {
            // this is last fragment
            msg.setComplete(true);
        }
        endDate = new Date();

        if (debug.level(3)) {
            StringBuffer sb = new StringBuffer();
            System.out.print("\nbody:");
            byte[] body = getContentBytes();
            // Prints only the last four buffered bytes, or fewer for a short body. With a 10 byte
            // body, indexes 6 to 9 are printed.
            for (int j=Math.max(0,body.length-4); j<body.length; j++) {
                sb.append(" ");
                sb.append(body[j]);
            }
            System.out.println(sb.toString());
            System.out.println("\n");
        }
    }

    /**
     * Adds the message fragment to the children, body buffer and the text.
     *
     * @param fragment the message response fragment.
     */
    private void addFragment(SMSFragment fragment) {
        if (fragments == null) {
            fragments = new Vector();
        }
        fragments.add(fragment);
        add(fragment);
        if (msg != null) {
            msg.fireMsgUpdateEvent(fragment, true);
        }
        try {
            body.write(fragment.getDataBytes());
        } catch (IOException ex) {
            // not expected for an in-memory stream
        }
        text += fragment.getText();
        // Keeps length equal to the buffer size, which replaces any Length value read earlier from
        // XML.
        length = body.size();
        if (msg != null) {
            msg.fireMsgUpdateEvent(this, false);
        }
    }

    /**
     * Returns the accumulated text message of all the fragments in this body.
     *
     * @return the accumulated message fragment text.
     */
    public String toString() {
        return text;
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
    public void writeXML(String tab, FileOutputStream out)
            throws IOException {
        out.write((tab + "<sms.SMSBody>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Length>" + length +
                "</Length>\n").getBytes("UTF-8"));

        if (fragments != null) {
            for (Iterator i = fragments.iterator(); i.hasNext(); ) {
                SMSFragment fragment = (SMSFragment)i.next();
                fragment.writeXML(tab + "\t", out);
            }
        }
        out.write((tab + "</sms.SMSBody>\n").getBytes("UTF-8"));
    }

    /**
     * Read from the node <code>node</code>.
     * The method expects tags in the body node:
     * <ul>
     *  <li><tt>sms.SMSBody</tt> for the following data:
     *      <ul>
     *          <li><code>Length</code> total length of the body</li>
     *          <li><code>sms.SMSFragment</code> fragment within the body</li>
     *      </ul>
     *  </li>
     * </ul>
     *
     * @param node the node object.
     */
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList list = node.getChildNodes();
        int size = list.getLength();
        try {
            for (int i=0; i<size; ++i) {
                node = list.item(i);
                // Empty elements and childless nodes are skipped. A Length tag with no text is
                // therefore ignored, not parsed.
                if (node.hasChildNodes()) {
                    String key = node.getNodeName();
                    String value = node.getFirstChild().getNodeValue();
                    if (key.equals("Length")) {
                        length = Integer.parseInt(value);
                    } else if (key.equals("sms.SMSFragment")) {
                        do {
                            // Sibling whitespace text nodes between fragment elements are skipped
                            // here.
                            if (node instanceof Element) {
                                SMSFragment fragment = new SMSFragment(this);
                                fragment.readXML(node);
                                // addFragment fires update events on msg only when it is set.
                                addFragment(fragment);
                            }
                        } while ((node = node.getNextSibling()) != null);
                        break;
                    } else {
                        debug.println(2,
                            "Unknown key: {0}", key);
                    }
                }
            };
        } catch (Exception e) {
            debug.exception(1, e);
            throw new SyntaxErrorException(e.getMessage());
        }
    }

    /**
     * Get the msg which represent this body node.
     * @see DisplayableMsg
     *
     * @return the SMS body message
     */
    public DisplayableMsg getDisplayableMsg() {
        return msg;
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
