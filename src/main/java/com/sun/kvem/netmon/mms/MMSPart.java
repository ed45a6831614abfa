/*
 * Holds one multimedia message part as a Swing tree node: its content bytes plus content ID,
 * location, encoding and MIME type. The fields are filled either from a MessagePart or one by one
 * through the five-argument init. writeXML saves the part as an mms.MMSPart element with the
 * content as hex text, and readXML clears every field before restoring whatever elements it finds.
 * getDisplayableMsg forwards to the owning MMSBody, so the body must be given to the constructor
 * or to setBody before that call.
 */
package com.sun.kvem.netmon.mms;

import com.sun.kvem.midp.io.j2se.wma.MessagePart;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MMSPart extends DefaultMutableTreeNode implements MsgTreeNode {

    public static final String PART_TYPE = "mms-part";

    private String contentID;
    private String contentLocation;
    private String encoding;
    private String mimeType;
    private byte[] content;
    /**
     * Nothing in this class assigns the start and end dates; being protected, they can be set from
     * the package or from subclasses.
     */
    protected Date startDate;
    protected Date endDate;

    /**
     * Null after the no-argument constructor until setBody runs, and getDisplayableMsg
     * dereferences it.
     */
    private MMSBody body = null;
    
    public MMSPart() {
        super();
    }

    public MMSPart(MMSBody body) {
        super();
        this.body = body;
    }

    public void init(MessagePart aPart) {
        this.init(aPart.getContent(),
                  aPart.getContentID(), 
                  aPart.getContentLocation(), 
                  aPart.getEncoding(), 
                  aPart.getMIMEType());
    }


    /**
     * The array reference is stored as given, so later changes the caller makes to aContent show
     * through getContent and getSize. Any argument may be null, and writeXML leaves out a null
     * location, encoding, MIME type or content.
     */
    public void init(byte[] aContent, 
                     String aContentID, 
                     String aContentLocation, 
                     String aEncoding, 
                     String aMIMEType) {
        content = aContent;
        contentID = aContentID;
        contentLocation = aContentLocation;
        encoding = aEncoding;
        mimeType = aMIMEType;
    }

    public void setBody(MMSBody body) {
        this.body = body;
    }

    public String getType() {
        return PART_TYPE;
    }

    public String getDefaultType() {
        return "mms";
    }

    /**
     * The tree title is the content ID, which stays null after readXML if there was no ContentID
     * element.
     */
    public String getTitle() {
        return contentID;
    }
    
    public String getToolTip() {
        return ToolkitResources.getString("WMA_CONSOLE.PART_TOOLTIP");
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentID;
    }
    
    public byte[] getContent() {
        return content;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns an empty string rather than text built by DefaultMutableTreeNode from a user object.
     */
    public String toString() {
        return "";
    }

    public void writeXML(String prefix, FileOutputStream fos)
        throws IOException {
        fos.write((prefix + "<mms.MMSPart>\n").getBytes("UTF-8"));

        // ContentID is always written, even when null, while the fields below are left out when
        // null, and readXML then keeps those null.
        fos.write((prefix + "\t<ContentID>").getBytes("UTF-8"));
        fos.write(Writer.encodeXML(contentID).getBytes("UTF-8"));
        fos.write("</ContentID>\n".getBytes("UTF-8"));

        if (contentLocation != null) {
            fos.write((prefix + "\t<ContentLocation>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(contentLocation).getBytes("UTF-8"));
            fos.write("</ContentLocation>\n".getBytes("UTF-8"));
        }

        if (encoding != null) {
            fos.write((prefix + "\t<Encoding>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(encoding).getBytes("UTF-8"));
            fos.write("</Encoding>\n".getBytes("UTF-8"));
        }

        if (mimeType != null) {
            fos.write((prefix + "\t<MIME-Type>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(mimeType).getBytes("UTF-8"));
            fos.write("</MIME-Type>\n".getBytes("UTF-8"));
        }

        // Content goes out as hex text with a deeper indent, and readXML turns it back into bytes
        // with HexConverter.toBinary.
        if (content != null) {
            fos.write((prefix + "\t<Content>\n").getBytes("UTF-8"));
            fos.write(
                      (HexConverter.toHex(prefix + "\t\t", content) + "\n").
                                                                  getBytes("UTF-8"));
            fos.write((prefix + "\t</Content>\n").getBytes("UTF-8"));
        }
        fos.write((prefix + "</mms.MMSPart>\n").getBytes("UTF-8"));
    }

    public void readXML(Node node) throws SyntaxErrorException {
        NodeList nlist = node.getChildNodes();
        int len = nlist.getLength();

        // Clearing all five fields first means an element missing from the XML leaves its field
        // null instead of keeping an earlier value.
        init(null, null, null, null, null);

        for (int i = 0; i < len; i++) {
            Node subnode = nlist.item(i);
            String key = subnode.getNodeName();
            // The four text elements read their first child with no hasChildNodes check, unlike
            // Content below.
            if (key.equals("ContentID")) {
                contentID = subnode.getFirstChild().getNodeValue();
            } else if (key.equals("ContentLocation")) {
                contentLocation = subnode.getFirstChild().getNodeValue();
            } else if (key.equals("Encoding")) {
                encoding = subnode.getFirstChild().getNodeValue();
            } else if (key.equals("MIME-Type")) {
                mimeType = subnode.getFirstChild().getNodeValue();
            } else {
                // An empty Content element leaves content null, so getSize then reports 0.
                if (subnode.hasChildNodes()) {
                    String val = subnode.getFirstChild().getNodeValue();
                    if (key.equals("Content")) {
                        content = HexConverter.toBinary(val);
                    }
                }
            }
        }
    }

    public DisplayableMsg getDisplayableMsg() {
        return body.getDisplayableMsg();
    }

    /**
     * The size is the raw byte count of the content, or 0 when there is none.
     */
    public int getSize() {
        if (content != null) {
            return content.length;
        } else {
            return 0;
        }
    }

    public int getDirection() {
        return 2;
    }
}
