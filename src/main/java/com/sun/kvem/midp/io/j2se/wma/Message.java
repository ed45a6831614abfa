package com.sun.kvem.midp.io.j2se.wma;

import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;
import com.sun.kvem.midp.io.j2se.wma.common.TextEncoder;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * This class represents either a SMS or a CBS message, depending on the address.
 * It occasionally will be partial (part of a fragmented message).
 */
public class Message implements WMAMessage {
    public static final String UCS2_ENCODING = "ucs2";
    public static final String GSM7BIT_ENCODING = "gsm7bit";

    /** DatagramRecord representing header and data of message. */
    DatagramRecord record;

    /** Maximum size of user data (excluding length byte) */
    private static final int MAX_USERDATA_SIZE = 140;

    /** Length indicator of headers (this field uses 1 byte) */
    private static final int SIZE_HEADERLEN_FIELD = 1;
    /** Size of addressing (port) information. */
    private static final int SIZE_ADDRESSING_INFO = 6;
    /** Size of concatenation information. */
    private static final int SIZE_CONCATENTATION_INFO = 6;

    /** Ports that SMS messages may not be sent to. */
    public final static int[] SMS_RESTRICTED_PORTS = {
        2805,
        2923,
        2948,
        2949,
        5502,
        5503,
        5508,
        5511,
        5512,
        9200,
        9201,
        9202,
        9203,
        9207,
        49996,
        49999
    };

    /** 
     * Constructs message from byte array for sending.
     * All headers set to defaults: only header
     * needed is Content-Type which defaults to "binary".
     * @param bytes, array of bytes to send out.
     * @exception NullPointerException, thrown if byte array is null.
     */
    public Message(byte [] bytes) {
        // A null array is refused before any record is built.
        if (null == bytes) {
            throw new NullPointerException();
        }
        this.record = new DatagramRecord();
        record.setData(bytes);
        record.setHeader("Content-Type", "binary");
        record.setHeader("Content-Length", String.valueOf(bytes.length));
        record.setHeader("Segments", "1");
    }

    /** 
     * Constructs SMS from string for sending.
     * All headers set to defaults: only header
     * needed is Content-Type which defaults to "text".
     * @param text, string containing text to send out.
     * @exception NullPointerException, thrown if string is null.
     */
    public Message(String text) {
        if (null == text) {
            throw new NullPointerException();
        }
        this.record = new DatagramRecord();
        byte[] textBytes = TextEncoder.toByteArray(text);
        
        // try to encode text as GSM7bit
        byte[] encodedText = TextEncoder.encode(textBytes);
        if (encodedText != null) {
            // successful encoding: use encoded text
            textBytes = encodedText;
            record.setHeader("Text-Encoding", GSM7BIT_ENCODING);
        } else {
            // unable to encode text in GSM 7bit; send raw
            record.setHeader("Text-Encoding", UCS2_ENCODING);
        }
        record.setData(textBytes);
        record.setHeader("Content-Type", "text");
        record.setHeader("Content-Length", String.valueOf(textBytes.length));
        record.setHeader("Segments", "1");
    }


    /** Constructs message from DatagramRecord for receiving. */
    public Message(DatagramRecord record) {
        this.record = record;
    }

    /**
     * Returns underlying DatagramRecord representing header and data 
     * of this message.
     * @return underlying DatagramRecord
     */
    public DatagramRecord getUnderlyingRecord() {
        return record;
    }

    /** 
     * Sets "fake" calling address of this SMS.
     * Has no effect on CBS.
     * @param address, a valid URI identifying the sender.
     */
    public void setFromAddress(String address) {
        if (isSMS()) {
            // Only written while no CBSAddress header is present, so the sender of a CBS message
            // stays unset.
            record.setHeader("SenderAddress", address);
        }
    }

    /**
     * Return fake calling address of this SMS.
     * @return address identifying the sender.
     */
    public String getFromAddress() {
        if (isSMS()) {
            return record.getHeader("SenderAddress");
        } else {
            return null;
        }
    }

    /** 
     * Sets URI specifier of destination.
     * @param address, URI specifier of destination
     */
    public void setToAddress(String address) {
        if (address.startsWith("cbs://")) {
            record.setHeader("CBSAddress", address);
        } else {
            record.setHeader("Address", address);
        }
    }

    /** 
     * Returns URI specifier of destination.
     * @return URI specifier of destination
     */
    public String getToAddress() {
        // CBSAddress takes precedence, so once it is set the Address header is never returned.
        String toAddress = record.getHeader("CBSAddress");

        if (toAddress == null) {
            // will only be null if SMS
            toAddress = record.getHeader("Address");
        }
        return toAddress;
    }

    /**
     * Sets sender port. Simply changes the port number after the last
     * colon in the "from" URI, and adds a colon at the end if port 
     * doesn't exist. Has no effect if there is no "from" URI.
     * @param port, sender port number.
     */
    public void setFromPort(int port) {
        String id = getFromAddress();

        if (id != null) {
            int colonIndex = id.lastIndexOf(':');

            if (colonIndex > 5) {
                setFromAddress(id.substring(0, colonIndex + 1) + port);
            } else {
                setFromAddress(id + ":" + port);
            }
        }
    }

    /** 
     * Returns sender port. Extracts port number from the end of
     * "from" URI. Returns -1 if no "from" URI or port.
     * @return sender port number or -1 if no "from" URI
     */
    public int getFromPort() {
        String id = getFromAddress();

        if (id != null) {
            // A colon at index 5 or earlier is not a port, so -1 is returned. Text after the port
            // colon that is not a number makes parseInt throw NumberFormatException.
            int colonIndex = id.lastIndexOf(':');

            if (colonIndex > 5) {
                return Integer.parseInt(id.substring(colonIndex + 1));
            }
        }
        return -1;
    }

    /**
     * Sets destination port. Simply changes the port number after the last
     * colon in the "to" URI, and adds a colon at the end if port doesn't exist.
     * Has no effect if there is no "to" URI.
     * @param port, destination port number.
     */
    public void setToPort(int port) {
        String id = getToAddress();

        if (id != null) {
            // The rebuilt address keeps its scheme, so setToAddress files it under the same header
            // and an SMS stays an SMS and a CBS stays a CBS.
            int colonIndex = id.lastIndexOf(':');

            if (colonIndex > 5) {
                setToAddress(id.substring(0, colonIndex + 1) + port);
            } else {
                setToAddress(id + ":" + port);
            }
        }
    }

    /** 
     * Returns destination port.  Extracts port number from the end of
     * "to" URI. Returns -1 if no "to" URI or port.
     * @return destination port number or -1 if no "to" URI.
     */
    public int getToPort() {
        String id = getToAddress();

        if (id != null) {
            int colonIndex = id.lastIndexOf(':');

            if (colonIndex > 5) {
                return Integer.parseInt(id.substring(colonIndex + 1));
            }
        }
        return -1;
        
    }

    public byte[] getData() {
        return record.getData();
    }
    
    /**
     * Sets time of transmission of this SMS. Only valid if the
     * underlying record is for an SMS.
     * @param sendTime, time of transmission in ms from epoch.
     */
    public void setSendTime(long sendTime) {
        if (isSMS()) {
            record.setHeader("Date", String.valueOf(sendTime));
        }
    }

    /** 
     * Returns time of transmission of this SMS.
     * Only valid if the underlying record is for an SMS.
     * @return send time of SMS in ms from epoch or "0" if unspecified
     *         or a CBS message
     */
    public long getSendTime() {
        // CBS messages and an unset Date header both give 0, which _send treats as "stamp with the
        // current time".
        long sendTime = 0;

        if (isSMS()) {
            String sendTimeString = record.getHeader("Date");
            if (sendTimeString != null) {
                sendTime = Long.parseLong(record.getHeader("Date"));
            }
        }
        return sendTime;
    }
    
    /** 
     * Returns if data is text.
     * @return true if message contains text
     */
    public boolean isText() {
        String contentType = record.getHeader("Content-Type");
        // A record without a Content-Type header makes this throw NullPointerException. The byte
        // and text constructors always set it, but the record constructor does not.
        return contentType.equals("text");
    }

    /** 
     * Returns if message is SMS.
     * @return true if message is SMS, false if CBS.
     */
    public boolean isSMS() {
        String id = record.getHeader("CBSAddress");
        return (id == null);
    }

    /** 
     * Returns if message is fragmented.
     * @return true if this is a fragmented message
     */
    public boolean isFragmented() {
        // Needs a Segments header, because parseInt of a missing value throws
        // NumberFormatException.
        return getNumSegments() != 1;
    }
    
    /**
     * Adds a previous message fragment to this one.
     * @param previousFragment, previous fragment.
     * @return result of adding the fragment's data to the underlying record
     * @exception IOException, if incorrect addition has been done.
     */
    public boolean addPreviousFragment(Message previousFragment)
    throws IOException {
        DatagramRecord fragmentRecord = null;

        if (previousFragment != null) {
            // A null fragment is passed on to addData as a null record.
            fragmentRecord = previousFragment.record;
        }
        return record.addData(fragmentRecord);
    }

    /**
     * Sets the encoding for a text SMS.
     * @param textEncoding
     *     the text encoding to use, must be UCS2_ENCODING or 
     *     GSM7BIT_ENCODING, otherwise IllegalArgumentException is thrown
     */
    public void setTextEncoding(String textEncoding) {
        // Any accepted encoding also marks the content as text.
        if (textEncoding.equals(UCS2_ENCODING) ||
            textEncoding.equals(GSM7BIT_ENCODING)) {
                record.setHeader("Content-Type", "text");
                record.setHeader("Text-Encoding", textEncoding);
        } else {
            throw new IllegalArgumentException ("Encoding " + textEncoding + 
                                                " is not supported");
        }
    }

    /** 
     * Returns the Text Encoding for a text data
     * @return text encoding
     */
    public String getTextEncoding() {
        return record.getHeader("Text-Encoding");
    }

    /** 
     * Sets size of data to transmit. The previous size is kept as
     * the fragment size. The inital default value is all of the data.
     * @param contentLength, number of bytes to send.
     */
    public void setContentLength(int contentLength) {
        // Order matters here. The old Content-Length is saved as Fragment-Size before it is
        // overwritten.
        record.setHeader("Fragment-Size", record.getHeader("Content-Length"));
        record.setHeader("Content-Length", String.valueOf(contentLength));
    }

    /** 
     * Get size of data to transmit. 
     * @return actual number of bytes in data to transmit
     */
    public int getContentLength() {
        return Integer.parseInt(record.getHeader("Content-Length"));
    }

    /** 
     * Sets number of segments within the fragment message. Only useful
     * if fragmented.
     */
    public void setNumSegments(int numSegments) {
        record.setHeader("Segments", String.valueOf(numSegments));
    }

    /** 
     * Returns number segments within the fragment message. Only useful
     * if fragmented.
     * @return number of segments in fragmented message
     */
    public int getNumSegments() {
        return Integer.parseInt(record.getHeader("Segments"));
    }

    /** 
     * Sets fragment number within the fragment message. Only useful
     * if fragmented.
     * @param fragmentNum, fragment number of fragment of message
     */
    public void setFragmentNum(int fragmentNum) {
        record.setHeader("Fragment", String.valueOf(fragmentNum));
    }

    /** 
     * Returns fragment number within the fragment message. Only useful
     * if fragmented. 
     * @return number of fragment or -1 if not fragmented message
     */
    public int getFragmentNum() {
        String fragmentNum = record.getHeader("Fragment");

        if (fragmentNum != null) {
            return Integer.parseInt(fragmentNum);
        } else {
            return -1;
        }
    }

    /** 
     * Sets size of fragment data in fragmented message. Only useful if
     * this is a fragmented SMS.
     * @param fragmentSize, number of data bytes in this message fragment
     */
    public void setFragmentSize(int fragmentSize) {
        record.setHeader("Fragment-Size", String.valueOf(fragmentSize));
    }

    /** 
     * Returns size of fragment data fragmented message. Only useful if
     * this is a fragmented SMS.
     * @return number of bytes of data in this fragmented message, or 0 if unset
     */
    public int getFragmentSize() {
        String fragmentSize = record.getHeader("Fragment-Size");

        if (fragmentSize != null) {
            return Integer.parseInt(fragmentSize);
        } else {
            return 0;
        }
    }

    /** 
     * Sets byte offset of fragment within fragmented message. Only 
     * useful if this is a fragmented SMS. This defaults to zero.
     * @param offset, byte offset of fragment to begin at
     */
    public void setFragmentOffset(int offset) {
        record.setHeader("Fragment-Offset", String.valueOf(offset));
    }

    /**
     * Returns byte offset of fragment within fragmented message. Only 
     * useful if this is a fragmented SMS. 
     * @return byte offset of this fragment's data
     */
    public int getFragmentOffset() {
        String fragmentOffset = record.getHeader("Fragment-Offset");

        if (fragmentOffset != null) {
            return Integer.parseInt(fragmentOffset);
        } else {
            return 0;
        }
    }

    /**
     * Gets raw data ([packed] header + data)
     *
     * @return byte[] raw data.
     */
    public byte[] getRawData() {
        return record.getFormattedData();
    }

    /** 
     * Returns data of message as a String. Converts data 
     * to String only if this is a text message.
     * @return string representing data of message or string of
     *         pairs of hex chars if non-textual.
     */
    public String toString() {
        if (isText()) {
            String encoding = getTextEncoding();
            // Any encoding other than UCS2 is unpacked as GSM 7-bit. A missing encoding is shown
            // as plain bytes, just like UCS2.
            if ((encoding != null) && !(encoding.equals(UCS2_ENCODING))) {
                byte[] unpackedData = TextEncoder.decode(getData());
                return TextEncoder.toString(unpackedData);
            } else {
                return TextEncoder.toString(getData());
            }

        } else {
            byte[] data = getData();
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < data.length; i++) {
                if (i % 16 != 0) {
                    result.append(" ");
                }
                // Masking stops negative bytes from sign-extending. For example, byte -1 prints as
                // "FF" and 10 prints as "0A", 16 bytes to a line separated by spaces.
                int val = data[i] & 0xff;
                if (val < 0x10) {
                    result.append("0");
                }
                result.append(Integer.toHexString(val).toUpperCase());
                if (i % 16 == 15) {
                    result.append("\n");
                } 
            }
            return result.toString();
        }
    }

    /** 
     * Dumps contents of message and any header information
     * to the given stream.
     * @param out, stream to write SMS data and information to.
     */
    public void dump(PrintStream out) {
        out.print("Received ");
        // The first three characters are the scheme, "sms" or "cbs", so a destination address is
        // required here.
        out.print(getToAddress().substring(0, 3));
        out.print(" message");

        String fromAddress = getFromAddress();
        if (fromAddress != null) {
            out.print(" from ");
            out.print(fromAddress);
        }

        int port = getToPort();

        if (port != -1) {
            if (isSMS()) {
                out.print(" on port ");
            } else {
                // For CBS the number after the port colon is the message identifier.
                out.print(" with message identifier ");
            }
            out.print(port);
        }
        out.println(':');
        out.println(toString());
    }


    /**
     * Calculates the number of units (characters or bytes) that fit in
     * one message. Starts from the maximum user data size, reserving room
     * for the header length and addressing information if ports are used,
     * and for concatenation information if the data does not fit in a
     * single message.
     *
     * @param totalSize number of units in the data
     * @param dataSize bits per unit (7 for GSM 7-bit, 16 for UCS2, else 8)
     * @param withPorts true if the address carries a port
     * @return number of units per fragment
     */
    public static int calculateFragmentSize (int totalSize,  
                                              int dataSize, 
                                              boolean withPorts) { 
        int userDataSize;
        int fragmentSize;

        // start off assuming there is only one message chunk
        userDataSize = MAX_USERDATA_SIZE;

        // ports need a header: its length field plus addressing information
        if (withPorts) {
            userDataSize = userDataSize - SIZE_HEADERLEN_FIELD;
            userDataSize = userDataSize - SIZE_ADDRESSING_INFO;
        }

        // convert bytes of user data into units of dataSize bits
        fragmentSize = (userDataSize * 8) / dataSize;

        // Once the data needs more than one message, every fragment also carries concatenation
        // information, which shrinks the size. Without ports, 8-bit data drops from 140 to 140-1-6
        // = 133 bytes, GSM 7-bit from 160 to 152 and UCS2 from 70 to 66. With ports, 8-bit data
        // drops from 133 to 127.
        if (totalSize > fragmentSize) {

            // now we have to add the header for fragmentation
            if (MAX_USERDATA_SIZE == userDataSize) {
                // header length field not yet reserved
                userDataSize = userDataSize - SIZE_HEADERLEN_FIELD;
            }
            userDataSize = userDataSize - SIZE_CONCATENTATION_INFO;
            fragmentSize = (userDataSize * 8) / dataSize;
        }

        return fragmentSize;
    }

    /** 
     * Returns number of segments in message.
     */
    public int numberOfSegments() {
        int dataSize;
        int unitCount;
        int fragmentSize;
        int numberOfSegments = 1;
        byte [] data = getData();
        String address = getToAddress();
        // a second colon in the address means a port is given
        boolean withPorts = 
            (address.indexOf(":", address.indexOf(":") + 1) != -1);
        // count the units of the data according to its encoding
        if (isText()) {
            String termEnc = getTextEncoding();
            if (termEnc.equals(GSM7BIT_ENCODING)) {
                dataSize = 7; 
                unitCount = data.length; 
            } else {
                // UCS16
                dataSize = 16; 
                unitCount = data.length /2;
            }
        } else {
            dataSize = 8; 
            unitCount = data.length;
        }
        fragmentSize = calculateFragmentSize(unitCount, dataSize, 
                                             withPorts);
        // figure out number of fragments based on
        // the fragment size
        if (unitCount > fragmentSize) {
            numberOfSegments = 
                (unitCount + fragmentSize - 1) / fragmentSize;
        }
        // else numberOfSegments stays initialized as "1")
        return numberOfSegments;
    }

    /** 
     * Send this message to WMA server on port.
     * @param wmaServerHost, not used; the WMA client's server host is used
     * @param port, port of server to send message to
     * @param socket, socket used to send message.                                         
     * @exception IOException, thrown if sending fails
     * @exception IllegalArgumentException, thrown if data is too large
     */
    public void _send(String wmaServerHost, int port, 
                             DatagramSocket    socket)
    throws IOException {

        boolean withPorts = false;
        byte [] data = getData();
        int dataLength = data.length;
        int fragmentOffset = 0;
        String address = getToAddress();
        boolean isSMS = isSMS();
        boolean isText = isText();
        // default is binary except for text
        String contentType = isText ? "text" : "binary";
        String termEnc = getTextEncoding();
        long sendTime = getSendTime();

        // An SMS with no send time is stamped now. The time is also written back into the record,
        // because the single-segment path sends the record's own headers rather than the fragment
        // headers built below.
        if (sendTime == 0 && isSMS) {
            sendTime = System.currentTimeMillis();
            setSendTime(sendTime);
        }
        String sendTimeString = String.valueOf(sendTime);
        int dataSize;
        int unitCount;
        int fragmentSize;
        int numberOfSegments = 1;
        String numSegments;
        // a second colon in the address means a port is given
        withPorts = 
            (address.indexOf(":", address.indexOf(":") + 1) != -1);
        // count the units of the data according to its encoding
        if (isText) {
            if (termEnc.equals(GSM7BIT_ENCODING)) {
                dataSize = 7; 
                unitCount = dataLength; 
            } else {
                // UCS16
                dataSize = 16; 
                unitCount = dataLength/2;
            }
        } else {
            dataSize = 8; 
            unitCount = dataLength;
        }
        // figure out the fragment size
        fragmentSize = calculateFragmentSize(unitCount, dataSize, 
                                                    withPorts);
        // figure out number of fragments based on
        // the fragment size
        if (unitCount > fragmentSize) {
            // Ceiling division. For example, 300 binary bytes without ports at 133 per fragment
            // give (300+132)/133 = 3 segments.
            numberOfSegments = (unitCount + fragmentSize - 1) / fragmentSize;
        }
        // a message that is already a fragment must not be split again,
        // and at most 255 fragments are possible
        if (1 < numberOfSegments) { 

            // A message that already has a Fragment header was built as a single piece, so it is
            // refused when it would need splitting again.
            if (getFragmentNum() != -1) {
                // we have illegal fragment from user
                throw new IllegalArgumentException("Message fragment is " +
                                                   "too big");
            }
            // A fragment count has to fit in 255. For example, binary data without ports is
            // refused above 255*133 = 33915 bytes.
            if (unitCount > (255 * fragmentSize)) {
                throw new 
                    IllegalArgumentException ("Message requires more than 255 fragments");
            }
        }
        // convert the fragment size from units to bytes
        if (16 == dataSize) { 
            // 16 bit Unicode
            fragmentSize = fragmentSize *2;
        }

        // A single segment is sent as the record stands, with no Fragment, Fragment-Size or
        // Fragment-Offset headers added.
        if (1 == numberOfSegments) {
            // easy case
            // manually update the record as no fragment info given
            byte[] messageBytes = null;

            messageBytes = getRawData();
            socket.send(new DatagramPacket(messageBytes,
                                           messageBytes.length,
                                           WMAClient.wmaServerHost,
                                           port));
            return;
        }

        numSegments = String.valueOf(numberOfSegments);
        String contentLength = String.valueOf(data.length);

        // fragment
        for (int f = 0; f < numberOfSegments; f++) {
            int encodedFragmentSize;

            DatagramRecord fragmentRecord = new DatagramRecord();
            // Every fragment repeats the date, sender, address, content type, total Content-Length
            // and segment count, so each one can be handled on its own and rejoined by Fragment
            // and Fragment-Offset.
            fragmentRecord.setHeader("Date", sendTimeString);
            fragmentRecord.setHeader("SenderAddress", getFromAddress());
            if (isText) {
                // each fragment keeps the text encoding of the message
                fragmentRecord.setHeader("Text-Encoding", termEnc);
            }
            if (isSMS) {
                fragmentRecord.setHeader("Address", address);
            } else {
                fragmentRecord.setHeader("CBSAddress", address);
            }
            fragmentRecord.setHeader("Content-Type", contentType);
            fragmentRecord.setHeader("Content-Length", contentLength);
            fragmentRecord.setHeader("Segments", numSegments);
            if (f < (numberOfSegments - 1)) {
                encodedFragmentSize = fragmentSize;
            } else {
                // The last fragment takes whatever bytes remain. For example, 300 bytes at 133 per
                // fragment are sent as 133, 133 and 34 bytes at offsets 0, 133 and 266. Any odd
                // trailing byte of UCS2 data also lands here.
                encodedFragmentSize = data.length - fragmentOffset;
            }
            fragmentRecord.setHeader("Fragment", String.valueOf(f));
            fragmentRecord.setHeader("Fragment-Size", 
                                     String.valueOf(encodedFragmentSize));
            fragmentRecord.setHeader("Fragment-Offset", 
                                     String.valueOf(fragmentOffset));
            byte[] fragData = new byte[encodedFragmentSize];
            System.arraycopy(data, fragmentOffset, 
                             fragData, 0, encodedFragmentSize);
            fragmentRecord.setData(fragData);
            // move offset to the next fragment's data
            fragmentOffset +=  fragmentSize;
                
            byte[] messageBytes = fragmentRecord.getFormattedData();
            socket.send(new DatagramPacket(messageBytes, 
                                           messageBytes.length,
                                           WMAClient.wmaServerHost, 
                                           port));
        }
    }
    
    /** 
     * Does internal checking for errors in to address or destination port.
     * @exception IllegalArgumentException
     *     thrown if parameters are not valid or break JSR rules
     * @exception SecurityException
     *     thrown if JSR rules broken                                  
     */
    public void validityCheck () {

        int i;
        String address = getToAddress();
        int colonIndex;
        int port = -1;
        boolean isSMS = false;
        boolean isCBS = false;

        if (address != null) {
            isSMS = address.startsWith("sms://");
            isCBS = address.startsWith("cbs://");
        }
        // A null address is rejected here as well, since neither flag is then set.
        if (!isSMS && !isCBS) {
            throw new IllegalArgumentException("Invalid address: " + 
                                               "does not begin with " +
                                               "sms:// or cbs://");
        }
        colonIndex = address.lastIndexOf(':');
        if (-1 == colonIndex) {
            // no port
            return;
        }
        String toAddress = null;
        // port exists;  specified (without host?)
        if (colonIndex != 3) {
            // "//:"
            toAddress = address.substring(6, colonIndex);
        } else {
            // "//
            toAddress = address.substring(6);
        }

        // check if our host is valid, depending on 
        // whether we are SMS / CBS
        if (!isSMS) {
            // A CBS address must have an empty host part and carry only the port or message
            // identifier.
            if (toAddress != null && toAddress.length() > 0) {
                throw new IllegalArgumentException("CBS message should "
                                                    +"not have a phone "
                                                    +"number in the address");
            }
        } else {
            if (toAddress.length() == 0) {
                throw new IllegalArgumentException("Invalid send address");
            }
            // check if it is a legal telephone number
            int targetStart = 0;
            int targetEnd = toAddress.length();
            if (targetEnd > 0) {
                // An SMS host may start with one '+' and must otherwise be only the digits 0 to 9.
                if (toAddress.charAt(0) == '+') {
                    // allow international prefix
                    targetStart += 1;
                }
                for (int t = targetStart; t < toAddress.length(); t++) {
                    char curChar = toAddress.charAt(t);
                    if ('0' <= curChar && curChar <= '9') {
                        // is a number
                        continue;
                    } else {
                        // is not a number
                        throw 
                            new IllegalArgumentException("Host format: " +
                                                        "contains non-numbers "+
                                                        "in address");
                    }
                }
            }
        }
        if (colonIndex != 3) {
            // "//:"
            // user has given a port number
            try {
                port = 
                    Integer.parseInt(address.substring(colonIndex +1));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Port format: " +
                                                   "port is not an int");
            }
            // check if validport
            if (port > 0xffff) {
                throw new IllegalArgumentException("Port is above maximum "
                                                   +"range of " + 0xffff);
            }
            // user has given a port, check against restricted ports
            if (isSMS) {
                for (i = 0; i < SMS_RESTRICTED_PORTS.length; i++) {
                    if (port == SMS_RESTRICTED_PORTS[i]) {
                        throw 
                            new SecurityException("SMS port not allowed");
                    }
                }                         
            }
        }
        // can only have a send time if it is a sms message
        if (!isSMS && getSendTime() != 0) {
            throw new IllegalArgumentException("CBS message should not " +
                                               "have a timestamp.");
        }
    }

}
