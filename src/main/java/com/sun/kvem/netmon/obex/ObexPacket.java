/*
 * Decodes one captured OBEX frame into a title, a list of headers and a joined body for the
 * network monitor, and writes it to or reads it from XML. The byte-array constructor runs parse,
 * which reads a one-byte code and a 16-bit length, then connect or setpath fields when needed,
 * then a run of ObexHeader records. The ObexConnection's isConnect flag is shared across packets,
 * so a connect packet also makes the next packet parsed on that connection be read with the
 * connect fields. writeXML writes hex data for a bad packet, or the headers and body otherwise,
 * and readXML rebuilds the fields from that form.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.netmon.util.HexConverter;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ObexPacket extends StreamMessage {

    private static final Debug debug = Debug.create(ObexPacket.class);

    /**
     * Creates an empty packet with only a header list, for readXML to fill; it parses nothing and
     * leaves complete unset.
     */
    ObexPacket(ObexConnection conn) {
        this.conn = conn;
        headers = new Vector();
    }

    /**
     * Decodes the captured bytes at once; any exception from parse, such as reading past the end
     * of a short frame, marks the packet bad instead of failing construction.
     */
    ObexPacket(ObexConnection conn, int direction, byte data[]) {
        bad = false;
        body = null;
        this.direction = direction;
        this.data = data;
        this.conn = conn;
        // The length comes from the bytes actually captured, not from the length field inside the
        // frame; parse compares the two.
        length = data.length;
        headers = new Vector();
        try {
            parse();
        } catch (Exception exception) {
            bad = true;
        }
        // Both branches assign the parameter, which hides the field, so this.data still holds the
        // captured bytes that writeXML dumps for a bad packet.
        if (bad) {
            data = null;
        } else {
            data = null;
        }
        complete = true;
    }

    public String getType() {
        return "obex";
    }

    public String getDefaultType() {
        return "obex";
    }

    public String getTitle() {
        return title;
    }

    public int getDirection() {
        return direction;
    }

    public int getLength() {
        return length;
    }

    public boolean getFinalBit() {
        return finalBit;
    }

    public Vector getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public boolean isBad() {
        return bad;
    }

    public byte[] getData() {
        return data;
    }

    public StreamChunk newChunk() {
        return null;
    }

    /**
     * Maps the first byte to a display label: request opcodes get localized labels, response codes
     * get fixed names, and anything else is shown as upper-case hex (0x86 gives "86"). It also
     * sets finalBit, but only for PUT and GET sent with the high bit, so 130 gives the PUT label
     * and finalBit true.
     */
    private String getPacketType(int type) {
        String descriptor = null;
        switch (type) {
        case 2: // '\002'
        case 130:
            if (type == 130) {
                finalBit = true;
            }
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_PUT");
            break;

        case 3: // '\003'
        case 131:
            if (type == 131) {
                finalBit = true;
            }
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_GET");
            break;

        case 128:
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_CONNECT");
            break;

        case 129:
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_DISCONNECT");
            break;

        case 133:
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_SETPATH");
            break;

        case 144: // '\220'
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_CONTINUE");
            break;

        case 255:
            descriptor = ToolkitResources.getString("NETMON_OBEX_PACKET_TYPE_ABORT");
            break;

        case 160:
            descriptor = "OBEX_HTTP_OK";
            break;

        case 161:
            descriptor = "OBEX_HTTP_CREATED";
            break;

        case 162:
            descriptor = "OBEX_HTTP_ACCEPTED";
            break;

        case 163:
            descriptor = "OBEX_HTTP_NOT_AUTHORITATIVE";
            break;

        case 164:
            descriptor = "OBEX_HTTP_NO_CONTENT";
            break;

        case 165:
            descriptor = "OBEX_HTTP_RESET";
            break;

        case 166:
            descriptor = "OBEX_HTTP_PARTIAL";
            break;

        case 176:
            descriptor = "OBEX_HTTP_MULT_CHOICE";
            break;

        case 177:
            descriptor = "OBEX_HTTP_MOVED_PERM";
            break;

        case 178:
            descriptor = "OBEX_HTTP_MOVED_TEMP";
            break;

        case 179:
            descriptor = "OBEX_HTTP_SEE_OTHER";
            break;

        case 180:
            descriptor = "OBEX_HTTP_NOT_MODIFIED";
            break;

        case 181:
            descriptor = "OBEX_HTTP_USE_PROXY";
            break;

        case 192:
            descriptor = "OBEX_HTTP_BAD_REQUEST";
            break;

        case 193:
            descriptor = "OBEX_HTTP_UNAUTHORIZED";
            break;

        case 194:
            descriptor = "OBEX_HTTP_PAYMENT_REQUIRED";
            break;

        case 195:
            descriptor = "OBEX_HTTP_FORBIDDEN";
            break;

        case 196:
            descriptor = "OBEX_HTTP_NOT_FOUND";
            break;

        case 197:
            descriptor = "OBEX_HTTP_BAD_METHOD";
            break;

        case 198:
            descriptor = "OBEX_HTTP_NOT_ACCEPTABLE";
            break;

        case 199:
            descriptor = "OBEX_HTTP_PROXY_AUTH";
            break;

        case 200:
            descriptor = "OBEX_HTTP_TIMEOUT";
            break;

        case 201:
            descriptor = "OBEX_HTTP_CONFLICT";
            break;

        case 202:
            descriptor = "OBEX_HTTP_GONE";
            break;

        case 203:
            descriptor = "OBEX_HTTP_LENGTH_REQUIRED";
            break;

        case 204:
            descriptor = "OBEX_HTTP_PRECON_FAILED";
            break;

        case 205:
            descriptor = "OBEX_HTTP_ENTITY_TOO_LARGE";
            break;

        case 206:
            descriptor = "OBEX_HTTP_REQ_TOO_LARGE";
            break;

        case 207:
            descriptor = "OBEX_HTTP_UNSUPPORTED_TYPE";
            break;

        case 208:
            descriptor = "OBEX_HTTP_INTERNAL_ERROR";
            break;

        case 209:
            descriptor = "OBEX_HTTP_NOT_IMPLEMENTED";
            break;

        case 210:
            descriptor = "OBEX_HTTP_BAD_GATEWAY";
            break;

        case 211:
            descriptor = "OBEX_HTTP_UNAVAILABLE";
            break;

        case 212:
            descriptor = "OBEX_HTTP_GATEWAY_TIMEOUT";
            break;

        case 213:
            descriptor = "OBEX_HTTP_VERSION";
            break;

        case 224:
            descriptor = "OBEX_DATABASE_FULL";
            break;

        case 225:
            descriptor = "OBEX_DATABASE_LOCKED";
            break;
        }
        // A null descriptor here means no case matched.
        if (descriptor == null) {
            descriptor = ToolkitResources.format("NETMON_OBEX_PACKET_TYPE_UNKNOWN",
                                            Integer.toHexString(type).toUpperCase());
        }
        return descriptor;
    }

    /**
     * Reads a big-endian unsigned 16-bit value at index and index+1; the masks stop negative bytes
     * from sign-extending, so bytes 0x01 0x0A give 266.
     */
    private int parseValue16(int index) {
        int first = data[index] & 0xff;
        int second = data[index + 1] & 0xff;
        return (first << 8) + second;
    }

    private int parseValue8(int index) {
        return data[index] & 0xff;
    }

    /**
     * The order matters: type and title first, then the connect flag, the length check, the fixed
     * fields, the header records, the body, and finally clearing the connect flag. An early return
     * leaves isConnect as it was.
     */
    private void parse() throws Exception {
        int index = 0;
        type = parseValue8(0);
        title = getPacketType(type);
        // Set before the fields are read, so the connect packet itself is parsed with the 7-byte
        // prefix.
        if (type == 128) {
            conn.isConnect = true;
        }
        int value = parseValue16(1);
        // The 16-bit field at bytes 1-2 must equal the captured size; a 10-byte frame that
        // declares 12 is marked bad and gets no headers.
        if (data.length != value) {
            bad = true;
            debug.println(2, "ObexPacket: bad packet length");
            return;
        }
        index = 3;
        // Bytes 3-6 hold a version byte, a flags byte and a 16-bit size. The version is shown as
        // high nibble, dot, low nibble, so 0x10 appears as "1.0".
        if (conn.isConnect) {
            index = 7;
            int protocolVersion = parseValue8(3);
            int flags = parseValue8(4);
            value = parseValue16(5);
            headers.add(new ObexHeader(ToolkitResources.getString("NETMON_OBEX_PROTOCOL_VERSION"),
                                       Integer.toString(protocolVersion >> 4) + "." +
                                       Integer.toString(protocolVersion & 0xf), 1));
            headers.add(new ObexHeader(ToolkitResources.getString("NETMON_OBEX_CONNECT_FLAGS"),
                                       Integer.toString(flags), 1));
            headers.add(new ObexHeader(ToolkitResources.getString("NETMON_OBEX_WINDOW_SIZE"),
                                       Integer.toString(value), 2));
        }
        // For SETPATH, bit 0 of byte 3 is shown as backup, create is shown as true when bit 1 is
        // clear, and byte 4 is skipped, so headers start at offset 5.
        if (type == 133) {
            int flags = parseValue8(3);
            headers.add(new ObexHeader(ToolkitResources.getString("NETMON_OBEX_SETPATH_BACKUP"),
                                       (new Boolean((flags & 1) == 1)).toString(), 1));
            headers.add(new ObexHeader(ToolkitResources.getString("NETMON_OBEX_SETPATH_CREATE"),
                                       (new Boolean((flags & 2) == 0)).toString(), 0));
            index = 5;
        }
        int headerLength;
        // Each record's own length moves the cursor to the next one. A record that claims more
        // bytes than remain can push index past the end, and a read past the end throws to the
        // constructor.
        for (; index < data.length; index += headerLength) {
            ObexHeader header = ObexHeader.create(data, index);
            headerLength = header.getLength();
            headers.add(header);
        }

        // The body size is the sum of getDataLength over every header, but only headers reporting
        // isData are copied in, in list order, each copy returning how many bytes it wrote.
        int lengths = 0;
        for (int inx = 0; inx < headers.size(); inx++) {
            ObexHeader header = (ObexHeader) headers.elementAt(inx);
            lengths += header.getDataLength();
        }
        if (lengths > 0) {
            body = new byte[lengths];
            int offset = 0;
            for (int inx = 0; inx < headers.size(); inx++) {
                ObexHeader header = (ObexHeader) headers.elementAt(inx);
                if (header.isData()) {
                    offset += header.copyData(body, offset);
                }
            }
        }
        // Checked after the body is built, so an overrunning last header still adds its header and
        // body bytes but marks the packet bad.
        if (index > data.length) {
            bad = true;
            debug.println(2, "ObexPacket: lengths mismatch " + index + " > " + data.length);
            return;
        }
        // Clearing the flag for any other fully parsed packet means only the packet right after a
        // connect takes the connect prefix; later packets fall back to offset 3.
        if (type != 128) {
            conn.isConnect = false;
        }
    }

    /**
     * Wraps the packet in an element named by getClassSuffix. Title, length and start time are
     * always written; a bad packet adds its raw bytes as hex, and a good one adds final bit,
     * direction, body hex and each header's own XML. startDate is written as epoch milliseconds.
     */
    public void writeXML(String indent, FileOutputStream stream) throws IOException {
        stream.write((indent + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));
        stream.write((indent + "\t<Title>" + title + "</Title>\n").getBytes("UTF-8"));
        stream.write((indent + "\t<Length>" + length + "</Length>\n").getBytes("UTF-8"));
        stream.write((indent + "\t<StartDate>" + startDate.getTime() + "</StartDate>\n").getBytes("UTF-8"));
        if (bad) {
            stream.write((indent + "\t<Bad>" + bad + "</Bad>\n").getBytes("UTF-8"));
            stream.write((indent + "\t<Data>\n").getBytes("UTF-8"));
            stream.write((HexConverter.toHex(indent + "\t", data) + "\n").getBytes("UTF-8"));
            stream.write((indent + "\t</Data>\n").getBytes("UTF-8"));
        } else {
            stream.write((indent + "\t<FinalBit>" + finalBit + "</FinalBit>\n").getBytes("UTF-8"));
            stream.write((indent + "\t<Direction>" + direction + "</Direction>\n").getBytes("UTF-8"));
            if (body != null) {
                stream.write((indent + "\t<Body>\n").getBytes("UTF-8"));
                stream.write((HexConverter.toHex(indent + "\t", body) + "\n").getBytes("UTF-8"));
                stream.write((indent + "\t</Body>\n").getBytes("UTF-8"));
            }
            Enumeration iter = headers.elements();
            while (iter.hasMoreElements()) {
                ObexHeader header = (ObexHeader) iter.nextElement();
                header.writeXML(indent + "\t", stream);
            }
        }

        stream.write((indent + "</" + getClassSuffix() + ">\n").getBytes("UTF-8"));
    }

    /**
     * Rebuilds the fields from the child elements writeXML produces, taking the text of each
     * element's first child. Empty elements are skipped and unknown names are only logged. A bad
     * number is rethrown as SyntaxErrorException, which stops the loop partway with some fields
     * already set.
     */
    public void readXML(Node node) throws SyntaxErrorException {
        NodeList list = node.getChildNodes();
        int count = list.getLength();
        complete = true;
        // Throwaway instances supply the element names that mark plain headers and
        // application-parameter headers.
        String headerSuffix = new ObexHeader().getClassSuffix();
        String appParameterSuffix = new ObexAppParameter().getClassSuffix();
        for (int inx = 0; inx < count; inx += 1) {
            Node child = list.item(inx);
            if (child.hasChildNodes()) {
                String key = child.getNodeName();
                String value = (child.getFirstChild()).getNodeValue();
                try {
                if ( key.equals( "StartDate" ) ) {
                    // Only the start time is saved, so start and end become the same instant.
                    endDate = new Date( Long.parseLong( value ) );
                    startDate = endDate;
                } else if ( key.equals( "Bad" ) ) {
                    bad = Boolean.valueOf( value ).booleanValue();
                } else if ( key.equals( "FinalBit" ) ) {
                    finalBit = Boolean.valueOf( value ).booleanValue();
                } else if ( key.equals( "Title" ) ) {
                    title = value;
                } else if ( key.equals( "Direction" ) ) {
                    direction = Integer.parseInt( value );
                } else if ( key.equals( "Length" ) ) {
                    length = Integer.parseInt( value );
                } else if ( key.equals( "Data" ) ) {
                    data = HexConverter.toBinary( value );
                } else if ( key.equals( "Body" ) ) {
                    body = HexConverter.toBinary( value );
                } else if ( key.equals( headerSuffix ) ) {
                    ObexHeader header = new ObexHeader();
                    header.readXML( child );
                    headers.add( header );
                } else if ( key.equals( appParameterSuffix ) ) {
                    // App-parameter elements are rebuilt as ObexAppParameter so they keep that
                    // subtype in the header list.
                    ObexHeader header = new ObexAppParameter();
                    header.readXML( child );
                    headers.add( header );
                } else {
                    debug.println( 2, "Unknown key: {0}", key );
                }
                } catch ( NumberFormatException ne ) {
                    throw new SyntaxErrorException( ne );
                }
            }
        }
    }

    /**
     * Returns true as soon as any header value contains text. Only the value is lower-cased, so a
     * caller must pass lower-case text for a case-insensitive match; headers with a null value are
     * skipped.
     */
    public boolean matchHeaders(String text) {
        for (int inx = 0; inx < headers.size(); inx++) {
            ObexHeader header = (ObexHeader) headers.elementAt(inx);
            String value = header.getValue();
            if ((value != null) && (value.toLowerCase().indexOf(text) >= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by getPacketType during parsing, or straight from XML.
     */
    String title;
    /**
     * Captured frame bytes, kept after parsing and hex-dumped when the packet is bad.
     */
    byte data[];
    /**
     * Joined payload of the data headers, or null when the headers carry no data bytes.
     */
    byte body[];
    int direction;
    int length;
    /**
     * True when the length field disagrees with the capture, the headers overrun it, or parsing
     * threw.
     */
    private boolean bad;
    private boolean finalBit;
    /**
     * Holds the fixed connect or setpath fields first, then the parsed records in frame order;
     * readXML appends to the same list.
     */
    private java.util.Vector headers;
    private static final String OBEX_MSG_TYPE = "obex";
    /**
     * Response codes matching the fixed names used in getPacketType.
     */
    private static final int OBEX_HTTP_OK = 160;
    private static final int OBEX_HTTP_CREATED = 161;
    private static final int OBEX_HTTP_ACCEPTED = 162;
    private static final int OBEX_HTTP_NOT_AUTHORITATIVE = 163;
    private static final int OBEX_HTTP_NO_CONTENT = 164;
    private static final int OBEX_HTTP_RESET = 165;
    private static final int OBEX_HTTP_PARTIAL = 166;
    private static final int OBEX_HTTP_MULT_CHOICE = 176;
    private static final int OBEX_HTTP_MOVED_PERM = 177;
    private static final int OBEX_HTTP_MOVED_TEMP = 178;
    private static final int OBEX_HTTP_SEE_OTHER = 179;
    private static final int OBEX_HTTP_NOT_MODIFIED = 180;
    private static final int OBEX_HTTP_USE_PROXY = 181;
    private static final int OBEX_HTTP_BAD_REQUEST = 192;
    private static final int OBEX_HTTP_UNAUTHORIZED = 193;
    private static final int OBEX_HTTP_PAYMENT_REQUIRED = 194;
    private static final int OBEX_HTTP_FORBIDDEN = 195;
    private static final int OBEX_HTTP_NOT_FOUND = 196;
    private static final int OBEX_HTTP_BAD_METHOD = 197;
    private static final int OBEX_HTTP_NOT_ACCEPTABLE = 198;
    private static final int OBEX_HTTP_PROXY_AUTH = 199;
    private static final int OBEX_HTTP_TIMEOUT = 200;
    private static final int OBEX_HTTP_CONFLICT = 201;
    private static final int OBEX_HTTP_GONE = 202;
    private static final int OBEX_HTTP_LENGTH_REQUIRED = 203;
    private static final int OBEX_HTTP_PRECON_FAILED = 204;
    private static final int OBEX_HTTP_ENTITY_TOO_LARGE = 205;
    private static final int OBEX_HTTP_REQ_TOO_LARGE = 206;
    private static final int OBEX_HTTP_UNSUPPORTED_TYPE = 207;
    private static final int OBEX_HTTP_INTERNAL_ERROR = 208;
    private static final int OBEX_HTTP_NOT_IMPLEMENTED = 209;
    private static final int OBEX_HTTP_BAD_GATEWAY = 210;
    private static final int OBEX_HTTP_UNAVAILABLE = 211;
    private static final int OBEX_HTTP_GATEWAY_TIMEOUT = 212;
    private static final int OBEX_HTTP_VERSION = 213;
    private static final int OBEX_DATABASE_FULL = 224;
    private static final int OBEX_DATABASE_LOCKED = 225;
    /**
     * CONNECT, DISCONNECT, SETPATH and ABORT carry the high bit themselves; PUT and GET gain it
     * through OPCODE_FINAL, so 2 | 128 = 130 is a final PUT.
     */
    private static final int OPCODE_CONNECT = 128;
    private static final int OPCODE_DISCONNECT = 129;
    private static final int OPCODE_PUT = 2;
    private static final int OPCODE_GET = 3;
    private static final int OPCODE_SETPATH = 133;
    private static final int OPCODE_CONTINUE = 144;
    private static final int OPCODE_ABORT = 255;
    private static final int OPCODE_FINAL = 128;
    /**
     * The unsigned first byte, 0 to 255, that picks the title and the fixed fields.
     */
    int type;
    /**
     * Shared with other packets of the same connection; its isConnect flag is read and written by
     * parse.
     */
    private ObexConnection conn;

}
