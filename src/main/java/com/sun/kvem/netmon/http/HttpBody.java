package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each object of this class represents a http message body.<p>
 *
 */
public class HttpBody extends DefaultMutableTreeNode
    implements MsgTreeNode {

    /**
     * the length type of the http entity is chunked
     */
    public final static int LENGTH_TYPE_CHUNK = 0;

    /**
     * the length type of the http entity is a specific length
     */
    public final static int LENGTH_TYPE_LENGTH = 1;

    /**
     * the length type of the http entity is based on connection close
     */
    public final static int LENGTH_TYPE_CON_CLOSE = 3;

    /**
     * the http message has no body
     */
    public final static int LENGTH_TYPE_NO_BODY = 4;

    /**
     * header key word for Content-Length
     */
    public static final String CONTENT_LENGTH_KEY = "Content-Length";

    /**
     * header key word for Transfer-Encoding
     */
    public static final String TRANSFER_ENCODING_KEY = "Transfer-Encoding";

    /**
     * header value on <code>TRANSFER_ENCODING_KEY</code> specifying that
     * the entity is chunked.
     */
    public static final String CHUNK_TRANSFER_ENC = "chunked";

    /**
     * The message type String based on this java interface.
     */
    public static final String HTTP_BODY_TYPE = "http-body";

    //=======================================================================
    // member variables
    //=======================================================================

    /**
     * Holds a reference to the Http Message
     */
    private HttpMessage msg;

    /**
     * Start date of the message
     */
    protected Date startDate;

    /**
     * End date of the message
     */
    protected Date endDate;

    /**
     * the length type of the entity
     */
    private int lengthType = -1;

    /**
     * length of the body if known
     */
    private int length = -1;

    /**
     * list of chunks. if the entity is chunked
     */
    private Vector chunks;

    /**
     * the body row bytes (all bytes transported on the stream)
     */
    private ByteArrayOutputStream rowBody =
        new ByteArrayOutputStream();

    /**
     * The Content if no chunked encoding
     */
    private ByteArrayOutputStream contentBody = rowBody;

    private static final Debug debug = Debug.create(HttpBody.class);

    //=======================================================================

    /**
     * Constructor
     */
    public HttpBody() {
        this.msg = null;
    }

    /**
     * Constructor
     *
     * @param message message that the change is related to
     */
    public HttpBody(HttpMessage message) {
        this.msg = message;
    }

    /**
     * Sets the message and all sub trees.
     * Mainly used when an message is opened from a file.
     */
    public void setMsg(HttpMessage msg) {
        this.msg = msg;

        // Chunks loaded from a file hold no body reference until this runs, and their getURL and
        // getDisplayableMsg go through that reference.
        if (chunks != null) {
            for (Enumeration e = chunks.elements(); e.hasMoreElements();) {
                ((HttpChunk) e.nextElement()).setBody(this);
            }
        }
    }

    /**
     * Returns the content length type
     *
     * @return content length type.
     * <code>LENGTH_TYPE_LENGTH</code> if a total length is specified in a
     * header field called <code>CONTENT_LENGTH_KEY</code>
     * <code>LENGTH_TYPE_CHUNK</code> if <code>TRANSFER_ENCODING_KEY</code>
     * specifies <code>CHUNK_TRANSFER_ENC</code>
     * <code>LENGTH_TYPE_CON_CLOSE</code> if not know before the connection
     * is closed.
     */
    public int getLengthType() {
        return lengthType;
    }

    /**
     * Get size of message.
     *
     * @return message size in bytes
     */
    public int getSize() {
        try {
            // length should be always in bytes
            return getSize("8859_1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("default encoding 8859_1 is not supported");
        }
    }

    /**
     * Get size of the body including all http representations.
     *
     * @param charsetName charset name of the payload
     * @return message size in bytes
     * @exception UnsupportedEncodingException the specified encoding is not supported
     */
    public int getSize(String charsetName) throws UnsupportedEncodingException {
        // The charset is not used; the size is the count of raw bytes buffered, including chunk
        // framing when the body is chunked.
        return rowBody.size();
    }

    /**
     * Returns the raw bytes of the body (chunked)
     *
     * @return byte array of row bytes
     */
    public byte[] getRowBytes() {
        return rowBody.toByteArray();
    }

    /**
     * Returns the content bytes of the body (de chunked)
     *
     * @return byte array of content bytes
     */
    public byte[] getContentBytes() {
        return contentBody.toByteArray();
    }

    /**
     * Returns an input stream to the body message.
     * The input stream will contain the row bytes.
     *
     * @return stream to the row bytes
     * @exception IOException an I/O error occurred
     */
    public InputStream getInputStream() throws IOException {
        // The stream reads a snapshot copy, so bytes appended later by a running read are not seen
        // by it.
        return new ByteArrayInputStream(rowBody.toByteArray());
    }

    /**
     * Gets the string type of this message. To be able to display
     * the message the Message Tree needs to be able to find the associated
     * display class (extending MessageViewPanel).
     * The message log pane does this by:
     * <protocol name>.<protocol version>.<message type>
     */
    public String getType() {
        return HTTP_BODY_TYPE;
    }

    /**
     * The protocol in lower case letters ('http', 'ftp', 'wap', ..).
     * Used to find the default view ({@link MessageViewPanel}) of a
     * message. And to display the message icon.
     *
     * @return type of protocol
     */
    public String getDefaultType() {
        return "http";
    }

    /**
     * Returns the title to be displayed in the message tree.
     *
     * @return displayable title
     */
    public String getTitle() {
        return ToolkitResources.getString("NETMON_BODY");
    }

    /**
     * Returns the tool tip to be displayed in the message tree.
     *
     * @return tool tip text
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_BODY_TOOLTIP");
    }

    /**
     * If the message is retrieved over a network the url is returned.
     *
     * @return URL of the server or null if n/a
     */
    public String getURL() {
        // Throws a NullPointerException when the body was built without a message and setMsg has
        // not been called.
        return msg.getURL();
    }

    /**
     * Gets the begin date of the message
     *
     * @return begin date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Gets the end date of the message
     *
     * @return messeage end date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Reads and parses the message body from the specified input stream.
     *
     * @param in          the input stream to read from
     * @param charsetName charset name of the payload
     * @exception IOException message body could not be read
     * @exception SyntaxErrorException message is not valid.
     */
    public void read(InputStream in, String charsetName)
        throws IOException, SyntaxErrorException {
        startDate = new Date();

        if (charsetName == null) {
            charsetName = "8859_1";
        }

        // Must run before the switch: it sets lengthType, and for Content-Length also length,
        // which readBodyLength uses as its byte limit.
        findContentLengthType();

        // A lengthType still at -1 cannot occur here, since findContentLengthType either sets a
        // known type or throws.
        switch (lengthType) {
            case LENGTH_TYPE_CHUNK:
                readChunks(in, charsetName);

                break;

            case LENGTH_TYPE_LENGTH:
                readBodyLength(in);

                break;

            case LENGTH_TYPE_CON_CLOSE:
                readBodyConClose(in);

                break;

            case LENGTH_TYPE_NO_BODY:
                //no body here
                break;

            default:
                throw new SyntaxErrorException("unknown content length");
        }

        endDate = new Date();

        if (debug.level(3)) {
            StringBuffer buf = new StringBuffer();
            System.out.print("\nbody:");

            byte[] b = getRowBytes();

            // Prints at most the last four raw bytes as signed decimal values; for a 10 byte body
            // that is indexes 6 to 9.
            for (int i = Math.max(0, b.length - 4); i < b.length; i++) {
                buf.append(" ");
                buf.append(b[i]);
            }

            System.out.println(buf.toString());

            System.out.println("\n");
        }
    }

    /**
     * Returns the text of this body.
     *
     * @return body text
     */
    public String toString() {
        // Decodes with the platform default charset, so non-ASCII content can show differently
        // than in the wire charset.
        return new String(contentBody.toByteArray());
    }

    /**
     * Writes the http message.body in xml format to the specified stream.
     *
     * @param indent the outline indentation to place in front of the xml tags
     * @param out    stream to write the message
     * @exception IOException an I/O error occurred
     */
    public void writeXML(String indent, FileOutputStream out)
        throws IOException {
        out.write((indent + "<http.HttpBody>\n").getBytes("UTF-8"));
        out.write((indent + "\t<LengthType>" + lengthType + "</LengthType>\n")
                  .getBytes("UTF-8"));
        out.write((indent + "\t<Length>" + length + "</Length>\n")
                  .getBytes("UTF-8"));

        // Chunked bodies are written as their chunks, so the framing can be rebuilt on load; other
        // bodies are written as one hex block of the raw bytes.
        if (lengthType == LENGTH_TYPE_CHUNK) {
            if (chunks != null) {
                for (Enumeration e = chunks.elements(); e.hasMoreElements();) {
                    ((HttpChunk) e.nextElement()).writeXML(indent + "\t", out);
                }
            }
        } else {
            byte[] bytes = rowBody.toByteArray();
            out.write((indent + "\t<Data>\n").getBytes("UTF-8"));
            out.write((HexConverter.toHex(indent + "\t", bytes) + "\n").getBytes("UTF-8"));
            out.write((indent + "\t</Data>\n").getBytes("UTF-8"));
        }

        out.write((indent + "</http.HttpBody>\n").getBytes("UTF-8"));
    }

    /**
     * Reads a http message.body from an xml node.
     *
     * @param node xml node containing the object
     * @exception SyntaxErrorException invalid xml format of the node
     */
    public void readXML(Node node) throws SyntaxErrorException {
        int i;
        Node child;
        NodeList children = node.getChildNodes();
        int len = children.getLength();

        try {
            for (i = 0; i < len; i++) {
                child = children.item(i);

                if (!child.hasChildNodes()) {
                    continue;
                }

                // Relies on the LengthType element coming before the chunk elements; chunk data is
                // only read as chunks when lengthType is already set to the chunked value.
                String key = child.getNodeName();
                String value = child.getFirstChild().getNodeValue();

                if (key.equals("LengthType")) {
                    lengthType = Integer.parseInt(value);
                } else if (key.equals("Length")) {
                    length = Integer.parseInt(value);
                } else {
                    if (lengthType == LENGTH_TYPE_CHUNK) {
                        // read all chunk elements
                        int chunkNumber = 0;
                        // A fresh content stream keeps decoded chunk data apart from rowBody,
                        // which gets the framed bytes through addChunk.
                        contentBody = new ByteArrayOutputStream();

                        // Walks the rest of the siblings from here, so every later element is
                        // taken as a chunk, not just the one at this index.
                        while (child != null) {
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                HttpChunk aChunk =
                                    new HttpChunk(chunkNumber, this);
                                aChunk.readXML(child);
                                addChunk(aChunk);
                                chunkNumber++;
                            }

                            child = child.getNextSibling();
                        }

                        // chunks are read
                        break;
                    } else {
                        if (key.equals("Data")) {
                            // Only the first Data element is read; the break ends the loop, and
                            // later elements are ignored.
                            rowBody.write(HexConverter.toBinary(value));

                            break;
                        } else {
                            debug.println(2, "Unknown key: {0}", key);
                        }
                    }
                }
            }
        } catch (Exception e) {
            debug.exception(1, e);
            // Any failure, including a bad number or bad hex, comes out as a SyntaxErrorException
            // carrying the original message.
            throw new SyntaxErrorException(e.getMessage());
        }
    }

    /**
     * Evaluates if this message complies with the specified filter criteria.
     *
     * @param criteria filter criteria
     * @return true if the filter criteria matches the message
     */
    public boolean complyWith(MsgFilterCriteria criteria) {
        // The search text is lowercased here and the body in bodyContains, so matching ignores
        // case; a missing "body" property gives "", which matches every body.
        return bodyContains(criteria.getProperties()
                                    .getProperty("body", "")
                                    .toLowerCase());
    }

    //=======================================================================
    // private methods
    //=======================================================================

    /**
     * Reads the message body as stream.
     *
     * @param in the input stream to read from
     * @exception IOException content body could not be read
     * @exception SyntaxErrorException message is incomplete
     */
    private void readBodyLength(InputStream in)
        throws IOException, SyntaxErrorException {
        debug.println(2, "reading message body with length");

        // The buffer is at most 256 bytes and never larger than the body; with length 0 it is
        // empty and the loop does not run.
        byte[] bytes = new byte[Math.min(length, 256)];
        int readSize = 0;
        int numberOfBytes = 0;

        while (readSize < length) {
            // Each read asks for no more than what is left, so bytes past Content-Length stay in
            // the stream for the next message.
            numberOfBytes = in.read(bytes, 0,
                                    Math.min(bytes.length, length - readSize));

            if (numberOfBytes < 0) {
                break;
            }

            rowBody.write(bytes, 0, numberOfBytes);
            readSize += numberOfBytes;

            // A listener is told after each block, so a view can show a body still arriving.
            msg.fireMsgUpdateEvent(this, false);
        }

        // End of stream before length bytes arrived is reported as an error; numberOfBytes keeps
        // the -1 from the loop that broke.
        if (numberOfBytes == -1) {
            throw new IOException("Unexpected connection close while parsing");
        }
    }

    /**
     * Reads the message body connection dependent.
     *
     * @param in the input stream to read from
     * @exception IOException content body could not be read
     * @exception SyntaxErrorException message is incomplete
     */
    private void readBodyConClose(InputStream in)
        throws IOException, SyntaxErrorException {
        debug.println(2,
                      "Reading message body until " + "connection close");

        byte[] bytes = new byte[256];
        int readSize = 0;

        try {
            // Reads until end of stream; the message end is only known when the peer closes the
            // connection.
            readSize = in.read(bytes);

            while (readSize >= 0) {
                rowBody.write(bytes, 0, readSize);
                readSize = in.read(bytes);
            }
        } catch (IOException e) {
            //when reading until connection close IOException signals
            //the end of the body
            ;
        }
    }

    /**
     * Reads chunks until the end of the body.
     *
     * @param in input stream to read from
     * @exception SyntaxErrorException message is invalid
     * @exception IOException stream can not be read
     */
    private void readChunks(InputStream in, String charsetName)
        throws IOException, SyntaxErrorException {
        debug.println(2, "Reading message body chunked");

        int number = 0;
        contentBody = new ByteArrayOutputStream();

        HttpChunk chunk = new HttpChunk(number++, this);
        chunk.read(in, charsetName);

        // A chunk with zero data bytes marks the end of the body; it is still added after the loop
        // so its framing ends up in rowBody.
        while (chunk.getDataSize() > 0) {
            addChunk(chunk);
            chunk = new HttpChunk(number++, this);
            chunk.read(in, charsetName);
        }

        // add last element
        addChunk(chunk);
    }

    /**
     * Appends a chunk to the body.
     *
     * @param chunk chunk to add to body
     * @exception IOException for internal processes
     */
    private void addChunk(HttpChunk chunk)
        throws IOException {
        // Created lazily so that a body without chunks keeps chunks null, which setMsg and
        // writeXML check for.
        if (chunks == null) {
            chunks = new Vector();
        }

        chunks.addElement(chunk);
        add(chunk);
        // The first event reports the new tree node and the second the body's changed size; msg
        // must be set or this throws.
        msg.fireMsgUpdateEvent(chunk, true);

        contentBody.write(chunk.getDataBytes());
        rowBody.write(chunk.getBytes());
        msg.fireMsgUpdateEvent(this, false);
    }

    /**
     * Finds what kind of entries the body has and sets
     * the global parameters.
     *
     * @exception IOException Header of the HTTPMessage not available
     * @exception SyntaxErrorException Content-Length header field invalid
     */
    private void findContentLengthType()
        throws IOException, SyntaxErrorException {
        debug.println(2, "Checking content length type");

        String contentLength = msg.getHeader().getHeader(CONTENT_LENGTH_KEY);
        String transferEncoding =
            msg.getHeader().getHeader(TRANSFER_ENCODING_KEY);

        debug.println(2, CONTENT_LENGTH_KEY + ": <" +
                      contentLength + ">");
        debug.println(2, "Transfer-Coding: <" +
                      transferEncoding + ">");

        // Content-Length counts only when the transfer encoding is not chunked; a value such as
        // "12" gives length 12, while "-1" or "abc" is rejected.
        if ((contentLength != null) &&
                ((transferEncoding == null) ||
                !transferEncoding.equalsIgnoreCase(CHUNK_TRANSFER_ENC))) {
            try {
                length = Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                throw new SyntaxErrorException("invalid content-" +
                                               "length. length = " +
                                               contentLength);
            }

            if (length < 0) {
                throw new SyntaxErrorException("invalid content-" +
                                               "length. length = " +
                                               contentLength);
            }

            lengthType = LENGTH_TYPE_LENGTH;

            return;
        }

        // Chunked encoding is taken only without Content-Length; having both falls through to the
        // exception at the end.
        if ((transferEncoding != null) &&
                transferEncoding.equalsIgnoreCase(CHUNK_TRANSFER_ENC) &&
                (contentLength == null)) {
            length = -1;
            lengthType = LENGTH_TYPE_CHUNK;

            return;
        }

        // A response with neither header is read until the connection closes.
        if ((contentLength == null) &&
                ((transferEncoding == null) ||
                !transferEncoding.equalsIgnoreCase(CHUNK_TRANSFER_ENC))
                && msg.getHeader().isResponse()) {
            length = -1;
            lengthType = LENGTH_TYPE_CON_CLOSE;

            return;
        }

        // A request with neither header is taken to have no body.
        if ((contentLength == null) &&
                ((transferEncoding == null)
                || !transferEncoding.equalsIgnoreCase(CHUNK_TRANSFER_ENC))
                && msg.getHeader().isRequest()) {
            length = -1;
            lengthType = LENGTH_TYPE_NO_BODY;

            return;
        }

        // Reached when both headers are set with chunked encoding, or when the message is neither
        // a request nor a response.
        throw new SyntaxErrorException("Content-Length with chunk encoding.");
    }

    /**
     * Checks id the message contains the text string.
     *
     * @param text text to search for
     * @return result   true if text was found
     */
    private boolean bodyContains(String text) {
        return new String(getContentBytes()).toLowerCase().indexOf(text) >= 0;
    }

    //=======================================================================
    // implement 'DisplayableMsg'
    //=======================================================================

    /**
     * Returns the message. All displayable
     * sub types of the message return the corresponding messaeg
     *
     * @return message where this type belongs to
     */
    public DisplayableMsg getDisplayableMsg() {
        return this.msg;
    }

    /**
     * Direction of the message.
     *
     * @return <code>MsgTreeNode.RECEIVED_MSG</code>,
     * <code>MsgTreeNode.SNT_MSG</code> or
     * <code>MsgTreeNode.LOCAL_MSG<code>.
     */
    public int getDirection() {
        // Always returns the value 2, whatever the direction of the message.
        return 2;
    }
}
