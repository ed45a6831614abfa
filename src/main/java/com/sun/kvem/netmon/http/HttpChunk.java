package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each object of this class represents a http chunk.<p>
 *
 */
public class HttpChunk extends DefaultMutableTreeNode
    implements MsgTreeNode {
    //some predifinitions
    private static final Debug debug = Debug.create(HttpChunk.class);

    /**
     * The message type String based on this java interface.
     */
    public static final String CHUNK_TYPE = "http-chunk";

    /**
     * format: <chunk-size> <EXTENTION_SEPERATOR> <extentions>
     */
    public static final char EXTENTION_SEPERATOR = ';';

    //=======================================================================
    // member variables
    //=======================================================================

    /**
     * the chunk byt array (excluding extra entries like size)
     */
    private byte[] chunk = new byte[0];

    /**
     * size of the chunk as announced in the chunk line
     */
    private int chunkSize;

    /**
     * number of chunk element in the parent
     */
    private int chunkIndex;

    /**
     * Extensions of the chunk line
     */
    private String extentions = "";

    /**
     * Start date of the message
     */
    protected Date startDate;

    /**
     * End date of the message
     */
    protected Date endDate;

    /**
     * body that this chunk belongs to
     */
    private HttpBody body;

    /**
     * Default constructor
     */
    public HttpChunk() {
        chunkIndex = -1;
        body = null;
    }

    /**
     * Constructor
     *
     * @param chunkIndex chunk number inside the body
     * @param body       http body this chunk belongs to
     */
    public HttpChunk(int chunkIndex, HttpBody body) {
        this.chunkIndex = chunkIndex;
        this.body = body;
    }

    /**
     * Sets the chunk. Used to load messages from files. The chunk contains
     * only the payload bytes. No extra entries like size.
     *
     * @param chunk byte array of the chunk
     */
    public void setChunk(byte[] chunk) {
        this.chunk = chunk;
    }

    /**
     * Sets the HttpBody object of the chunk. Needed to load messages from files.
     *
     * @param body message body where this chunk belongs to
     */
    public void setBody(HttpBody body) {
        this.body = body;
    }

    /**
     * Gets the string type of this message. To be able to display
     * the message the Message Tree needs to be able to find the associated
     * display class (extending MessageViewPanel).
     * The message log pane does this by:
     * <protocol name>.<protocol version>.<message type>
     *
     * @return chunk constant
     */
    public String getType() {
        return CHUNK_TYPE;
    }

    /**
     * The protocol in lower case letters ('http', 'ftp', 'wap', WSP ...).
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
        if (chunkIndex >= 0) {
            return ToolkitResources.getString("NETMON_CHUNK") + " " +
            chunkIndex;
        }

        return ToolkitResources.getString("NETMON_CHUNK");
    }

    /**
     * Returns the tool tip to be displayed in the message tree.
     *
     * @return tool tip text
     */
    public String getToolTip() {
        return ToolkitResources.getString("NETMON_CHUNK_TOOLTIP");
    }

    /**
     * Get size of the body including all http representations.
     *
     * @return message size in bytes
     */
    public int getSize() {
        if (chunk == null) {
            return 0;
        }

        try {
            return getSize("8859_1");
        } catch (UnsupportedEncodingException e) {
            // default encoding 8859_1 is not supported.
            throw new RuntimeException("Default encoding 8859_1 is not supported.");
        }
    }

    /**
     * Get size of the body including all http representations.
     *
     * @param charsetName charset name of the message
     * @return message size in bytes
     * @exception UnsupportedEncodingException the specified encoding is not supported
     */
    public int getSize(String charsetName) throws UnsupportedEncodingException {
        if (chunk == null) {
            return 0;
        }

        // Status line plus CRLF, data, and a trailing CRLF only when there is data; a 16 byte
        // chunk with no extensions gives "10;" as 3 bytes, +2, +16, +2 = 23.
        return getStatusLine().getBytes(charsetName).length + 2 +
        chunk.length + ((chunk.length > 0) ? 2 : 0);
    }

    /**
     * Size of the chunk without any http representations.
     *
     * @return size of chunk without any http representation
     */
    public int getDataSize() {
        return chunk.length;
    }

    /**
     * Returns the status line representation.
     *
     * @return status line
     */
    public String getStatusLine() {
        // The size is written from the stored data length in hex, always followed by the
        // separator, even with no extensions; 255 bytes give "ff;".
        return Integer.toHexString(chunk.length) + EXTENTION_SEPERATOR + extentions;
    }

    /**
     * Return the bytes of the main chunk entity.
     * The bytes are binary encoded. Retruns bytes in
     * a http representation.
     *
     * @return array of bytes
     */
    public byte[] getBytes() {
        try {
            // should be invariant against charset
            return getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            debug.exception(1, e);

            return null;
        }
    }

    /**
     * Return the bytes of the main chunk entity.
     * The bytes are binary encoded. Retruns bytes in
     * a http representation.
     *
     * @param charsetName charset name of the message
     * @return array of bytes
     * @exception UnsupportedEncodingException specified encoding is not supported
     */
    public byte[] getBytes(String charsetName)
        throws UnsupportedEncodingException {
        String str = getStatusLine() + "\r\n";
        // The array size uses the character count of the status line, which matches its byte count
        // only for single byte charsets such as 8859_1.
        byte[] tmp = new byte[str.length() + chunk.length + 2];
        byte[] strTmp = str.getBytes(charsetName);
        System.arraycopy(strTmp, 0, tmp, 0, strTmp.length);
        System.arraycopy(chunk, 0, tmp, strTmp.length, chunk.length);
        // The trailing CRLF is always written, even after empty data, unlike getSize, which leaves
        // it out for empty data.
        System.arraycopy("\r\n".getBytes(charsetName),
                         0, tmp, tmp.length - 2, 2);

        return tmp;
    }

    /**
     * Return the chunk byte array without any extra entries.
     * Contains only the data.
     *
     * @return array of bytes
     */
    public byte[] getDataBytes() {
        return chunk;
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
     * If the message is retrieved over a network the URL is returned.
     *
     * @return URL of the server or null if n/a
     */
    public String getURL() {
        return body.getURL();
    }

    /**
     * Reads and parses a http chunk.
     *
     * @param in          the input stream of the server
     * @param charsetName charset name of the message
     * @exception IOException message header could not be read
     * @exception SyntaxErrorException message is invalid
     */
    public void read(InputStream in, String charsetName)
        throws IOException, SyntaxErrorException {
        startDate = new Date();

        if (charsetName == null) {
            charsetName = "8859_1";
        }

        parseStatusLine(in, charsetName);
        // The status line has to be read first, since it sets chunkSize, which limits the data
        // read.
        readChunkBody(in);
        endDate = new Date();
    }

    /**
     * Get the String of this chunk.
     *
     * @return chunk as String
     */
    public String toString() {
        try {
            return new String(getBytes("8859_1"), "8859_1");
        } catch (UnsupportedEncodingException e) {
            debug.exception(1, e);

            return e.getMessage();
        }
    }

    /**
     * Writes the http chunk in xml format to the specified stream.
     *
     * @param indent the outline indentation to place in front of the xml tags
     * @param out    stream to write the message
     * @exception IOException an I/O error occurred
     */
    public void writeXML(String indent, FileOutputStream out)
        throws IOException {
        out.write((indent + "<http.HttpChunk>\n").getBytes("UTF-8"));
        out.write((indent + "\t<Length>" + chunk.length + "</Length>\n")
                  .getBytes("UTF-8"));
        out.write((indent + "\t<Data>\n").getBytes("UTF-8"));
        out.write((HexConverter.toHex(indent + "\t", chunk) +
                   "\n").getBytes("UTF-8"));
        out.write((indent + "\t</Data>\n").getBytes("UTF-8"));
        out.write((indent + "</http.HttpChunk>\n").getBytes("UTF-8"));
    }

    /**
     * Reads a http chunk from an xml node.
     *
     * @param node xml node containing the object
     * @exception SyntaxErrorException invalid xml format of the node
     */
    public void readXML(Node node) throws SyntaxErrorException {
        int i;
        Node child;
        NodeList children = node.getChildNodes();
        int len = children.getLength();

        for (i = 0; i < len; i++) {
            child = children.item(i);

            if (child.hasChildNodes()) {
                String key = child.getNodeName();
                String value = child.getFirstChild().getNodeValue();

                if (key.equals("Data")) {
                    // Only Data is loaded; Length is ignored, since the size comes from the data
                    // itself.
                    chunk = HexConverter.toBinary(value);
                }
            }
        }
    }

    //=======================================================================
    // private methods
    //=======================================================================

    /**
     * Read until CRLF is found. Parse the string for size and extentions.
     *
     * @param in          stream to read from
     * @param charsetName charset name of the payload
     * @exception SyntaxErrorException invalid chunk format
     * @exception IOException could not read (no more) data from stream
     */
    private void parseStatusLine(InputStream in, String charsetName)
        throws IOException, SyntaxErrorException {
        int number = -1;

        // The size is hexadecimal and anything after the first ';' is kept as the extensions;
        // "1a;x=1" gives 26 with extensions "x=1".
        String line = HttpHeader.readLine(in, charsetName);

        int pos = line.indexOf(EXTENTION_SEPERATOR);

        // get the size
        try {
            if (pos < 0) {
                number = Integer.parseInt(line.trim(), 16);
            } else {
                number = Integer.parseInt(line.substring(0, pos).trim(), 16);
                extentions = line.substring(pos + 1);
            }
        } catch (NumberFormatException e) {
            // size not a hex number
            throw new SyntaxErrorException("Invalid chunk size. line = <" +
                                           line + ">");
        }

        // Catches signed hex such as "-5", which parseInt accepts.
        if (number < 0) {
            throw new SyntaxErrorException("Invalid chunk size. line = <" +
                                           line + ">");
        }

        chunkSize = number;
        // Data from any earlier read is cleared, so a zero size chunk ends with an empty array.
        chunk = new byte[0];
    }

    /**
     * Read n bytes (marked by <code>chunk.length</code>) and the
     * trailing CRLF afterwards.
     *
     * @param in stream to read from
     * @exception IOException could not read (no more) data from stream
     */
    private void readChunkBody(InputStream in)
        throws IOException, SyntaxErrorException {
        if (chunkSize == 0) {
            // For the last (zero) chunk no CRLF is read here; any trailer and final CRLF stay in
            // the stream.
            return;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(chunkSize, 256)];
        int offset = 0;
        int numberOfBytes = 0;

        while (offset < chunkSize) {
            // Reads no more than the bytes still missing, so the CRLF after the data is left for
            // readCRLF.
            numberOfBytes = in.read(buffer, 0,
                                    Math.min(buffer.length, chunkSize - offset));

            if (numberOfBytes < 0) {
                throw new IOException("Unexpected connection close while " +
                                      "parsing");
            }

            data.write(buffer, 0, numberOfBytes);
            offset += numberOfBytes;
        }

        chunk = data.toByteArray();

        HttpHeader.readCRLF(in);
    }

    //=======================================================================
    // implement 'DisplayableMsg'
    //=======================================================================

    /**
     * Returns the ({@link DisplayableMsg}) object.
     * All displayable sub types (selectable in message tree)
     * return their corresponding message. E.g a {@link HttpChunk}
     * returns the {@link HttpMessage} containing all chunks
     *
     * @return message where this type belongs to
     */
    public DisplayableMsg getDisplayableMsg() {
        // Throws a NullPointerException when the chunk has no body set.
        return body.getDisplayableMsg();
    }

    /**
     * Direction of the message.
     *
     * @return <code>MsgTreeNode.RECEIVED_MSG</code> or
     * <code>MsgTreeNode.SNT_MSG<code>
     */
    public int getDirection() {
        return 2;
    }
}
