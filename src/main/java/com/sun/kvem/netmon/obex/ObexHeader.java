/*
 * Decodes one OBEX header from a raw packet buffer at a given offset into a display name, a
 * readable value string and a total byte length, and saves or restores those three fields as XML.
 * create() picks the class from the header id byte: application parameters go to ObexAppParameter
 * and every other id is decoded by parseHeader(), which runs from the constructor. parseHeader()
 * handles known ids specially and otherwise picks a format from the top two id bits. Body headers
 * keep a reference to the packet buffer so copyData() can pull out their payload later. After
 * readXML() only name, value and length are set; type and data are not.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JTable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ObexHeader implements Stream XML read/write and parses OBEX headers.
 * It is superclass for all actual headers.
 */
public class ObexHeader {
    /**
     * Receives level 2 messages for malformed authentication headers and unknown XML keys; these
     * problems are logged, not thrown.
     */
    private static final Debug debug = Debug.create(ObexHeader.class);

	/**
	 * Header ids; the top two bits of each id give the value format (0 Unicode string, 1 byte
	 * sequence, 2 one byte, 3 four bytes), so 0xC0 >> 6 = 3 means a 4-byte value.
	 */
	static final private int HEADER_COUNT = 0xC0; /** specifies the number 
    of objects = OBEX packet count that in connect request */

    static final private int HEADER_NAME = 0x01; /** name of the object*/
    static final private int HEADER_TYPE = 0x42; /** type of the object*/
    static final private int HEADER_LENGTH = 0xC3; /** size in bytes of the object*/
    static final private int HEADER_TIME_ISO_8601 = 0x44; /** date/time (ISO 8601 format)*/
    static final private int HEADER_TIME_4_BYTE = 0xC4; /** date/time (in seconds)*/
    static final private int HEADER_DESCRIPTION = 0x05; /** text string describing object*/
    static final private int HEADER_TARGET = 0x46; /** identifies a target for the operation.*/
    static final private int HEADER_HTTP = 0x47;
    static final private int HEADER_WHO = 0x4A;
    static final private int HEADER_OBJECT_CLASS = 0x4F; /** specifies an OBEX Object Class of service for the operation.*/
    static final private int HEADER_APPLICATION_PARAMETER = 0x4C; /** specifies application parameter(s) */

    static final private int HEADER_BODY = 0x48; /** body of the object packet*/
    static final private int HEADER_EOFBODY = 0x49; /** body of the object end-of-object packet*/

    static final private int HEADER_CONNECTION_ID = 0xCB;

    static final private int HEADER_AUTH_CHALLENGE = 0x4D;
    static final private int HEADER_AUTH_RESPONSE = 0x4E;

    /**
     * Shared zone for ISO 8601 times that end in 'Z'; other times use the default zone.
     */
    private static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    /** header name--TYPE, TIME_4_BYTE, all DEFINED headers starts with value 0,
     * all USER DEFINEED headers starts with value 0x30 
     */
    protected String name;
    /** value represented as a String, data is not assigned here because data
     * is sometimes too long for represetation inside JPanel
     */
    protected String value;
    /** the total length (header id plus value) in bytes*/
    protected int length;

    /**
     * Header id byte, set by parseHeader(); isData() tests it, so a header built without parsing
     * has type 0 and is not data.
     */
    protected int type;
    /**
     * The packet buffer itself, not a copy; parsing reads it starting at offset.
     */
    protected byte data[];
    protected int offset; //index of the first header byte in the data

    public ObexHeader(){
    }

    /**
     * Builds a header from already decoded fields, with no buffer, so copyData() has nothing to
     * copy.
     */
    ObexHeader(String name, String value, int length) {
    	this.name = name;
    	this.value = value;
    	this.length = length;
    }

    /**
     * creates the header object based on the data in the buffer
     * at the specified offset
     */
    ObexHeader(byte [] buffer, int offset) throws Exception {
        /**
         * parseHeader() throws exception if data is corrupted, the
         * fields are not completed in this case so the header should be fired
         */
        this.data = buffer;
        // parseHeader() reads data at offset, so both must be set before the call.
        this.offset = offset;
        parseHeader();
        if (!isData()) {
            Object unused = null;
        }
    }

    /**
     * The id byte is masked to unsigned so that ids such as 0xC4 compare as 196 instead of -60.
     */
    protected final static ObexHeader create(byte [] buffer, int offset) throws Exception {
        switch (buffer[offset]&0xff) {
            case HEADER_APPLICATION_PARAMETER:
                return new ObexAppParameter(buffer, offset);
            default:
                return new ObexHeader(buffer, offset);
        }
    }

    public String getName(){
    	return name;
    }

    public String getValue(){
    	return value;
    }

    public int getLength(){
    	return length;
    }

    /**
     * Subtracts the 3-byte prefix (id plus 16-bit length): a body header of length 23 carries 20
     * payload bytes.
     */
    public int getDataLength(){
        if (isData()) return length-3;
        else return 0;
    }

    public boolean isData(){
    	if ((type==HEADER_BODY) || (type==HEADER_EOFBODY)) return true;
    	else return false;
    }

    /**
     * Copies the payload after the 3-byte prefix into buffer at start and returns its size; the
     * caller must leave length-3 free bytes. data is cleared afterwards, so a second call has no
     * buffer to read.
     */
    public int copyData(byte [] buffer, int start){
    	System.arraycopy(data, 
            offset+3, 
            buffer, start, length-3);
    	data=null;
    	return length-3;
    }

    /**
     * The base header has no label name or table; both methods return null.
     */
    public String getLabelName(){
    	return null;
    }

    public JTable getComponent(){
    	return null;
    }


    /**
     * Known ids map to fixed or localized names. Any other id with both 0x30 bits set counts as
     * user defined, for example 0x35 or 0x71, and is shown in uppercase hex. The rest are reported
     * as unknown.
     */
    protected final static String getHeaderName(int type){
    	switch (type) {
    	case HEADER_TYPE: return "TYPE";
    	case HEADER_TIME_ISO_8601: return "TIME_ISO_8601";
    	case HEADER_TIME_4_BYTE: return "TIME_4_BYTE";
    	case HEADER_LENGTH: return "LENGTH";
    	case HEADER_COUNT: return "COUNT";
    	case HEADER_TARGET: return "TARGET";
    	case HEADER_BODY: return ToolkitResources.getString("NETMON_OBEX_HEADER_DATA");
    	case HEADER_EOFBODY: return ToolkitResources.getString("NETMON_OBEX_HEADER_EOF_DATA");
    	case HEADER_CONNECTION_ID: return ToolkitResources.getString("NETMON_OBEX_HEADER_CONNECTION_ID");
    	case HEADER_DESCRIPTION: return "DESCRIPTION";
    	case HEADER_HTTP: return "HTTP";
    	case HEADER_WHO: return "WHO";
    	case HEADER_OBJECT_CLASS: return "OBJECT_CLASS";
    	case HEADER_APPLICATION_PARAMETER: return "APPLICATION_PARAMETER";
    	case HEADER_NAME: return "NAME";
    	case HEADER_AUTH_CHALLENGE: return ToolkitResources.getString("NETMON_OBEX_HEADER_AUTH_CHALLENGE");
    	case HEADER_AUTH_RESPONSE: return ToolkitResources.getString("NETMON_OBEX_HEADER_AUTH_RESPONSE");
    	default: if ((type&0x30)==0x30)
    		     return ToolkitResources.format("NETMON_OBEX_HEADER_USER_DEFINED", Integer.toHexString(type).toUpperCase());
    		else return ToolkitResources.format("NETMON_OBEX_HEADER_UNKNOWN",Integer.toHexString(type).toUpperCase());
    	}//switch
    }//getHeaderName

    /**
     * Big-endian unsigned 32-bit read into a long so high values stay positive: FF FF FF FF gives
     * 4294967295.
     */
    private long parseValue32(int index) {
        return (((long)(data[index]&0xFF)<<24)+((long)(data[index+1]&0xFF)<<16)
            +((long)(data[index+2]&0xFF)<<8)+((long)(data[index+3]&0xFF)));
    }

    /**
     * Big-endian 16-bit read, for example 0x01 0x05 gives 261; used for header lengths.
     */
    protected final int parseValue16(int index) {
        return ((data[index]&0xFF)<<8)+(data[index+1]&0xFF);
    }

    protected final int parseValue8(int index) {
        return (data[index]&0xFF);
    }

    /**
     * Sets type, name, length and value. length always counts the id byte, so offset+length is
     * where the next header starts.
     */
    protected void parseHeader() throws Exception {
        type = parseValue8(offset);
        name = getHeaderName(type);

        switch (type) {
        case HEADER_TIME_ISO_8601: 
            length=parseValue16(offset+1);
            parseTime8601();
            break;
        case HEADER_TYPE: 
            length=parseValue16(offset+1);
            // TYPE text must end in a zero byte; the value leaves out the prefix and that
            // terminator (length-4).
            if (data[offset+length-1]!=0)
                throw new Exception();
            value = "\""+new String(data, offset+3, length-4, "ISO-8859-1")+"\"";
            break;
        case HEADER_TIME_4_BYTE: 
            // Fixed size, with no length field: id plus a 4-byte count of seconds.
            length=5; //1+4=5
            // Seconds are scaled to milliseconds for Date.
            long time = parseValue32(offset+1)*1000L;
            value = DateFormat.getDateTimeInstance().format(new Date(time));
            break;
        case HEADER_BODY:
        case HEADER_EOFBODY:
            length=parseValue16(offset+1);
            int dataLength = length-3;
            // Only the first 20 payload bytes are shown, so long bodies stay short in the display.
            if (dataLength > 20)
                value = hexValue(offset+3, 20) + "...";
            else
                value = hexValue(offset+3, dataLength);
            break;
        case HEADER_APPLICATION_PARAMETER: //APPLICATION_PARAMETER creates another class
            // create() sends this id to ObexAppParameter, so reaching it here throws.
            throw new RuntimeException();
        case HEADER_AUTH_CHALLENGE:
            length = parseValue16(offset+1);
            parseAuthChallenge();
            break;
        case HEADER_AUTH_RESPONSE:
            length = parseValue16(offset+1);
            parseAuthResponse();
            break;
        default:
            // Falls back on the format bits; the cases cover all four values.
            switch (type>>6) {
            case 0: //Unicode String
                length=parseValue16(offset+1);
                // A Unicode string needs at least 3 prefix bytes plus a two-byte zero terminator.
                // For the single character "A" the length is 7, and length-5 = 2 text bytes are
                // decoded.
                if ((length<5) || (data[offset+length-1]!=0) 
                || (data[offset+length-2]!=0))
                    throw new Exception();
                value = "\""+new String(data, offset+3, length-5, "UTF-16BE")+"\"";
                break;
            case 1: //Byte Sequence
                length=parseValue16(offset+1);
                value = hexValue(offset+3, length-3);
                break;
            case 2: //1 Byte
                length=2;
                int b = parseValue8(offset+1);
                // Shows decimal then hex, for example 200 becomes "200 (C8)".
                value = Integer.toString(b)+" ("+Integer.toHexString(b).toUpperCase()+")";
                break;
            case 3: //4 Byte
                length = 5; //1+4=5
                long l = parseValue32(offset+1);
                value = Long.toString(l)+" (0x"+Long.toHexString(l).toUpperCase()+")";
                break;
            }
        }//switch
    }//parseHeader

    /**
     * Expects 15 characters YYYYMMDDTHHMMSS after the 3-byte prefix (length 18), or 16 with a
     * trailing 'Z' (length 19). The 'T' sits at index 11 = 3 + 8.
     */
    private void parseTime8601() throws Exception {
        /*YYYYMMDDTHHMMSSZ*/
        /*20030814T115134 --- without Z in the end*/
        if ((length<18) || (length>19) || (data[offset+11]!='T') 
        || ((length==19) && (data[offset+18]!='Z'))) {
        throw new Exception("corrupted time header");
        }//length
        // Rejects non-digit bytes in the date and time positions, skipping the 'T'.
        for (int i=3; i<17; i++) {
            if (i==11) continue; //check every char except of 'T' (11-th)
            int number = data[offset+i]-'0';
            if ((number<0) || (number>9))
                throw new Exception("corrupted time header");
        }//for i
        
        int year = (data[offset+3]-'0')*1000+(data[offset+4]-'0')*100
            +(data[offset+5]-'0')*10+(data[offset+6]-'0');
        int month = (data[offset+7]-'0')*10+(data[offset+8]-'0');
        int day = (data[offset+9]-'0')*10+(data[offset+10]-'0');
        int hour = (data[offset+12]-'0')*10+(data[offset+13]-'0');
        int minute = (data[offset+14]-'0')*10+(data[offset+15]-'0');
        int second = (data[offset+16]-'0')*10+(data[offset+17]-'0');
        Calendar cal;
        // Length 19 means the 'Z' suffix, so the fields are read as UTC; otherwise they are read
        // in local time.
        if (length==19) //UTC
            cal = Calendar.getInstance(utcTimeZone);
        else
            cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Calendar months start at zero, so "08" becomes 7.
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        value = 
            DateFormat.getDateTimeInstance().format(cal.getTime());      
    }//parseTime8601

    /**
     * Decodes a tagged string whose first value byte selects the charset. 0xFF means UTF-16BE,
     * 0x00 means US-ASCII, and 1 to 9 means ISO-8859-n (code 1 gives ISO-8859-1). Codes of 0x0A
     * and above are logged and skipped. The remaining len-1 bytes become the text, appended to
     * value after the delimiter.
     */
    private void parseAuthString(String s, int index, int len, String delimeter) {
        String encoding;
        int encCode = parseValue8(offset+index+2);
        if (encCode == 0xFF)
            encoding = "UTF-16BE";
        else if (encCode == 0x00)
            encoding = "US-ASCII";
        else if (encCode >= 0x0A) {
            debug.println(2,"authChallenge: unknown encoding");
            return;
        } else
            encoding = "ISO-8859-"+encCode;
        try {

            value=value+delimeter+s+"\""+new String(data, offset+index+3, len-1, encoding)+"\"";
        }
        catch (UnsupportedEncodingException e) {
            debug.println(2,"authChallenge: unsupported encoding");
        }
    }
    
    /**
     * Walks tag-length-value triplets after the 3-byte prefix. Each triplet is an id byte, a
     * length byte and len value bytes, so the step is len+2. Nonces and unknown ids add nothing.
     */
    private void parseAuthChallenge() throws Exception {
        value = new String();
        String delimeter = "";
        int len;
        int index;
        for (index=3; index<length; index+=(len+2)) {
            int id = parseValue8(offset+index+0);
            len = parseValue8(offset+index+1);
            switch (id) {
                case 0x00: //nonce
                    break;
                case 0x01:
                    if (len !=1) {
                        debug.println(2,"authChallenge: option len != 1");
                        break;
                    }
                    int options = parseValue8(offset+index+2);
                    // Option bit 0x02 selects the read-only label, otherwise read-write; bit 0x01
                    // adds the user name label.
                    if ((options&0x02)==0x02)
                        value = value+delimeter+ToolkitResources.getString("NETMON_OBEX_READONLY_SHORT");
                    else
                        value = value+delimeter+ToolkitResources.getString("NETMON_OBEX_READWRITE_SHORT");
                    
                    if ((options&0x01)==0x01)
                        value = value+", "+ToolkitResources.getString("NETMON_OBEX_USERNAME");
                    delimeter=", ";
                    break;
                case 0x02:
                    parseAuthString("realm=", index, len, delimeter);
                    delimeter=", ";
                    break;
                case 0xFF:
                    break;
            }//switch
        }//for
        // If the triplet lengths overrun the header, index ends past length; this is only logged
        // and the text built so far is kept.
        if (index!=length)
            debug.println(2,"authChallenge: wrong length");
    }//parseAuthChallenge

    /**
     * Same triplet walk for a response. Only the user name tag adds text, and its value is read as
     * ISO-8859-1 with no charset byte in front. Digest and nonce are skipped.
     */
    private void parseAuthResponse() throws Exception {
        value = new String();
        String delimeter = "";
        int len;
        int index;
        for (index=3; index<length; index+=(len+2)) {
            int id = parseValue8(offset+index+0);
            len = parseValue8(offset+index+1);
            switch (id) {
                case 0x00: //request digest
                    break;
                case 0x01: //user name
                    try {
                        value = value+delimeter+ToolkitResources.getString("NETMON_OBEX_USERNAME")+"="+
                            "\""+new String(data, offset+index+2, len, "ISO-8859-1")+"\"";
                        delimeter=", ";
                    }
                    catch (UnsupportedEncodingException e) {
                        debug.println(2,"authChallenge: unsupported encoding");
                    }
                    break;
                case 0x02: //nonce
                    break;
                case 0xFF:
                    break;
            }//switch
        }//for
        if (index!=length)
            debug.println(2,"authChallenge: wrong length");
    }//parseAuthResponse

    /**
     * represents buffer data by hex string
     */
    protected String hexValue(int start, int len) {
        // Each byte becomes two uppercase hex digits and a space, for example 0x3A gives "3A ";
        // the result keeps a trailing space.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<len; i++) {
            int multipleOf16 = parseValue8(start+i)/16;
            int remainderOf16 = parseValue8(start+i)%16;
            final int A = 'A';
            final int ZERO = '0';
            if (multipleOf16<=9)
                sb.append((char)(ZERO+multipleOf16));
            else
                sb.append((char)(A+multipleOf16-10));
            if (remainderOf16<=9)
                sb.append((char)(ZERO+remainderOf16));
            else
                sb.append((char)(A+remainderOf16-10));
            sb.append(' ');
            } //for i
        return sb.toString();
    }//hexValue
    
    /**
     * Strips the package prefix, so ObexHeader gives "obex.ObexHeader"; writeXML uses this as the
     * element name, and subclasses get their own names.
     */
    protected String getClassSuffix() {
        String className = getClass().getName();
        final String prefix = "com.sun.kvem.netmon.";
        return className.substring(className.indexOf(prefix)+prefix.length());
    }

    /**
     * Writes one element with Name, Value and Length children in UTF-8, each child indented one
     * tab deeper than prefix. Only the value is escaped with Writer.encodeXML.
     */
    public void writeXML(String prefix, FileOutputStream out) 
            throws IOException {
        out.write((prefix+"<"+getClassSuffix()+">\n").getBytes("UTF-8"));
        out.write((prefix+"\t<Name>"+name+"</Name>\n").getBytes("UTF-8"));
        out.write((prefix+"\t<Value>"+Writer.encodeXML(value)+"</Value>\n").getBytes("UTF-8"));
        out.write((prefix+"\t<Length>"+length+"</Length>\n").getBytes("UTF-8"));
        out.write((prefix+"</"+getClassSuffix()+">\n").getBytes("UTF-8"));
    }

    /**
     * Reads the text of each child element. Elements without children are skipped and unknown keys
     * are logged. A non-numeric Length becomes a SyntaxErrorException.
     */
    public void readXML(Node root) throws SyntaxErrorException {
        NodeList nl = root.getChildNodes();
        int count = nl.getLength();

        for (int i=0;i<count;i++) {
            Node node = nl.item(i);
            if (!node.hasChildNodes()) continue;
            String key = node.getNodeName();
            // This local shadows the field, which is why the assignment below writes this.value.
            String value = node.getFirstChild().getNodeValue();
            try {
                if (key.equals("Value")) this.value=value;
                else if (key.equals("Length")) length=Integer.parseInt(value);
                else if (key.equals("Name")) name=value;
                else debug.println(2, "Unknown key: {0}", key);
            }//try
            catch (NumberFormatException nfe) {
                throw new SyntaxErrorException(nfe);
            }//catch
        }//for
    }//readXML    
}//ObexHeader
