package com.sun.kvem.midp.io.j2se.wma;

import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;
import com.sun.kvem.midp.io.j2se.wma.common.parse.MMSAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Vector;

/**
 * This is the internal representation of an MMS Multipart Message.
 *
 * This is suitable for <em>send</em>ing a MultipartMessage to a server
 * that speaks the MMS protocol.
 *
 * This is also the default implementation of WMAMessage.
 *
 * This also functions as a format for communicating between the
 * client and the server (as well as being how a new message is made and how
 * the completed message is delivered.)
 *
 * An MMS message is an ordered (by insertion) list of
 * MessageParts (and a list of other header info.)
 *
 * Each of the to, cc, bcc address lists holds no duplicates of its own;
 * the same address may still appear in more than one list.
 */
public class MultipartMessage implements WMAMessage {

    /**
     * Should never be changed! This is required.
     */
    public static final String FROM = "from";
    /**
     * Should never be changed! This is required.
     */
    public static final String TO = "to";
    /**
     * Should never be changed! This is required.
     */
    public static final String CC = "cc";
    /**
     * Should never be changed! This is required.
     */
    public static final String BCC = "bcc";

    private static final String CONTENT_TYPE__NAME_PREFIX = "; name=\"";
    private static final String CONTENT_TYPE__CHARSET_PREFIX = "; charset=\"";

    private static final String HEADER_CONTENT_ID = "Content-ID";

    long sendTime;

    String fromAddress;
    Vector to;
    Vector cc;
    Vector bcc;

    // Vector of MessagePart
    Vector parts;

    // the contentId of the primary message part
    String startContentID;

    // limited to 40 chars
    String subject;

    String[] headerValues;

    String applicationID;
    String replyToApplicationID;

    public MultipartMessage(String fromAddress) {
        this.fromAddress = fromAddress;

        this.to = new Vector();
        this.cc = new Vector();
        this.bcc = new Vector();
        this.parts = new Vector();

        this.startContentID = null;
        this.subject = null;

        this.applicationID = null;
        this.replyToApplicationID = null;

        setupHeaderFields();
    }

    /**
     * This method implements some transforms that we like to do at
     * the incoming end on the message addresses.
     *
     * <ul>
     *
     * <li>Remove this device's number (with or without a leading +)
     * from the to and cc address lists.
     *
     * <li>Insert the FromAddress as the first entry in the To address list.
     *
     * <li>Use the application-ID within the source address to
     * set the applicationID field.
     *
     * </ul>
     *
     * Note from the message store, the fromAddress must be a complete MMS
     * address.
     *
     * @param myAddr_noPlus this device's address, with or without an initial '+'
     *
     * @param fromAddress the received from address
     *
     */
    public void fixupReceivedMessageAddresses(String fromAddress,
            String myAddr_noPlus) {

        // The device number can appear with or without a leading '+', so both forms are built and
        // each list entry is compared with both.
        String myAddr_plus;

        // The phone number may appear as 1234567890 or +1234567890,
        // so we create both forms and then search for both.

        if (myAddr_noPlus.charAt(0) == '+') {
            myAddr_plus = myAddr_noPlus;
            myAddr_noPlus = myAddr_noPlus.substring(1);
        } else {
            myAddr_plus =  "+" + myAddr_noPlus;
        }

        String myAddr_plus2 = myAddr_plus;
        String myAddr_noPlus2 = myAddr_noPlus;

        // Remove this device from the list of recipients.
        Vector[] lists = { to, cc };
        Vector curList;

        for (int lc = 0; lc < lists.length; lc++) {
            curList = lists[lc];
            // Removing an element shifts the rest left. So the cached size is decremented and i is
            // stepped back to recheck the same index.
            for (int i = 0, curListSize = curList.size(); i < curListSize; i++) {
                String s = (String) curList.elementAt(i);
                MMSAddress mms_address = MMSAddress.getParsedMMSAddress(s);

                // Entries that do not parse are kept, not removed.
                if (mms_address == null) {
                    continue;
                }

                if (myAddr_noPlus2.equals(mms_address.address)
                || myAddr_plus2.equals(mms_address.address)) {

                    // ...hence remove this entry and
                    // adjust the loop indices accordingly.
                    curListSize--;
                    curList.removeElementAt(i);
                    i--;
                }
            }
        }

        // And put the from address (the one you should respond to)
        // at the front of the to list.
        if (fromAddress != null) {

            // At this point, the fromAddress should already have all of
            // it's parts properly in place.

            this.to.insertElementAt(fromAddress, 0);

            this.fromAddress = fromAddress;
            MMSAddress parsedFromAddress =
                MMSAddress.getParsedMMSAddress(fromAddress);

            // The application ID comes only from the from address, which replaces any earlier
            // value, including null when the from address has none.
            this.applicationID = parsedFromAddress.appId;
        } else {
            this.applicationID = null;
        }
    }

    Vector getAddressList(String addressType) {
        // The type match ignores case. FROM is not accepted here, so getAddresses handles it
        // separately.
        String at = addressType.toLowerCase();
        if (at.equals(TO)) {
            return to;
        } else if (at.equals(CC)) {
            return cc;
        } else if (at.equals(BCC)) {
            return bcc;
        } else {
            throw new IllegalArgumentException
            ("Address type is not 'to', 'cc', or 'bcc'");
        }
    }

    //
    // Verify that the address string is an acceptable MMS mms:// address
    // and return its parsed form.
    //
    MMSAddress checkValidAddress(String addressString)
    throws IllegalArgumentException {

    	MMSAddress ret = MMSAddress.getParsedMMSAddress(addressString);
        // Bad format (-1)? or a SMS (not an MMS) address (5)?
        if (ret == null || ret.type == -1
        || ret.type == 5) {
            throw new IllegalArgumentException
                ("Invalid destination address: " + addressString);
        }
        return ret;
    }

    void checkApplicationID(String newApplicationID)
    throws IllegalArgumentException {

        // Have we seen an application-ID anywhere yet?

        if (applicationID != null) {
            if (!applicationID.equals(newApplicationID)) {
                throw new IllegalArgumentException
                    ("Only one Application-ID can be specified per message.");
            }
        } else {
            applicationID = newApplicationID;
        }
    }

    /**
     * These are the header fields that the user is allowed to GET and SET.
     *
     * If you add a header here, you need to add a
     * DEFAULT_HEADER_VALUES entry.
     *
     */
    static final String[] ALLOWED_HEADER_FIELDS = {
                    "X-Mms-Delivery-Time",
                    "X-Mms-Priority"
    };

    /**
     * Default values for the above fields.
     */
    static final String[] DEFAULT_HEADER_VALUES = {
                    null, // delivery time
                    "Normal", // priority
    };

    /**
     * These are the header fields that NOBODY is allowed to use.
     */
    static final String[] KNOWN_HEADER_FIELDS = {
                    "X-Mms-Message-Type",
                    "X-Mms-Transaction-ID",
                    "X-Mms-MMS-Version",
                    "X-Mms-Content-Type",
                    "X-Mms-Subject",
                    "X-Mms-From",
                    "X-Mms-To",
                    "X-Mms-CC",
                    "X-Mms-BCC"
    };

    /**
     * Total size allowed for the message parts of an MMS message.
     */
    static final int MAX_TOTAL_SIZE = 30730;

    /**
     * This is the magic signature that must be at the beginning of in
     * the input stream for the system to deserialize properly.
     */
    static final String STREAM_SIGNATURE =
        "application/vnd.wap.mms-message";

    static boolean isKnownHeaderField(String field) {
        String fl = field.toLowerCase();

        for (int i = 0; i < KNOWN_HEADER_FIELDS.length; i++) {
            if (fl.equals(KNOWN_HEADER_FIELDS[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    void setupHeaderFields() {
        // Make this array the same size as the allowed fields, reuse
        // the indexes.
        headerValues = new String[ALLOWED_HEADER_FIELDS.length];
        for (int i = 0; i < DEFAULT_HEADER_VALUES.length; i++) {
            headerValues[i] = DEFAULT_HEADER_VALUES[i];
        }
    }

    static int getHeaderFieldIndex(String field) {
        String fl = field.toLowerCase();

        for (int i = 0; i < ALLOWED_HEADER_FIELDS.length; i++) {
            if (fl.equals(ALLOWED_HEADER_FIELDS[i].toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    boolean isAllowedToAccessHeaderField(String field) {
        return getHeaderFieldIndex(field) != -1;
    }

    /**
     * Check that the header value is valid for that field
     */
    static void checkHeaderValue(int headerFieldIndex, String value) {
        // Case numbers are indexes into ALLOWED_HEADER_FIELDS: 0 is delivery time, checked as a
        // long, and 1 is priority, checked case-insensitively against three words.
        switch (headerFieldIndex) {
            // Return on a valid value; break out of the switch
            // only if the value is invalid.
            case 0:
                try {
                    Long.parseLong(value);
                    return;
                } catch (NumberFormatException nfe) {
                    // break out and throw
                }
                break;
                
            case 1:
                String v = value.toLowerCase();
                if (v.equals("normal") || v.equals("high") ||
                        v.equals("low")) {
                    return;
                }
                // break out and throw
                break;

            default:
                // Reached only if an allowed field has been added without a case here.
                throw new Error("Unknown headerIndex: " + headerFieldIndex);
        }
        throw new IllegalArgumentException ("Illegal value for header "+
            ALLOWED_HEADER_FIELDS[headerFieldIndex] +
            ": "  + value);
    }

    public void setFromAddress(String address) {

    	// The field is assigned before validation, so it keeps the new value even when
    	// checkValidAddress then throws.
    	fromAddress = address;
    	
        // throws if the address is badly formed
        MMSAddress mmsAddr = checkValidAddress(address);
        // This also strips a trailing ":appId" from fromAddress.
        setReplyToApplicationID(mmsAddr.appId);
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setReplyToApplicationID(String appId) {
        // An empty ID is stored as null, so the empty and absent cases behave the same.
        if (appId != null && appId.length() == 0) {
            appId = null;
        }
        replyToApplicationID = appId;

        // Strip the ":appId" suffix from the from address so that it
        // is consistent with the ReplyToApplicationID.
        String portion = ":"+appId;
        // Only the last occurrence of ":" plus the ID is cut, and everything after it goes too.
        if (fromAddress != null) {
            int idx = fromAddress.lastIndexOf(portion);
            if (idx != -1) {
                fromAddress = fromAddress.substring(0, idx);
            }
        }
    }

    public String getReplyToApplicationID() {
        return replyToApplicationID;
    }

    public void setApplicationID(String appId) {
        if (appId != null && appId.length() == 0) {
            appId = null;
        }
        // Fails if a different application ID is already set by an address or an earlier call.
        checkApplicationID(appId);
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setSendTime(long time) {
        this.sendTime = time;
    }

    public long getSendTime() {
        return sendTime;
    }

    /**
     * The address must be an MMS (mms://) address. It may not be
     * an SMS (smsto://) address.
     */
    public boolean addAddress(String addressType, String address) {
        if (address == null) {
            return false;
        }

        MMSAddress addr = checkValidAddress(address);
        // The first address that carries an application ID fixes the message's ID, and later
        // addresses with another ID are refused before anything is added.
        if (addr.appId != null) {
            checkApplicationID(addr.appId);
        }
        Vector addrList = getAddressList(addressType);
        // Duplicates are checked by exact string equality, so the same device written differently
        // can be added twice.
        if (!addrList.contains(address)) {
            addrList.addElement(address);
            return true;
        } else {
            return false;
        }
    }

    public void addMessagePart(MessagePart part)
    throws SizeExceededException {
    	
        String contentId = part.getContentID();

        // compute the total size of the message parts.
        int totalPartsSize = 0;
        for (int i = 0, count = parts.size(); i < count; i++) {
            MessagePart p = (MessagePart) parts.elementAt(i);
            if (contentId.equals(p.getContentID())) {
                throw new IllegalArgumentException
                ("Cannot add duplicate content-id: " + contentId);
            }
            totalPartsSize += p.getLength();
        }

        // would adding this part exceed the maximum message size?
        if (totalPartsSize + part.getLength() > MAX_TOTAL_SIZE) {
            throw new SizeExceededException(
                "Adding this MessagePart would exceed max size of " +
                 MAX_TOTAL_SIZE + " bytes");
        }

        // not a duplicate id, go with it.
        parts.addElement(part);
    }

    /**
     * Message not yet sent (no send time): get the first to address if the
     * to address list is not empty.
     *
     * Otherwise: get the from address.
     */
    public String getAddress() {
        String address = null;

        // A send time of 0 means not yet sent. Then the first recipient is returned, or null if
        // there is none.
        if (getSendTime() == 0) {
            if (to.size() > 0) {
                address = (String) to.elementAt(0);
            }
        } else {
            address = fromAddress;
        }

        return address;
    }

    /**
     * All of the MMS address in the list of that type.
     */
    public String[] getAddresses(String addressType) {
        String addrType = addressType.toLowerCase();

        // show from address
        if (addrType.equals(FROM)) {
            if (fromAddress == null) {
                return null;
            } else {
                String[] fromAddr = { fromAddress };
                return fromAddr;
            }
        }

        // show other entries
        Vector addrList = getAddressList(addressType);
        int listSize = addrList.size();

        // An empty list gives null, not an empty array; callers such as dump and validityCheck
        // test for null.
        if (listSize == 0) {
            return null;
        } else {
            String addresses[] = new String[listSize];
            addrList.copyInto(addresses);
            return addresses;
        }
    }

    public String getHeader(String name) {
        if (name == null) {
            throw new IllegalArgumentException ("headerField must not be null");
        }

        if (isAllowedToAccessHeaderField(name)) {
            int index = getHeaderFieldIndex(name);
            
            // getHeaderFieldIndex cannot return -1 after isAllowedToAccessHeaderField was true, so
            // this Error only guards the two staying consistent.
            if (index != -1) {
                return headerValues[index];
            }
            throw new Error("Allowed to access field but it has no index");
        } else if (isKnownHeaderField(name)) {
            throw new SecurityException("cannot access restricted header field "+
                name);
        } else {
            throw new IllegalArgumentException("Unknown header field: " +
                name);
        }
    }

    public MessagePart getMessagePart(String contentId) {
        if (contentId == null) {
            throw new NullPointerException ("contentID must not be null");
        }
        int numParts = parts.size();

        for (int i = 0; i < numParts; i++) {
            MessagePart part = (MessagePart) parts.elementAt(i);

            if (contentId.equals(part.getContentID())) {
                return part;
            }
        }
        return null;
    }

    public MessagePart[] getMessageParts() {
        int numParts = parts.size();

        if (numParts == 0) {
            return null;
        } else {
            MessagePart[] msgParts = new MessagePart[numParts];
            parts.copyInto(msgParts);
            return msgParts;
        }
    }

    public String getStartContentId() {
        return startContentID;
    }

    public String getSubject() {
        return subject;
    }

    //
    // Walk all the addresses in the to, cc, and bcc lists and report
    // whether any of them still carries the in-use applicationID.
    // Throws if any address is not a valid MMS address.
    //
    private boolean cleanupAppID()
    throws IllegalStateException {

        Vector curList = to;
        boolean doneTo = false;
        boolean doneCC = false;
        boolean foundoneAppID = false;
        int i = 0;

        // Walks to, then cc, then bcc with one index, resetting it at each list switch. It returns
        // only after bcc is exhausted.
        while (true) {
            if (i >= curList.size()) {

                // Scan to the next address list.

                if (!doneTo) {
                    doneTo = true;
                    curList = cc;
                    i = 0;
                    continue;
                }

                if (!doneCC) {
                    doneCC = true;
                    curList = bcc;
                    i = 0;
                    continue;
                }

                return foundoneAppID;
            }

            String thisAddress = (String) curList.elementAt(i++);
            MMSAddress A = MMSAddress.getParsedMMSAddress(thisAddress);
            if (A == null ||
                A.type == -1 ||
                A.type == 5) {

                throw new IllegalStateException
                    ("Invalid MMS address: " + thisAddress);
            }

            // When applicationID is null, no address matches, so the caller clears it, which has
            // no effect.
            if (A.appId != null && A.appId.equals(applicationID)) {
                foundoneAppID = true;
            }
        }
    }

    /**
     * Remove the address from the list of the given type. If no remaining
     * address carries the in-use application ID, that ID is cleared.
     */
    public boolean removeAddress(String type, String address) {
        Vector addrList = getAddressList(type);
        boolean retval = addrList.removeElement(address);

        // Runs after removal, so the ID is dropped once no remaining address carries it.
        // cleanupAppID throws on any invalid address left in the lists.
        if (!cleanupAppID()) {
            applicationID = null;
        }

        return retval;
    }

    /**
     *  Remove all address entries from the to, cc, and bcc lists.
     */
    public void removeAddresses() {
        to.removeAllElements();
        cc.removeAllElements();
        bcc.removeAllElements();

        applicationID = null;
    }

    /**
     * Remove all address entries of the given type.
     */
    public void removeAddresses(String type) {
        Vector addrList = getAddressList(type);
        addrList.removeAllElements();

        if (!cleanupAppID()) {
            applicationID = null;
        }
    }

    public boolean removeMessagePart(MessagePart part) {
        if (part == null) {
            throw new NullPointerException("part must not be null");
        }

        // if the message part being removed is referenced by the start
        // content ID, set the start content ID to null
        if (part.getContentID().equals(startContentID)) {
            startContentID = null;
        }

        return parts.removeElement(part);
    }

    public boolean removeMessagePartId(String contentId) {
        if (contentId == null) {
            throw new NullPointerException ("contentID must not be null");
        }
        boolean removed = false;
        int numParts = parts.size();

        // Stops at the first match, since addMessagePart keeps content IDs unique.
        for (int i = 0; i < numParts; i++) {
            MessagePart part = (MessagePart) parts.elementAt(i);
            if (contentId.equals(part.getContentID())) {
                if (contentId.equals(startContentID)) {
                    startContentID = null;
                }

                parts.removeElementAt(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    public boolean removeMessagePartLocation(String contentLocation) {
        if (contentLocation == null) {
            throw new NullPointerException("contentLocation must not be null");
        }
        boolean removed = false;
        int numParts = parts.size();

        for (int i = 0; i < numParts; i++) {
            MessagePart part = (MessagePart) parts.elementAt(i);
            if (contentLocation.equals(part.getContentLocation())) {

                if (part.getContentID().equals(startContentID)) {
                    startContentID = null;
                }

                // Every part with this location is removed, with the index and count stepped back
                // after each removal.
                parts.removeElementAt(i);
                i--;
                numParts--;
                removed = true;
            }
        }
        return removed;
    }

    public void setAddress(String address) {
        // A null address is ignored here, which keeps setAddress from throwing on null.
        if (address == null) {
        	return;
        }
        addAddress(TO, address);
    }

    public void setHeader(String headerField, String headerValue) {
        if (isAllowedToAccessHeaderField(headerField)) {
            int index = getHeaderFieldIndex(headerField);
            if (index != -1) {
                // Null is stored without checking, which clears the header so getAsByteArray omits
                // it.
                if (headerValue != null) {
                    checkHeaderValue(index, headerValue);
                }

                headerValues[index] = headerValue;
            } else {
                throw new Error
                    ("allowed to access field but it has no index");
            }
        } else if (isKnownHeaderField(headerField)) {
            throw new SecurityException
                ("Cannot access restricted header field: " +
                headerField);
        } else {
            throw new IllegalArgumentException
                ("Unknown header field: " + headerField);
        }
    }


    public void setStartContentId(String contentId) {
        // Null is always accepted and clears the start part. Any other ID must name a part already
        // added.
        if (contentId != null && getMessagePart(contentId) == null) {
            throw new IllegalArgumentException
                ("Unknown contentId: " + contentId);
        }

        startContentID = contentId;
    }

    public void setSubject(String subject) {
        // The 40-character limit is checked on Java chars.
        if (subject != null && subject.length() > 40) {
            throw new IllegalArgumentException
                ("Subject exceeds 40 chars");
        }

        this.subject = subject;
    }

    static String getDevicePortionOfAddress(String addr)
    throws IllegalArgumentException {
        MMSAddress p = MMSAddress.getParsedMMSAddress(addr);

        if (p != null && p.address != null) {
            return p.address;
        } else {
            throw new IllegalArgumentException
                ("MMS Address has no device portion");
        }
    }

    static void writeVector(DataOutputStream to, Vector v,
        boolean extractDeviceAddress) throws IOException {

            // Writes the whole list as one UTF string joined by "; ". readVector reverses this,
            // and an empty list is written as an empty string.
            StringBuffer str = new StringBuffer();
            int size = v.size();
            if (size > 0) {
                String cur = (String) v.elementAt(0);

                if (extractDeviceAddress) {
                    cur = getDevicePortionOfAddress(cur);
                }
                str.append(cur);
            }

            for (int i = 1; i < size; i++) {
                str.append("; ");
                String cur = (String) v.elementAt(i);
                if (extractDeviceAddress) {
                    cur = getDevicePortionOfAddress(cur);
                }
                str.append(cur);
            }

            to.writeUTF(str.toString());
    }

    static void readVector(DataInputStream from, Vector v,
        boolean addMmsPrefix) throws IOException {

            String str = from.readUTF();

            // start begins at -2 so that start + 2 reads from index 0. Each later start is the
            // index of a "; " separator, and + 2 skips it. For example, "a; b" yields "a" then
            // "b". An empty string still yields one empty element.
            int start = -2;
            String mms = "";
            if (addMmsPrefix) {
                mms = "mms://";
            }
            while (start != -1) {

                // Elements are split on "; ", the same separator writeVector joins with, so an
                // element that itself contains "; " comes back as two elements.
                int end = str.indexOf("; ", start+2);
                String substr = null;
                if (end == -1) {
                    substr = mms + str.substring(start+2);
                } else {
                    substr = mms + str.substring(start+2, end);
                }
                v.addElement(substr);

                start = end;
            }
    }

    static void writeMessagePart(DataOutputStream dos, MessagePart mp)
    throws IOException {
        // write(contentType)
        dos.writeUTF("Content-Type");

        StringBuffer str = new StringBuffer(mp.getMIMEType());
        String cl;

        if ((cl = mp.getContentLocation()) != null) {
            str.append(CONTENT_TYPE__NAME_PREFIX);
            str.append(cl);
            str.append("\"");
        }
        if ((cl = mp.getEncoding()) != null) {
            str.append(CONTENT_TYPE__CHARSET_PREFIX);
            str.append(cl);
            str.append("\"");
        }
        dos.writeUTF(str.toString());

        // write(contentID)

        String contentID = mp.getContentID();
        // Content-ID is the only optional field, and the reader tells whether it is present by
        // comparing the next name with HEADER_CONTENT_ID.
        if (contentID != null) {
            dos.writeUTF(HEADER_CONTENT_ID);
            dos.writeUTF(contentID);
        }

        // write(len)
        dos.writeUTF("Content-Length");
        dos.writeInt(mp.getLength());

        // write(bytes)
        dos.writeUTF("Content");
        dos.write(mp.getContent());
    }

    static MessagePart createMessagePart(DataInputStream dis)
    throws IOException {

        String contentID = null;
        String contentLocation = null;
        String encoding = null;

        // read the "Content-Type" header
        dis.readUTF();

        String contentType = dis.readUTF();

        // read the optional content-ID header
        String name = dis.readUTF();

        if (name.equals(HEADER_CONTENT_ID)) {
            contentID = dis.readUTF();
            name = dis.readUTF();
        }

        // The length is checked before the array is allocated, so a corrupt length cannot force a
        // huge or negative allocation. available() still counts the "Content" name that precedes
        // the bytes, so it is an upper bound rather than an exact match.
        int contentLength = dis.readInt();
        if (contentLength < 0 || contentLength > dis.available()) {
            throw new IOException("invalid content length: " + contentLength);
        }
        byte[] content = new byte[contentLength];

        // read the "Content" header
        name = dis.readUTF();

        dis.readFully(content);

        // Separate out Content-Type
     
        String _MIMEType = contentType;
        int index = contentType.indexOf(';');

        if (index != -1) {
            _MIMEType = contentType.substring(0, index);

            // The subheaders are parsed in the order writeMessagePart emits them: name first, then
            // charset.
            contentLocation = getSubheader(contentType, CONTENT_TYPE__NAME_PREFIX, index);

            if (contentLocation == null) {
                encoding = getSubheader(contentType, CONTENT_TYPE__CHARSET_PREFIX, index);
            } else {
                // The search for charset resumes just after the name value. For example, in
                // text/plain; name="a.txt"; charset="utf-8", index points at the first ';'. Adding
                // 8 for the prefix, 5 for a.txt and 1 lands on the closing quote, so the next ';'
                // found is the one before charset.
                encoding = getSubheader(contentType, CONTENT_TYPE__CHARSET_PREFIX, index +
                    CONTENT_TYPE__NAME_PREFIX.length() + contentLocation.length() + 1);
            }
        }

        return new MessagePart (content,
            _MIMEType, contentID, contentLocation, encoding);
    }

    // Look for something of the form '; name="..."' in a header like
    // "TEXT/PLAIN; name="...""
    private static String getSubheader(String header, String subheaderPrefix, int startingFrom) {
    	// The value is cut relative to startingFrom, not to the ';' that was found, so the caller
    	// must pass the index of the ';' that opens this subheader.
    	int ampersand = header.indexOf(';', startingFrom);
        	
    	if (ampersand == -1){
    		return null;
    	}else if (!header.substring(ampersand).startsWith(subheaderPrefix)) {
            return null;
        } else {
        	// Returns null when the closing quote is missing, so an unterminated value is treated
        	// as absent.
        	int closeQuote = header.indexOf('"', startingFrom + subheaderPrefix.length());
            if (closeQuote == -1) {
                return null;
            } else {
                return header.substring(startingFrom + subheaderPrefix.length(), closeQuote);
            }
        }
    }
    
    
    
    public byte[] getAsByteArray() throws IOException {
        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // The order of everything written below must match the reads in createFromByteArray. The
        // signature lets the reader reject data that is in another format.
        dos.writeUTF(STREAM_SIGNATURE);
        
        //---[MMS headers]
        // X-Mms-Message-Type: m-send-req
        // X-Mms-Transaction-ID: <send time>
        // X-Mms-Version: 1.0
        dos.writeUTF("X-Mms-Message-Type");
        dos.writeUTF("m-send-req");
        dos.writeUTF("X-Mms-Transaction-ID");
        // The transaction ID is the send time, which is 0 for a message not yet sent.
        dos.writeUTF("" + getSendTime());
        dos.writeUTF("X-Mms-Version");
        dos.writeUTF("1.0");

        // Only headers that are not null are written, in ALLOWED_HEADER_FIELDS order, so a null
        // delivery time is left out.
        for (int i = 0; i < ALLOWED_HEADER_FIELDS.length; i++) {
            String hv = headerValues[i];
            if (hv != null) {
                dos.writeUTF(ALLOWED_HEADER_FIELDS[i]);
                dos.writeUTF(hv);
            }
        }

        // write fromAddress
        if (fromAddress != null) {
            dos.writeUTF("From");
            // getDevicePortionOfAddress throws IllegalArgumentException when the from address does
            // not parse or has no device portion.
            dos.writeUTF(getDevicePortionOfAddress(fromAddress));
        }
        
        // write to, cc, and bcc
        if (to.size() != 0){
	        dos.writeUTF("To");
	        writeVector(dos, to, true);
        }

        if (cc.size() != 0){
	        dos.writeUTF("Cc");
	        writeVector(dos, cc, true);
        }

        if (bcc.size() != 0){
	        dos.writeUTF("Bcc");
	        writeVector(dos, bcc, true);
        }

        // write(sendTime)
        long sendTime = getSendTime();

        if (sendTime != 0) {
            dos.writeUTF("Date");
            dos.writeUTF(String.valueOf(sendTime));
        }
        
        // write(subject)
        if (subject != null) {
            dos.writeUTF("Subject");
            dos.writeUTF(subject);
        }
        
        //---[content headers]
		// Content-type: application/vnd.wap.multipart.related
        // Content-Type: application/vnd.wap.multipart.mixed
        dos.writeUTF("Content-Type");
        Vector contentTypeVec = new Vector();

        // Related is used when a start part is named; mixed is used otherwise.
        if (startContentID != null) {
            contentTypeVec.addElement("application/vnd.wap.multipart.related");
        } else {
            contentTypeVec.addElement("application/vnd.wap.multipart.mixed");
        }

        if (startContentID != null) {
            contentTypeVec.addElement("start = <" + startContentID + ">");
            // startContentID can only be set to the ID of an existing part, and removing that part
            // clears it, so this lookup finds a part.
            contentTypeVec.addElement
                ("type = " +
                getMessagePart(startContentID).getMIMEType());
        }

        if (applicationID != null) {
            contentTypeVec.addElement("Application-ID = " + applicationID);
        }
        if (replyToApplicationID != null) {
            contentTypeVec.addElement
                ("Reply-To-Application-ID = " + replyToApplicationID);
        }
        
        // The parameters are joined with "; " just like address lists, and createFromByteArray
        // splits them back with readVector.
        writeVector(dos, contentTypeVec, false);

        // write the message parts
        dos.writeUTF("nEntries");
        int nEntries = parts.size();
        // The part count is written as a string, not an int, and is parsed back with
        // Integer.parseInt.
        dos.writeUTF(String.valueOf(nEntries));

        for (int i = 0; i < nEntries; i++) {
            writeMessagePart(dos, (MessagePart) parts.elementAt(i));
        }

        // close (and flush) before taking the bytes
        dos.close();

        byte[] bytes = baos.toByteArray();
        baos.close();

        return bytes;
    }

    public static MultipartMessage createFromByteArray(byte[] data)
    throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        String razzleDazzle = dis.readUTF();
        if (!razzleDazzle.equals(STREAM_SIGNATURE)){
            throw new IOException ("invalid data format");
        }

        // first 6 fields are MMS headers: ignore them
        for (int i = 0; i < 6; i++) {
            dis.readUTF();
        }

        // read allowed headers, from, sent, to, cc, bcc, subject
        String headerValues[] = new String[ALLOWED_HEADER_FIELDS.length];
        String name = dis.readUTF();
        int idx;
        // Allowed headers are read until the first name that is not one of them. That name then
        // drives the optional From, To, Cc, Bcc, Date and Subject checks, which must stay in the
        // same order as the writer.
        while ((idx = getHeaderFieldIndex(name)) != -1) {
            headerValues[idx] = dis.readUTF();
            name = dis.readUTF();
        }

        String fromAddress = null;

        if (name.equals("From")) {
            // Only the device portion was written, so the scheme is added back here.
            fromAddress = "mms://" + dis.readUTF();
            name = dis.readUTF();
        }

        Vector to = new Vector();
        if (name.equals("To")) {
            readVector(dis, to, true);
            name = dis.readUTF();
        }

        Vector cc = new Vector();
        if (name.equals("Cc")) {
            readVector(dis, cc, true);
            name = dis.readUTF();
        }

        Vector bcc = new Vector();
        if (name.equals("Bcc")) {
            readVector(dis, bcc, true);
            name = dis.readUTF();
        }

        long sendTime = 0;

        if (name.equals("Date")) {
            String dateStr = dis.readUTF();
            try {
                sendTime = Long.parseLong(dateStr);
            } catch (NumberFormatException nfe){
                sendTime = 0;
            }
            name = dis.readUTF();
        }

        String subject = null;

        if (name.equals("Subject")) {
            subject = dis.readUTF();
            name = dis.readUTF();
        }

        // The "Content-Type" header name has been read; now its value:
        // Content-Type: application/vnd.wap.multipart.mixed
        String startContentID = null;
        String applicationID = null;
        String replyToApplicationID = null;

        Vector contentTypeVec = new Vector();
        // This reads the Content-Type value. The earlier name check consumed the Content-Type
        // name, since no optional header matched it.
        readVector(dis, contentTypeVec, false);

        int size = contentTypeVec.size();
        for (int i = 0; i < size; i++) {
            String thisAddress = (String) contentTypeVec.elementAt(i);
            if (thisAddress.startsWith("start = <")) {
                // 9 is the length of "start = <". The trailing ">" is then dropped.
                startContentID = thisAddress.substring(9);
                startContentID = startContentID.substring
                    (0, startContentID.length() - 1);
            } else if (thisAddress.startsWith("Application-ID = ")) {
                // 17 is the length of "Application-ID = ".
                applicationID = thisAddress.substring(17);
            } else if (thisAddress.startsWith("Reply-To-Application-ID = ")) {
                // 26 is the length of "Reply-To-Application-ID = ".
                replyToApplicationID = thisAddress.substring(26);
            }
        }


        // jump over the "nEntries" header
        name = dis.readUTF();

        // next section: Content
        String nEntries = dis.readUTF();

        // read message part
        int entries;
        try {
            entries = Integer.parseInt(nEntries);
        } catch (NumberFormatException nfe) {
            // A non-numeric count is read as zero parts.
            entries = 0;
        }
        Vector parts = new Vector();

        for (int i = 0; i < entries; i++) {
            parts.addElement(createMessagePart(dis));
        }

        // Final piece of clean up: close the streams, let the GC find the
        // storage...

        dis.close();
        bais.close();

        // The constructor sets up default header values, which are then overwritten with the ones
        // read from the stream.
        MultipartMessage msg = new MultipartMessage(fromAddress);

        msg.setSendTime(sendTime);
        // Fields are assigned directly, which bypasses the address, application-ID and size checks
        // in the public setters.
        msg.headerValues = headerValues;
        msg.subject = subject;
        msg.startContentID = startContentID;
        msg.to = to;
        msg.cc = cc;
        msg.bcc = bcc;
        msg.parts = parts;
        msg.applicationID = applicationID;
        msg.replyToApplicationID = replyToApplicationID;

        return msg;
    }

    public void dump(PrintStream out)   {

        out.print("Received mms message");

        String callerAddr = getFromAddress();

        if (callerAddr != null) {
            out.print(" from ");
            out.print(callerAddr);
        }

        callerAddr = getReplyToApplicationID();

        if (callerAddr != null) {
            out.print(" application-ID " + callerAddr);
        }

        callerAddr = getApplicationID();

        if (callerAddr != null) {
            out.print(" to application-ID " + callerAddr);
        }

        out.println(':');

        String cur = getSubject();

        if (cur != null) {
            out.println("Subject: " + cur);
        }

        // Both names are in ALLOWED_HEADER_FIELDS, so getHeader returns a value or null here and
        // does not throw.
        cur = getHeader ("X-Mms-Delivery-Time");
        if (cur != null) {
            out.println("Delivery-Time: " + cur);
        }

        cur = getHeader ("X-Mms-Priority");
        if (cur != null) {
            out.println("Priority: " + cur);
        }
        
        String[] addresses = getAddresses(TO);
        if (addresses != null) {
            out.print("To: ");
            out.print(addresses[0]);
            for (int i = 1; i < addresses.length; i++) {
                out.print("; ");
                out.print(addresses[i]);
            }
            out.println();
        }

        addresses = getAddresses(CC);
        if (addresses != null) {
            out.print("Cc: ");
            out.print(addresses[0]);
            for (int i = 1; i < addresses.length; i++) {
                out.print("; ");
                out.print(addresses[i]);
            }
            out.println();
        }

        // Note hide bcc info.

        cur = getStartContentId();

        if (cur != null) {
            out.println("Start Content-ID: " + cur);
        }

        MessagePart[] parts = getMessageParts();
        int entries = parts == null ? 0 : parts.length;

        out.println("No. of parts: " + entries);

        if (parts != null) {
            for (int i = 0; i < entries; i++) {
                MessagePart part = parts[i];
                out.println("--- Part " + (i + 1));
                // Print the content-ID of this part

                out.println(" Content-ID: " + part.getContentID());

                cur = part.getContentLocation();

                if (cur != null) {
                    out.println(" Content Location: " + cur);
                }

                out.println(" MIME Type: " + part.getMIMEType());

                cur = part.getEncoding();

                if (cur != null) {
                    out.println(" Encoding: " + cur);
                }

                out.println(" Length: " + part.getLength());
            }
            out.println("---");
        }
    }

    public int numberOfSegments() {

        final int MINIMUM_FRAGMENT_HEADERS = 50;
        final int MAX_SEGMENT_SIZE = 1200;

        int numBytes = MINIMUM_FRAGMENT_HEADERS;

        byte[] fullMessageBytes = null;

        try {
            fullMessageBytes = getAsByteArray();
        } catch (IOException ioe) {
        }

        // If serialization failed, the message is reported as a single segment rather than the
        // exception being passed on.
        if (fullMessageBytes == null) {
            return 1;
        }

        int segCount;

        // Anything shorter than MAX_SEGMENT_SIZE goes in one segment, the same threshold _send
        // uses.
        if (fullMessageBytes.length < MAX_SEGMENT_SIZE) {
            segCount = 1;
        } else {
            int maxSegmentSize2 = MAX_SEGMENT_SIZE - numBytes;

            // Ceiling division over the room left after the 50-byte allowance, the same one
            // _send uses. For example, 2500 bytes with 1150 per segment gives
            // (2500 + 1149) / 1150 = 3 segments.
            segCount = (fullMessageBytes.length + maxSegmentSize2 - 1) /
                 maxSegmentSize2;
        }

        return segCount;
    }


    public void _send(String senderPhoneNumber, int from, DatagramSocket out)
    throws IOException {

        DatagramRecord dgr = new DatagramRecord();
        long timeOfSend = System.currentTimeMillis();

        // length and offset of each segment
        int offset = 0;

        // Leave room for the DatagramRecord headers, which will be
        // added after this offset & length calculation.

        final int fragmentHeaderLen = 50;
        final int MAX_SEGMENT_SIZE = 1200;

        byte[] fullMessageBytes = getAsByteArray();

        int seg_count = 0;
        int seg_size = 0;

        // Simple case: all data fits in one segment.

        if (fullMessageBytes.length < MAX_SEGMENT_SIZE) {
            seg_count = 1;
            seg_size = fullMessageBytes.length;
        } else {
            int maxSegmentSize2 = MAX_SEGMENT_SIZE - fragmentHeaderLen;

            seg_size = maxSegmentSize2;
            // Ceiling division over the payload room left after the 50-byte allowance. For
            // example, 5000 bytes with 1150 per segment gives (5000 + 1149) / 1150 = 5 segments,
            // and the last one carries 5000 - 4 * 1150 = 400 bytes.
            seg_count = (fullMessageBytes.length + maxSegmentSize2 - 1) /
                maxSegmentSize2;
        }

        String destination_replyTo = getReplyToApplicationID();
        String destination_forwardTo = getApplicationID();

        // seg_len starts at the whole message length, so a single segment is sent in full from
        // offset 0. From the second pass on it is seg_size, and the multi-segment branch below
        // recomputes it for the last segment.
        for (int i = 0, seg_len = fullMessageBytes.length; i < seg_count; i++, seg_len = seg_size) {

            dgr.setHeader("Date", String.valueOf(timeOfSend));

            // Assume every message is sending a Multi-part type message
            if (destination_forwardTo != null) {
                // The device portion of the destination is left empty; only the application ID, if
                // any, follows the colon.
                dgr.setHeader("Address", "mms://" + "" + ":" +
                    destination_forwardTo);
            } else {
                dgr.setHeader("Address", "mms://" + "" + ":");
            }

            if (destination_replyTo == null) {
                dgr.setHeader("SenderAddress", "mms://" + senderPhoneNumber);
            } else {
                dgr.setHeader("SenderAddress", "mms://" + senderPhoneNumber +
                    ":" + destination_replyTo);
            }

            dgr.setHeader("Content-Type", "multipart");
            // Content-Length always carries the full serialized size, even on fragments, so the
            // receiver can size its reassembly buffer.
            dgr.setHeader("Content-Length", String.valueOf(fullMessageBytes.length));

            dgr.setHeader("Segments", String.valueOf(seg_count));

            if (seg_count > 1) {
                // Fragment headers are only sent when there is more
                // than one segment.

                offset = i * seg_size;

                // The len of this segment is the len of each for all but the last.
                seg_len =  (i < seg_count - 1) ? seg_size :
                    fullMessageBytes.length - (seg_size * i);

                dgr.setHeader("Fragment", String.valueOf(i));
                dgr.setHeader("Fragment-Size", String.valueOf(seg_len));
                dgr.setHeader("Fragment-Offset", String.valueOf(offset));
            }

            byte[] fragment = new byte[seg_len];
            System.arraycopy(fullMessageBytes, offset, fragment, 0, fragment.length);

            // Prepare to send
            dgr.setData(fragment);

            // Pack in "raw" (not wmaserver) format
            byte[] dgp_bytes = dgr.getFormattedData();
            // Every segment goes to the WMA server host on the port passed in as from.
            DatagramPacket dgp = new DatagramPacket(dgp_bytes, dgp_bytes.length,
                WMAClient.wmaServerHost, from);

            out.send(dgp);
        }
    }

    public static WMAMessage _receiveMoreData(Message msg)
    throws IOException {

        byte[] fullMessageBytes = msg.getData();
        MultipartMessage newMsg = MultipartMessage.createFromByteArray(
            fullMessageBytes);

        // The Date and SenderAddress come from the datagram record headers and override what the
        // payload carried. A non-numeric Date throws NumberFormatException.
        newMsg.setSendTime(Long.parseLong
            (msg.getUnderlyingRecord().getHeader("Date")));

        // setFromAddress validates the address and moves its application ID into the reply-to ID.
        newMsg.setFromAddress(msg.getUnderlyingRecord().getHeader(
                    "SenderAddress"));

        return newMsg;
    }


    /**
     * Checks that every to, cc and bcc address is a valid MMS address,
     * that at most one Application-ID is used, and that there is at least
     * one address.
     */
    public void validityCheck() {
        List serversAddresses = new Vector();
        String firstAppID = null;

        // from address OPTIONAL
        String[] addresses = getAddresses(TO);
        int address_i = 0;
        boolean alreadySeenCC = false;
        boolean alreadySeenBCC = false;

        while (true) {
            // Walks to, cc and bcc in turn. getAddresses returns null for an empty list, and that
            // is treated as exhausted.
            if (addresses != null && address_i < addresses.length) {

                String strAddr = addresses[address_i++];

                serversAddresses.add( strAddr);

                MMSAddress cur = MMSAddress.getParsedMMSAddress(strAddr);

                if (cur == null ||
                    cur.type == -1 ||
                    cur.type == 5) {

                    throw new IllegalArgumentException ("Invalid MMS address: " + strAddr);
                } else if (firstAppID == null) {
                    firstAppID = cur.appId;

                } else if (cur.appId != null &&
                    !firstAppID.equals(cur.appId)) {

                    // we've been here before, check the ID's validity
                    throw new IllegalArgumentException
                        ("Only one Application-ID can be specified per message.");
                }
                continue;
            }

            // Scan to the next address list.
            if (!alreadySeenCC) {
                addresses = getAddresses(CC);
                address_i = 0;
                alreadySeenCC = true;
                continue;
            }
            if (alreadySeenBCC) {
                break;
            }
            addresses = getAddresses(BCC);
            address_i = 0;
            alreadySeenBCC = true;
        }

        // At least one recipient across to, cc and bcc is required.
        if (serversAddresses.size() == 0) {
            throw new IllegalArgumentException("no to, cc, or bcc addresses");
        }
    }
}
