package com.sun.kvem.netmon.sms;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree leaf for one received fragment of an SMS body: its raw bytes, the text rendered from it,
 * and its index within the message.
 */
public class SMSFragment extends DefaultMutableTreeNode
        implements MsgTreeNode {

    public static final String FRAGMENT_TYPE = "sms-fragment";

    protected Date startDate, endDate;

    /**
     * -1 means the index is unknown; getTitle then leaves the number out.
     */
    protected int fragmentIndex = -1;

    private byte[] fragment = new byte[0];
    private String text = "";
    private SMSBody body;

    public SMSFragment() {
        body = null;
    }

    public SMSFragment(SMSBody body) {
        this.body = body;
    }

    public void setFragment(byte[] fragment, String text, int fragmentIndex) {
        // The array is stored without copying, so getDataBytes hands back the caller's array.
        this.fragment = fragment;
        this.text = text;
        this.fragmentIndex = fragmentIndex;
    }

    public void setBody(SMSBody body) {
        this.body = body;
    }

    /**
     * Returns the node type.
     * @see MsgTreeNode
     *
     * @return the data protocol type.
     */
    public String getType() {
        return FRAGMENT_TYPE;
    }

    /**
     * Returns the default data protocol type.
     */
    public String getDefaultType() {
        return SMSMessage.SMS_MSG_TYPE;
    }

    /**
     * Returns the body containing this fragment
     *
     * @return body
     */
    public SMSBody getBody() {
        return body;
    }

    /**
     * Returns the node title, with the fragment index when it is known.
     * @see MsgTreeNode
     *
     * @return the node title.
     */
    public String getTitle() {
        if(fragmentIndex>=0){
            return ToolkitResources.getString("NETMON_FRAGMENT")+" "+fragmentIndex;
        }else{
            return ToolkitResources.getString("NETMON_FRAGMENT");
        }
    }

    /**
     * Returns the node tool tip text.
     * @see MsgTreeNode
     *
     * @return the node tool tip text.
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_FRAGMENT_TOOLTIP");
    }

    /**
     * Returns the bytes length of this fragment.
     *
     * @return the fragment length.
     */
    public int getSize() {
        return fragment.length;
    }

    /**
     * Returns the size of the fragment body.
     * @see DisplayableMsg
     *
     * @return the fragment size.
     */
    public int getDataSize() {
        return fragment.length;
    }

    /**
     * Returns the bytes of the fragment.
     * @see DisplayableMsg
     *
     * @return the fragment binary data.
     */
    public byte[] getDataBytes() {
        return fragment;
    }

    /**
     * Returns the text of this fragment.
     *
     * @return the fragment text.
     */
    public String getText() {
        return text;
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
     * Returns the URL of the message this fragment belongs to.
     * @see DisplayableMsg
     *
     * @return the connection URL
     */
    public String getURL() {
        // Needs body to be set, either through the constructor or through setBody.
        return body.getURL();
    }

    /**
     * Returns the text of this fragment.
     *
     * @return the fragment text.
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
        out.write((tab + "<sms.SMSFragment>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Fragment-Index>" + fragmentIndex +
                "</Fragment-Index>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Text>\n").getBytes("UTF-8"));
        // The text is saved as hex of its UTF-8 bytes, so any character, including ones that are
        // special in XML, survives the round trip; readXML decodes it with UTF-8.
        String data = HexConverter.toHex(tab + "\t", text.getBytes("UTF-8"));
        out.write((data + "\n").getBytes("UTF-8"));
        out.write((tab + "\t</Text>\n").getBytes("UTF-8"));
        out.write((tab + "\t<Data>\n").getBytes("UTF-8"));
        data = HexConverter.toHex(tab + "\t", fragment);
        out.write((data + "\n").getBytes("UTF-8"));
        out.write((tab + "\t</Data>\n").getBytes("UTF-8"));
        out.write((tab + "</sms.SMSFragment>\n").getBytes("UTF-8"));
    }

    /**
     * Read from the node <code>node</code>.
     * The method expects tags in the fragment node:
     * <ul>
     *  <li><tt>sms.SMSFragment</tt> for the following data:
     *      <ul>
     *          <li><code>Fragment-Index</code> the index of the fragment within the body</li>
     *          <li><code>Data</code> the fragment binary data</li>
     *          <li><code>Text</code> the converted text for the body</li>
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
            if (key.equals("Fragment-Index")) {
                fragmentIndex = Integer.parseInt(
                        node.getFirstChild().getNodeValue());
            } else if (node.hasChildNodes()) {
                String value = node.getFirstChild().getNodeValue();
                if (key.equals("Data")) {
                    fragment = HexConverter.toBinary(value);
                } else if (key.equals("Text")) {
                    text = new String(HexConverter.toBinary(value), StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * Get the msg which represent this node.
     * @see DisplayableMsg
     *
     * @return the SMS message
     */
    public DisplayableMsg getDisplayableMsg() {
        return body.getDisplayableMsg();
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
