package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a representation of a data element found in a service record.
 */
public final class DataElement {
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
        Debug.create(DataElement.class);

    /**
     * The data type of this data element.
     */
    private int type;

    /**       
     * The value field. Only the value field corresponding to the type of
     * this data element has valid data.
     */
    private long longValue;

    /**
     * The value field. Only one of the value field has valid data.
     */
    private boolean booleanValue;

    /**
     * The value field. Only one of the value field has valid data.
     */
    private byte[] byteArrayValue;

    /**
     * The value field. Only one of the value field has valid data.
     */
    private String stringValue;

    /**
     * The value field of this record if it's a vector element.
     */
    private Vector/*<DataElement>*/ vectorValue;

    /**
     * The null type. There is no associated value to this type.
     */
    public final static int NULL = 0;

    /**
     * The unsigned integer type. One octet value.
     */
    public final static int U_INT_1 = 8;

    /**
     * The unsigned integer type. Two octets value
     */
    public final static int U_INT_2 = 9;

    /**
     * The unsigned integer type. Four octets value
     */
    public final static int U_INT_4 = 10;

    /**
     * The unsigned integer type. Eight octets value
     */
    public final static int U_INT_8 = 11;

    /**
     * The unsigned integer type. 16 octets value
     */
    public final static int U_INT_16 = 12;

    /**
     * The signed integer type. One octet value
     */
    public final static int INT_1 = 16;

    /**
     * The signed integer type. Two octets value
     */
    public final static int INT_2 = 17;

    /**
     * The signed integer type. Four octets value
     */
    public final static int INT_4 = 18;

    /**
     * The signed integer type. Eight octets value
     */
    public final static int INT_8 = 19;

    /**
     * The signed integer type. 16 octets value
     */
    public final static int INT_16 = 20;

    /**
     * The URL type.
     */
    public final static int URL = 64;

    /**
     * The UUID type.
     */
    public final static int UUID = 24;

    /**
     * The boolean type.
     */
    public final static int BOOL = 40;

    /**
     * The string type.
     */
    public final static int STRING = 32;

    /**
     * Data element sequences are sequences of data elements.
     */
    public final static int DATSEQ = 48;

    /**
     * Data element alternatives are a list of data elements from which
     * one member is chosen.
     */
    public final static int DATALT = 56;

    /**
     * String type used internally to get/set a string value.
     */
    public final static int NETMON_STR = -1;

    /**
     * Vector type used internally to get/set a vector value.
     */
    public final static int NETMON_SEQ = -2;

    /**
     * Segment used to test the UUID type.
     */
    private final static String LITTLE_ENDIAN_UUID = "00001000800000805F9B34FB";

    /**
     * Default constructor used by parser.
     */
    public DataElement() {
    }

    /**
     * Constructs the data element from a data stream. This constructor is
     * used by the parser.
     * 
     * @param in the data stream to read from.
     * @throws IOException if data is not well formed or end of stream is reached
     */
    public DataElement(DataInputStream in) throws IOException {
        // The stream format is an int type tag followed by a value whose encoding depends on the
        // tag. A NULL or unknown tag reads nothing more.
        type = in.readInt();
        // 16 serves U_INT_16 and INT_16. Only U_INT_8 lowers it.
        int len = 16;

        switch (type) {
        case U_INT_1:
        case U_INT_2:
        case U_INT_4:
        case INT_1:
        case INT_2:
        case INT_4:
        // INT_8 fits a signed long. U_INT_8 may not, so it is kept as raw bytes below.
        case INT_8:
            longValue = in.readLong();
            break;

        // Deliberate fall-through: U_INT_8 sets 8 bytes, then shares the byte array read.
        case U_INT_8:
            len = 8;
        case U_INT_16:
        case INT_16:
            byteArrayValue = new byte[len];
            in.readFully(byteArrayValue);
            break;

        case URL:
        case STRING:
        case UUID:
            // readUTF expects a two-byte length prefix followed by modified UTF-8.
            stringValue = in.readUTF();
            break;

        case BOOL:
            booleanValue = in.readBoolean();
            break;

        // Children follow until an element tagged NETMON_STR (-1) appears. That marker ends the
        // list and is not stored. A missing marker ends in EOFException.
        case DATSEQ:
        case DATALT:
            vectorValue = new Vector();
            for (;;) {
                DataElement elem = new DataElement(in);
                if (elem.type == NETMON_STR) {
                    break;
                } else {
                    vectorValue.addElement(elem);
                }
            }
            break;
        }
    }

    /**
     * Returns a string representation of this object. 
     * 
     * @return a string representation of this object.
     */
    public String toString() {
        String ret = null;
        switch (type) {
        case U_INT_1:
        case U_INT_2:
        case U_INT_4:
        case INT_1:
        case INT_2:
        case INT_4:
        case INT_8:
            // Signed and unsigned types are both shown as a decimal long, followed by their type
            // name.
            ret = "INTEGER: " + Long.toString(longValue) +
                " (" + getStringType() + ")";
            break;

        case U_INT_8:
        case U_INT_16:
        case INT_16:
            // Bytes are shown as two-digit hex in stream order, e.g. {0x01, 0xAB} gives "INTEGER:
            // 0x01ab". No type name is appended here.
            StringBuffer buf = new StringBuffer("INTEGER: 0x");
            for (int i = 0; i < byteArrayValue.length; i++) {
                if ((byteArrayValue[i] & 0xff) < 0x10) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(byteArrayValue[i] & 0xff));
            }
            ret = buf.toString();
            break;

        case URL:
            ret = "URL: " + stringValue;
            break;

        case STRING:
            ret = "STRING: " + stringValue;
            break;

        case UUID:
            ret = "UUID: " + uuidToString(stringValue);
            break;

        case BOOL:
            ret = booleanValue ? "True" : "False";
            break;

        case DATSEQ:
            ret = "DATSEQ";
            break;

        case DATALT:
            ret = "DATALT";
            break;

        case NULL:
            ret = "NULL";
            break;

        // Elements loaded from XML keep only their saved text, so returning it unchanged lets
        // writeXML reproduce the same String element.
        case NETMON_STR:
        case NETMON_SEQ:
            ret = stringValue;
            break;
        
        default:
            ret = "Unknown type: 0x" + Integer.toHexString(type);
        }
        return ret;
    }

    /**
     * Returns a string representation of the stored type of this object. 
     * 
     * @return a string representation of the stored type.
     */
    private String getStringType() {
        switch (type) {
        case U_INT_1:
            return "U_INT_1";
        case U_INT_2:
            return "U_INT_2";
        case U_INT_4:
            return "U_INT_4";
        case INT_1:
            return "INT_1";
        case INT_2:
            return "INT_2";
        case INT_4:
            return "INT_4";
        case INT_8:
            return "INT_8";
        default:
            return null;
        }
    }

    /**
     * Converts a UUID to a string depending on whether or not it's in fact an
     * internal Bluetooth service.
     * 
     * @param str the base UUID
     * @return the converted UUID
     */
    private String uuidToString(String str) {
        // Expects a hex string. A name is looked up only when the string ends with
        // LITTLE_ENDIAN_UUID and has at least 8 characters before it. For example, "00000003" +
        // LITTLE_ENDIAN_UUID gives "RFCOMM (0x0003)".
        int len = str.length();
        if (len < 8 + LITTLE_ENDIAN_UUID.length()) {
            return str;
        }
        if (!str.substring(len - LITTLE_ENDIAN_UUID.length(), len).
            equals(LITTLE_ENDIAN_UUID)) {

            return str;
        }

        int ret;
        String hex = str.substring(0, len - LITTLE_ENDIAN_UUID.length());
        try {
            // A prefix that is not hex or does not fit an int leaves the string unchanged.
            ret = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return str;
        }
        // Values that are not listed fall through to the raw string.
        switch (ret) {
            case 0x0001:
                return "SDP (0x0001)";
            case 0x0003:
                return "RFCOMM (0x0003)";
            case 0x0008:
                return "OBEX (0x0008)";
            case 0x000c:
                return "HTTP (0x000C)";
            case 0x000f:
                return "BNEP (0x000F)";
            case 0x0100:
                return "L2CAP (0x0100)";
            case 0x1000:
                return "ServiceDiscoveryServerServiceClassID (0x1000)";
            case 0x1001:
                return "BrowseGroupDescriptorServiceClassID (0x1001)";
            case 0x1002:
                return "PublicBrowseGroup (0x1002)";
            case 0x1101:
                return "Serial Port (0x1101)";
            case 0x1105:
                return "OBEX Object Push Profile (0x1105)";
            case 0x1106:
                return "OBEX File Transfer Profile (0x1106)";
            case 0x1115:
                return "Personal Area Networking User (0x1115)";
            case 0x1116:
                return "Network Access Point (0x1116)";
            case 0x1117:
                return "Group Network (0x1117)";
        }
        return str;
    }

    /**
     * Returns the vector value of this data element
     * @return the vector value of this data element
     */
    public Vector getVector() {
        return vectorValue;
    }

    /**
     * Returns the data type of this data element.
     * @return the  data type of this data element
     */
    public int getDataType() {
        return type;
    }

    /**
     * Writes the item and its children in an XML format.
     * 
     * @param indent string to indent with
     * @param stream the stream to write to
     * @throws IOException if an I/O error occurs
     */
    public void writeXML(String indent, FileOutputStream stream)
        throws IOException {

        // Only the display text from toString and the nested children are saved. The type tag and
        // the raw value are not, so readXML can only restore NETMON_STR or NETMON_SEQ elements.
        stream.write((indent + "<DataElement>\n").getBytes("UTF-8"));
        stream.write((indent + "\t<String>" + Writer.encodeXML(toString()) +
            "</String>\n").getBytes("UTF-8"));
        if (vectorValue != null) {
            for (int i = 0; i < vectorValue.size(); i++) {
                ((DataElement)vectorValue.elementAt(i)).writeXML(indent + "\t",
                    stream);
            }
        }
        stream.write((indent + "</DataElement>\n").getBytes("UTF-8"));
    }

    /**
     * Loads this data element from an XML document.
     * 
     * @param n
     *            the dom node
     * @throws SyntaxErrorException
     *             if the format of the document does not respect the spec
     */
    public void readXML(Node n) throws SyntaxErrorException {
        NodeList nl = n.getChildNodes();
        // Every reloaded element starts as NETMON_STR and becomes NETMON_SEQ once a nested
        // DataElement appears. The original type cannot be recovered.
        type = NETMON_STR;
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Node n2 = nl.item(i);
            if (!n2.hasChildNodes()) {
                continue;
            }
            String name = n2.getNodeName();
            String value = n2.getFirstChild().getNodeValue();
            try {
                if (name.equals("String")) {
                    stringValue = value;
                } else if (name.equals("DataElement")) {
                    type = NETMON_SEQ;
                    // Created only when needed, so leaf elements keep a null vector, which
                    // writeXML uses to skip the children.
                    if (vectorValue == null) {
                        vectorValue = new Vector();
                    }
                    DataElement elem = new DataElement();
                    elem.readXML(n2);
                    vectorValue.addElement(elem);
                } else {
                    DEBUG.println(2, "Unknown key: {0}", name);
                }
            } catch (NumberFormatException e) {
                throw new SyntaxErrorException(e);
            }
        }
    }
}
