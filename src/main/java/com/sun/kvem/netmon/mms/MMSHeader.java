package com.sun.kvem.netmon.mms;

import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.midp.io.j2se.wma.common.parse.MMSAddress;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree node for the header fields of an MMS message. The localised header label is the user
 * object, but toString shows the subject.
 */
public class MMSHeader extends DefaultMutableTreeNode implements MsgTreeNode {

    public static final String MMS_HEADER_TYPE = "mms-header";
    /**
     * Owner of this message header.
     */
    protected MMSMessage msg;

    /**
     * Start date
     */
    protected Date startDate;
    /**
     * End date
     */
    protected Date endDate;
    
    // fields in the mms header
    private String subject;
    private String delDate;
    private String priority;
    private String messageType;
    private String txID;
    private String mmsVersion;
    private String contentType;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private long sendTime;
    
    /**
     * Constructs a MMS header
     */
    public MMSHeader() {
        this(null);
    }
    
    public MMSHeader(MMSMessage msg) {        
        setUserObject(ToolkitResources.getString("NETMON_HEADER"));
        setMsg(msg);
    }
    
    /**
     * startTime must be non-null. The transaction id is its millisecond value as text: a start
     * time of 1500 ms gives "1500". Throws IllegalArgumentException if the sender or any to, cc or
     * bcc address has no device portion.
     */
    public void init(MultipartMessage m, int messageType, 
            Date startTime, String mmsVersion) {
        
        // initialize fields from message
        String subject = m.getSubject();
        String delDate = m.getHeader("X-Mms-Delivery-Time");
        String priority = m.getHeader("X-Mms-Priority");
        String msgType = getMessageTypeString(messageType);
        String txID = String.valueOf(startTime.getTime());
        String smmsVersion = mmsVersion;
        String ct = getContentTypeString(m); 
        String from = getDevicePortionOfAddress(m.getFromAddress());
        // A missing address list stays null, so its element is left out when writing. An empty
        // list becomes "".
        String to = collectArrayAsString(m.getAddresses("to"));
        String cc = collectArrayAsString(m.getAddresses("cc"));
        String bcc = collectArrayAsString(m.getAddresses("bcc"));
        long sendTime = m.getSendTime();
        
        init(subject, delDate, priority, msgType, txID, smmsVersion,
                ct, from, to, cc, bcc, sendTime);        
    }
    
    /**
     * Overwrites every field, nulls included. readXML relies on this to clear old values.
     */
    public void init(String subject, String delDate, String priority, String messageType,
            String txID, String mmsVersion, String contentType, String from,
            String to, String cc, String bcc, long sendTime) {
        this.subject = subject;
        this.delDate = delDate;
        this.priority = priority;
        this.messageType = messageType;
        this.txID = txID;
        this.mmsVersion = mmsVersion;
        this.contentType = contentType;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.sendTime = sendTime;
    }

    public void setMsg(MMSMessage msg) {
        this.msg = msg;
    }
    
    /**
     * Returns the identifier of the message type
     *
     * @return message type identifier
     */
    public String getType() {
        return MMS_HEADER_TYPE;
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
     * Returns the name of this header
     *
     * @return name of this header
     */
    public String getTitle() {
        return ToolkitResources.getString("NETMON_HEADER");
    }

    /**
     * Returns the text to display as tool tip
     *
     * @return the tool tip to display
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_HEADER");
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
     * Returns the owning message as a displayable message
     *
     * @return the owning message
     */
    public DisplayableMsg getDisplayableMsg() {
        return (DisplayableMsg)msg;
    }

    /**
     * Returns the subject
     *
     * @return message subject
     */
    public String toString() {
        return getSubject();
    }

    /**
     * Stores the current state of the MMS header in an XML file.
     *
     * @param pfx prefix
     * @param fos output file stream
     * @exception IOException
     */
    public void writeXML(String pfx, FileOutputStream fos) throws IOException {

        fos.write((pfx + "<mms.MMSHeader>\n").getBytes("UTF-8"));
        
        // store header fields
        if (subject != null) {
            fos.write((pfx + "\t<Subject>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(subject).getBytes("UTF-8"));
            fos.write("</Subject>\n".getBytes("UTF-8"));
        }
        
        if (delDate != null) {
            fos.write((pfx + "\t<DelDate>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(delDate).getBytes("UTF-8"));
            fos.write("</DelDate>\n".getBytes("UTF-8"));
        }
        
        if (priority != null) {
            fos.write((pfx + "\t<Priority>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(priority).getBytes("UTF-8"));
            fos.write("</Priority>\n".getBytes("UTF-8"));
        }
        
        // These four fields are written without a null check, so they must be set before writing.
        // Only subject, delivery date, priority and the address fields are optional.
        fos.write((pfx + "\t<MessageType>").getBytes("UTF-8"));
        fos.write(Writer.encodeXML(messageType).getBytes("UTF-8"));
        fos.write("</MessageType>\n".getBytes("UTF-8"));
        
        fos.write((pfx + "\t<TX-ID>").getBytes("UTF-8"));
        fos.write(Writer.encodeXML(txID).getBytes("UTF-8"));
        fos.write("</TX-ID>\n".getBytes("UTF-8"));
        
        fos.write((pfx + "\t<MMS-Version>").getBytes("UTF-8"));
        fos.write(Writer.encodeXML(mmsVersion).getBytes("UTF-8"));
        fos.write("</MMS-Version>\n".getBytes("UTF-8"));
        
        fos.write((pfx + "\t<ContentType>").getBytes("UTF-8"));
        fos.write(Writer.encodeXML(contentType).getBytes("UTF-8"));
        fos.write("</ContentType>\n".getBytes("UTF-8"));

        if (from != null) {
            fos.write((pfx + "\t<From>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(from).getBytes("UTF-8"));
            fos.write("</From>\n".getBytes("UTF-8"));
        }
        
        if (to != null) {
            fos.write((pfx + "\t<To>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(to).getBytes("UTF-8"));
            fos.write("</To>\n".getBytes("UTF-8"));
        }
        
        if (cc != null) {
            fos.write((pfx + "\t<CC>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(cc).getBytes("UTF-8"));
            fos.write("</CC>\n".getBytes("UTF-8"));
        }
        
        if (bcc != null) {
            fos.write((pfx + "\t<BCC>").getBytes("UTF-8"));
            fos.write(Writer.encodeXML(bcc).getBytes("UTF-8"));
            fos.write("</BCC>\n".getBytes("UTF-8"));
        }
        
        fos.write((pfx + "\t<SendTime>").getBytes("UTF-8"));
        fos.write(String.valueOf(sendTime).getBytes("UTF-8"));
        fos.write("</SendTime>\n".getBytes("UTF-8"));
        
        fos.write((pfx + "</mms.MMSHeader>\n").getBytes("UTF-8"));
    }

    /**
     * Creates an MMS header based on a stored message. It gets the 
     * fields of the header from a file.
     *
     * @param n XML document node
     * @throws SyntaxErrorException if a error is found
     */
    public void readXML(Node n) throws SyntaxErrorException {
        NodeList nl = n.getChildNodes();
        int len = nl.getLength();
        
        // clear all MMS header fields
        this.init(null, null, null, null, null, null, null, null, null, null, 
                null, 0);

        for (int i = 0; i < len; i++) {
            n = nl.item(i);
            // Names that are not recognised, including whitespace text nodes, are ignored. Each
            // recognised element must hold a text child.
            String type = n.getNodeName();

            // store header fields
            if (type.equals("Subject")) {
                subject = n.getFirstChild().getNodeValue();
            }
            else if(type.equals("DelDate")) {
                delDate = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("Priority")) {
                priority = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("MessageType")) {
                messageType = n.getFirstChild().getNodeValue();
            } 
            else if (type.equals("TX-ID")) {
                txID = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("MMS-Version")) {
                mmsVersion = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("ContentType")) {
                contentType = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("From")) {
                from = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("To")) {
                to = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("CC")) {
                cc = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("BCC")) {
                bcc = n.getFirstChild().getNodeValue();
            }
            else if (type.equals("SendTime")) {
                // Non-numeric text throws NumberFormatException, which is not wrapped in
                // SyntaxErrorException.
                sendTime = Long.parseLong(n.getFirstChild().getNodeValue());
            }                        
        }
    }

    /**
     * Always 2.
     */
    public int getDirection() {
        return 2;
    }

    /**
     * Extracts and returns the device portion from an address.
     *
     * @param addr address string
     * @return the device portion of an address
     */
    static String getDevicePortionOfAddress(String addr) {
        // Never returns null. An address that cannot be parsed, or has no device portion, is
        // rejected with IllegalArgumentException.
        MMSAddress mmsAddress = MMSAddress.getParsedMMSAddress(addr);
        
        if (mmsAddress == null || mmsAddress.address == null) {
            throw new IllegalArgumentException("MMS Address has no device portion");
        }
        
        return mmsAddress.address;
    }
    
    /**
     * Collects the device portions of an array of address and returns
     * them as a semicolon separated string.
     *
     * @param arg array of addresses
     * @return string containing the device portions of the address separated by "; "
     */
    private static String collectArrayAsString(String[] arg) {
        // Null gives null and an empty array gives "". Addresses a, b and c give "a; b; c". Any
        // invalid address throws IllegalArgumentException.
        if (arg == null) {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        int l = arg.length;
        if (l > 0) {
            result.append(getDevicePortionOfAddress(arg[0]));
        }
        
        for (int i=1; i<l; i++) {
            result.append("; ");
            result.append(getDevicePortionOfAddress(arg[i]));
        }
        
        return result.toString();
    }

    /**
     * Returns the subject of the header.
     * The subject of the header is equivalent to the subject of a message.
     *
     * @return subject of the header
     */
    public String getSubject() {
        return subject;
    }
    
    /**
     * Returns the delivery date of the message.
     * The message delivery date is taken from the X-Mms-Delivery-Time
     * message header.
     *
     * @return  delivery date or null if this does not exist
     */
    public String getDeliveryDate() {
        return delDate;
    }
    
    /**
     * Returns the priority of the message.
     * The priority of a message is taken from the X-Mms-Priority header.
     *
     * @return priority of message or null if message does not specify the
     *         priority
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Only 1 maps to the retrieve type. Every other value, including 0, maps to the send type.
     */
    private static String getMessageTypeString(int type) {
        if (type == 1) {
            return "m-retrieve-conf";
        } else {
            return "m-send-req";
        }
    }

    /**
     * Returns the message-type (X-Mms-Message-Type) header value.
     *
     * @return message type of message
     */
    public String getMessageType() {
        return messageType;
    }
    
    /**
     * Returns the transaction identifier (X-Mms-Transaction-ID) header value.
     *
     * @return transaction identifier of message
     */
    public String getTransactionID() {
        return txID;
    }

    /**
     * Returns the MMS version (X-Mms-MMS-Version) header value.
     *
     * @return MMS version
     */
    public String getMMSVersion() {
        return mmsVersion;
    }

    /**
     * Related when a start content id exists, otherwise mixed. With start "root" of type
     * text/plain and application id "x", the result is "application/vnd.wap.multipart.related;
     * start = <root>; type = text/plain; Application-ID = x". A start id must name an existing
     * part, or getMessagePart returns nothing to query.
     */
    public static String getContentTypeString(MultipartMessage m) {
            StringBuffer sb = new StringBuffer();
            String start = m.getStartContentId();
            
            if (start != null) {
                sb.append("application/vnd.wap.multipart.related");
            } else {
                sb.append("application/vnd.wap.multipart.mixed");
            }
            
            if (start != null) {
                sb.append("; start = <");
                sb.append(start);
                sb.append(">; type = ");
                sb.append(m.getMessagePart(start).getMIMEType());
            }
            
            String id = m.getApplicationID();
            if (id != null) {
                sb.append("; Application-ID = ");
                sb.append(id);
            }
            id = m.getReplyToApplicationID();
            if (id != null) {
                sb.append("; Reply-To-Application-ID = ");
                sb.append(id);
            }
            
            return sb.toString();
    }
            
    /**
     * Returns the content-type of the message.
     * The content-type is the multipart type of the message, followed by
     * the start content id and MIME type of the root message part and the
     * application identifiers, when these are set.
     *
     * @return the content-type
     */
    public String getContentType() {
        return contentType;
    }
    
    /**
     * Returns the "device portion" of an MMS address of the sender.
     * The address of the sender is specified in the "From" header.
     *
     * @return sender address
     */
    public String getFrom() {
        return from;
    }

    /**
     * Returns the "device portions" of the MMS address of the destination.
     * The device portions are the addresses of the "To" header. If there is more 
     * than one address, they will be concatenated with a ';' character.
     *
     * @return destination address or null if message does not specify the 
     *         destination address
     */
    public String getTo() {
        return to;
    }

    /**
     * Returns the "device portions" of the MMS address of the next-in-chain.
     * The "device portions" of the recipient are the address of the "CC" 
     * header. If there are more than one address, they will be concatenated
     * with a ';' character.
     *
     * @return address of recipient or null if message does not specify a
     *         recipient address
     */
    public String getCC() {
        return cc;
    }

    /**
     * Returns the "device portions" of the MMS address of the hidden recipient.
     * The addresses of hidden recipients are specified in the "BCC" headers.
     * If there is more than one address, they will be concatenated with a ';'
     * character.
     *
     * @return address of recipient or null if the hidden address is not 
     *         specified
     */
    public String getBCC() {
        return bcc;
    }

    /**
     * Returns the time that this message was sent.
     *
     * @return time that the message was sent
     */
    public long getSendTime() {
        return sendTime;
    }
}
