package com.sun.kvem.netmon.mms;

import com.sun.kvem.midp.io.j2se.wma.MessagePart;
import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree node that holds the parts of one MMS message. Its MMSPart children match the parts array,
 * in the same order.
 */
public class MMSBody extends DefaultMutableTreeNode implements MsgTreeNode {
    public static final String MMS_BODY_TYPE = "mms-body";

    /**
     * Start date
     */
    protected Date startDate;
    /**
     * End date
     */
    protected Date endDate;

    private MMSMessage msg;
    private MMSPart[] parts;
    
    public MMSBody() {
        msg = null;
    }
    
    public MMSBody(MMSMessage msg) {
        this.msg = msg;
    }
    
    /**
     * Needs an owning message, because each new part is announced through it. If the source
     * returns no part array, nothing is added and parts keeps its old value.
     */
    public void init(MultipartMessage msg) {
        
        MessagePart[] parts = msg.getMessageParts();
        if (parts != null) {
            int l=parts.length;
            
            this.parts = new MMSPart[l];
            
            for (int i=0; i<l; i++) {
                MMSPart part = new MMSPart(this);
                this.parts[i] = part;
                part.init(parts[i]);
                // Each part is stored, initialised and attached to the tree before its update
                // event fires, so listeners see it in place.
                add(part);
                
                // fire message update event on MMS Part
                this.msg.fireMsgUpdateEvent(part, true);
            }
        }
        
    }

    public MMSMessage getMessage() {
        return msg;
    }

    public void setMessage(MMSMessage msg) {
        this.msg = msg;
    }
    
    /**
     * Returns the identifier of the message type
     *
     * @return message type identifier
     */
    public String getType() {
        return MMS_BODY_TYPE;
    }


    /**
     * Returns the default message type
     *
     * @return default message type
     */
    public String getDefaultType() {
        return MMSMessage.MMS_MSG_TYPE;
    }

    /**
     * Returns the name of the message
     *
     * @return name of the message
     */
    public String getTitle() {
        return ToolkitResources.getString("NETMON_BODY");
    }

    /**
     * Returns the text to display as tool tip
     *
     * @return tool tip text
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_BODY_TOOLTIP");
    }

    /**
     * Returns the URL associated with the MMS body
     *
     * @return URL
     */
    public String getURL() {
        return msg.getURL();
    }

    /**
     * Returns the start date of the operation
     *
     * @return start date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date of the operation
     *
     * @return end date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns an empty string
     *
     * @return an empty string
     */
    public String toString() {
        return "";
    }

    /**
     * Store the MMS body in an XML file
     *
     * @param pfx prefix
     * @param fos output file stream
     * @exception IOException
     */
    public void writeXML(String pfx, FileOutputStream fos) throws IOException {
        // Parts are written one tab deeper as mms.MMSPart elements, which readXML looks for.
        fos.write((pfx + "<mms.MMSBody>\n").getBytes("UTF-8"));

        if (parts != null) {
            int i = 0;
            while (i < parts.length) {
                parts[i++].writeXML(pfx + "\t", fos);
            }
        }

        fos.write((pfx + "</mms.MMSBody>\n").getBytes("UTF-8"));
    }

    /**
     * Creates an MMS body based on a stored message. It gets the parts
     * of the body and add them in this node.
     *
     * @param n XML document node
     * @throws SyntaxErrorException if a error is found
     */
    public void readXML(Node n) throws SyntaxErrorException {
        NodeList nl = n.getChildNodes();
        int len = nl.getLength();
        ArrayList mmsParts = new ArrayList();
        
        try {
            for (int i = 0; i < len; i++) {
                // The first mms.MMSPart element that has content starts a walk over it and all its
                // following siblings. Only Element nodes become parts, so whitespace text between
                // them is skipped.
                n = nl.item(i);

                if (n.hasChildNodes()) {
                    String type = n.getNodeName();

                    if (type.equals("mms.MMSPart")) {
                        while (n != null) {
                            if (n instanceof Element) {
                                MMSPart part = new MMSPart(this);
                                mmsParts.add(part);
                                part.readXML(n);                                
                                add(part);
                            }
                            n = n.getNextSibling();
                        }
                        // The sibling walk has already used up the rest of the list, so the outer
                        // loop ends here.
                        break;
                    }
                }
            }
        } catch(Exception e) {
            // Any failure, including one inside a part, comes out as SyntaxErrorException with
            // only the message kept. Parts added as children before the failure stay in the tree,
            // and the parts array is not replaced.
            throw new SyntaxErrorException(e.getMessage());
        }
        
        // If no part element was found, this leaves an empty array rather than null.
        parts = (MMSPart[])mmsParts.toArray(new MMSPart[0]);
    }

    /**
     * Returns the message that owns this body
     *
     * @return owning MMS message
     */
    public DisplayableMsg getDisplayableMsg() {
        return msg;
    }

    /**
     * Returns the body direction
     *
     * @return body direction
     */
    public int getDirection() {
        // Always 2, whatever the owning message's direction.
        return 2;
    }

    public MMSPart[] getParts() {
        return parts;
    }
}
