package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses, formats, and stores an HTTP message header.
 *
 */
public class HttpHeader extends DefaultMutableTreeNode implements MsgTreeNode {
    /**
     * Type tag returned by getType, identifying this node as an HTTP header.
     */
    public static final String HTTP_HEADER_TYPE = "http-header";
    public static final char CR = '\r';
    public static final char LF = '\n';
    public static final String SCR = "\r";
    public static final String SLF = "\n";
    public static final String LF2 = "\n\n"; 
    public static final String CRLF = "\r\n";
    public static final String CRLF2 = "\r\n\r\n";
    public static final char HEADER_VALUE_SEPERATOR = ',';
    public static final char KEY_VALUE_SEPERATOR = ':';
    public static final char SPACE = ' ';
    public static final char COMMENT = ';';

    public static final int HTTP_DEFAULT_PORT = 80;
    public static final int HTTPS_DEFAULT_PORT = 443;
    public static final int FTP_DEFAULT_PORT = 21;
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String FTP_PROTOCOL = "ftp";

    public static final String HTTP_VERSION_1_1 = "HTTP/1.1";
    public static final String HTTP_VERSION_1_0 = "HTTP/1.0";

    private static final char SP = ' ';
    private static final char TAB = '\t';
    public static final int DEFAULT_BUFF_SIZE = 256;
    public static final String DEFAULT_ENCODING = "8859_1";

    private static final Debug debug = Debug.create(HttpHeader.class);
    /**
     * Shared by all instances and only ever grows, because readHttpHeaderSection doubles it. After
     * one large header, every later header starts with the larger buffer (256, then 512, 1024,
     * ...).
     */
    private static int byteBuffAccSize = DEFAULT_BUFF_SIZE;

    protected HttpMessage msg;
    protected Date startDate, endDate;

    // default encoding
    private String encoding = DEFAULT_ENCODING;

    // the start line of the HH
    private String startLine = "";

    // header section
    private Hashtable header = new Hashtable();

    // look ahead line
    private String lookAheadLine;

    /**
     * Default constructor.
     */
    public HttpHeader() {
        // No owning message is set, so isRequest and isResponse need setMsg to be called before
        // use.
        init(null, DEFAULT_ENCODING);
    }

    /**
     * Constructor.
     *
     * @param msg the HttpMessage
     */
    public HttpHeader(HttpMessage msg) {
        init(msg, DEFAULT_ENCODING);
    }

    /**
     * Constructor.
     *
     * @param msg the HttpMessage
     * @param encoding the encoding
     */
    public HttpHeader(HttpMessage msg, String encoding) {
        init(msg, encoding);
    }

    /**
     * Reads a line from the underlying character stream terminated by the
     * newline character, discards the newline, and returns the remaining
     * characters as a String object. Lines starting with ';' are skipped.
     * <p>
     * Note that any preceding carriage return (\r) for the newline character
     * is discarded.
     *
     * @return the line as read from the stream (empty at EOF)
     * @exception IOException on I/O error
     */
    public static String readLine(Reader in) throws IOException {
        // Reads up to and including the next LF, or to EOF. At EOF with nothing read the result is
        // "", never null.
        StringBuffer buf = new StringBuffer();
        int c = in.read();

        while (c >= 0 && c != LF) {
            buf.append((char)c);
            c = in.read();
        }

        String line = buf.toString();
        
        // Lines starting with ';' are dropped by recursion, so several comment lines in a row are
        // all skipped.
        if (line.startsWith(";")) {
            return readLine(in);
        }

        // Only one trailing CR is removed, so "abc\r" becomes "abc" and a lone "\r" becomes "".
        if (line.endsWith(SCR)) {
            line = line.substring(0, line.length()-"\r".length());
        }

        return line;
    }

    /**
     * Read throw the stream until we reach an empty line.
     *
     * @param in the input stream
     */
    public static void readTillEmptyLine(InputStream in) throws IOException {
        // The stream variant throws at EOF instead of returning null. This loop therefore ends
        // only on an empty line, or on a line holding just CR, or by an IOException.
        String line = readLine(in, DEFAULT_ENCODING);;

        while (line != null && line.length() != 0) {
            line = readLine(in, DEFAULT_ENCODING);
        }
    }

    /**
     * Read throw the stream until we reach a CRLF.
     *
     * @param in the input stream
     */
    public static void readCRLF(InputStream in) 
        throws IOException, SyntaxErrorException {

        // Reads exactly two bytes and consumes them even when they are not CR LF.
        byte cr = (byte) in.read();
        byte lf = (byte) in.read();

        if (cr >= 0 && lf >= 0) {
            if (!(cr == '\r' && lf == '\n')) {
                throw new SyntaxErrorException("CRLF missing");
            }
        }
        else {
            // The connection was closed unexpectedly
            throw new IOException("Unexpected connection close while parsing");            
        }
    }


    /**
     * Reads a line from the input stream terminated by the newline character,
     * discards the newline, and returns the remaining characters as a String
     * object.
     * <p>
     * Note that any preceding carriage return (\r) for the newline character
     * is discarded.
     *
     * @param in the input stream
     * @param encoding the encoding to be used
     * @return the line as read from the stream
     * @exception IOException on I/O error or if EOF occurs
     */
    public static String readLine(InputStream in, String encoding)
        throws IOException {

        // Reads one byte at a time so nothing past the LF is taken from the stream, and the body
        // stays unread for the caller. Decoding each byte on its own only fits single-byte
        // encodings such as the default 8859_1.
        byte[] buf = new byte[1];
        StringBuffer str = new StringBuffer();
        int nRead = in.read(buf);

        // EOF before the first byte is an error here, unlike the Reader variant, which returns "".
        if (nRead == -1) {
            // The connection was closed unexpectedly
            throw new IOException("Unexpected connection close while parsing");
        }

        while (nRead > 0 && buf[0] != LF) {
            str.append(new String(buf, encoding));
            nRead = in.read(buf);
        }

        // A line cut off by EOF before its LF is also an error, so a partial last line is never
        // returned.
        if (nRead == -1) {
            // The connection was closed unexpectedly
            throw new IOException("Unexpected connection close while parsing");
        }        

        int len = str.length();
      	String line;
        // Strips a single CR in front of the LF, so "Host: x\r\n" yields "Host: x".
        if (len >= 1 && str.charAt(len-1) == CR) {
            line = str.substring(0, len-1);
        } else {
            line = str.toString();
        }

        return line;
    }

    /**
     * Sets the start line. Generic information about the HttpHeader can be
     * retrieved by calling the corresponding read methods.
     *
     * @param startLine the start line
     * @exception SyntaxErrorException on syntax error
     */
    public void setStartLine(String startLine)
    throws SyntaxErrorException {
        // Stored as given; request and response details are not parsed from it here.
        this.startLine = startLine;
    }

    /**
     * Sets the specified header key and value, replacing any previous
     * values of this key.
     *
     * @param key the header key
     * @param value the header value
     */
    public void setHeader(String key, String value) {
        // Values are split at commas. "a, b" stores two values and replaces any values already
        // held for this key.
        setHeaderVec(key, parseHeaderValueLine(value, null));
    }

    /**
     * Sets the header version. Not supported for a header of unknown
     * type (request/response).
     *
     * @param version the header version
     * @exception RuntimeException always
     */
    public void setVersion(String version) throws SyntaxErrorException  {
        throw new RuntimeException("Cannot set version with unknown header " +
                                   "type (request/response)");
    }

    /**
     * Sets the higher level Http Message as a TreeNode.
     *
     * @param msg the root
     */
    public void setMsg(HttpMessage msg) {
        this.msg = msg;
    }

    /**
     * Returns true if this is a HTTP request message.
     *
     * @return true is this is a request header, false if response header
     */
    public boolean isRequest() {
        // Direction 0 marks a request and 1 a response. A message must be attached, otherwise msg
        // is null.
        return msg.getDirection() == 0;
    }

    /**
     * Returns true if this is a HTTP response message.
     *
     * @return true is this is a response header, false if request header
     */
    public boolean isResponse() {
        return msg.getDirection() == 1;
    }

    /**
     * Returns the start line.
     *
     * @return the start line
     */
    public String getStartLine() {
        return startLine;
    }

    /**
     * Returns the first value of this header with the given identifier.
     *
     * @param key the HTTP header key identifier
     * @return the first value of the header or null if not found
     */
    public String getHeader(String key) {
        Vector vec = getHeaderVec(key);

        if (vec == null) {
            return null;
        }
        else {
            try {
                // A key that exists with no values, such as one set from an empty string, yields
                // "" rather than null.
                return (String) vec.firstElement();
            }
            catch (NoSuchElementException nse) {
                return "";
            }
        }
    }

    /*
     * Returns the Hashtable use for internal purposes.
     * Internal use only.!!!!
     */
    public Hashtable getHeaderHashtable() {
        return header;
    }

    /**
     * Returns all values of this header with the given identifier.
     *
     * @param key the HTTP header key identifier
     * @return the values of the header or null if not found
     */
    public Enumeration getHeaders(String key) {
        Vector vec = getHeaderVec(key);

        if (vec == null) {
            return null;
        }
        else {
            return vec.elements();
        }
    }

    /**
     * Returns all values of this header with the given identifier.
     *
     * @param key the HTTP header key identifier
     * @return the values of the header, separated by commas
     */
    public String getHeadersStr(String key) {
        // The key must be present: getHeaders returns null for an unknown key, and the loop below
        // dereferences it.
        StringBuffer sb = new StringBuffer();
        Enumeration e = getHeaders(key);
        
        while (e.hasMoreElements()) {
            String value = (String) e.nextElement();
            sb.append(value);
            
            if (e.hasMoreElements()) {
                // Values are joined with a bare comma, so "a" and "b" become "a,b".
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Returns an enumeration of all header key identifier.
     *
     * @return the enumeration of all header key identifier
     */
    public Enumeration getHeaderNames() {
        // Keys are stored lowercased and trimmed, and Hashtable gives them in no fixed order.
        return header.keys();
    }

    /**
     * Returns the int representation of a header value.
     *
     * @param key the HTTP header key identifier
     * @return the int representation of its value
     * @exception NumberFormatException If the header is not present or its
     * value does not contain a parsable integer.
     */
    public int getIntHeader(String key) throws NumberFormatException {
        // An absent header passes null, and parseInt rejects null with a NumberFormatException.
        return Integer.parseInt(getHeader(key));
    }

    /**
     * Returns the mesage.
     *
     * @return the message
     */
    public String getMsgAsString() {
        StringBuffer sb = new StringBuffer();
        // The start line comes first, then CRLF, then the header lines. getHeaderAsString supplies
        // the terminating empty line.
        sb.append(startLine);
        sb.append(CRLF);
        sb.append(getHeaderAsString());
        return sb.toString();
    }

    /**
     * Returns the header.
     *
     * @return the header
     */
    public String getHeaderAsString() {
        StringBuffer sb;
        
        sb = new StringBuffer();

        // all other header lines
        for (Enumeration e = getHeaderNames(); e.hasMoreElements();) {
            String key, value;
            // Keys come out lowercased, so a parsed "Content-Type" is written back as
            // "content-type".
            key = (String) e.nextElement();
            sb.append(key);
            sb.append(KEY_VALUE_SEPERATOR);

            // first value
            Enumeration values = getHeaders(key);
            if (values.hasMoreElements()) {
                value = (String) values.nextElement();
                // Only the first value is preceded by a space. The rest follow a bare comma,
                // giving "accept: a,b".
                sb.append(SPACE);
                sb.append(value);
            }

            // all the other values
            while (values.hasMoreElements()) {
                value = (String) values.nextElement();
                sb.append(HEADER_VALUE_SEPERATOR);
                sb.append(value);
            }
            sb.append(CRLF);
        }

        // write empty line
        sb.append(CRLF);

        return sb.toString();
    }

    /**
     * Not supported for a header of unknown type (request/response).
     *
     * @exception RuntimeException always
     */
    public String getVersion() {
        throw new RuntimeException("Cannot retrive version with unknown " +
                                   "header type (request/response)");
    }

    /**
     * Returns the type of the header.
     *
     * @return the type
     */
    public String getType() {
        return HTTP_HEADER_TYPE;
    }

    /**
     * Returns the default type of the header.
     *
     * @return the default type
     */
    public String getDefaultType() {
        return "http";
    }

    /**
     * Returns the title of this header.
     *
     * @return the title
     */
    public String getTitle() {
        return ToolkitResources.getString("NETMON_HEADER");
    }

    /**
     * Returns the statusLine of this header as the tool tip text.
     * @return the tool tip text
     */
    public String getToolTip() {
        return getStartLine();
    }

    /**
     * Returns true if this requets is empty.
     *
     * @return true if empty, false otherwise
     */
    public boolean isEmpty() {
        // Emptiness depends only on the start line, not on whether header fields are present.
        return getStartLine().length() == 0;
    }

    /**
     * Returns the start date of this header.
     *
     * @return the satart date of this header
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date of this http body.
     *
     * @return the end date of this header
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the Displayable Message for this TreeNode
     *
     * @return the root
     */
    public DisplayableMsg getDisplayableMsg() {
        return msg;
    }

    /**
     * Reads the header section of an HTTP message from the given
     * input stream and parses the start line and the header lines.
     *
     * @param in the HTTP input stream
     * @param encoding the encoding to be used (null for default)
     */
    public void read(InputStream in, String encoding)
        throws IOException, SyntaxErrorException {

        // Overwritten in readHttpHeaderSection once the first byte arrives, so blocking while
        // waiting for data is not counted in the start time.
        startDate = new Date();

        // A null encoding falls back to the one chosen at construction.
        if (encoding == null) {
            encoding = this.encoding;
        }

        // The whole header section is buffered first, so the line parsing below never reads past
        // the end of the header into the body.
        Reader inReader = readHttpHeaderSection(in, encoding);
        readStartLine(inReader);
        readHttpHeader(inReader);
        
        endDate = new Date();
    }


    /**
     * Reads the start line from the reader, skipping one leading empty
     * line.
     *
     * @param inReader the reader
     * @exception IOExeption On IO problem
     */
    public void readStartLine(Reader inReader)
    throws IOException {
        // One leading empty line is skipped, for example a CRLF left over after a previous
        // message. A second empty line is kept as the start line.
        startLine = readLine(inReader);
        if (startLine != null && startLine.length() == 0) {
            startLine = readLine(inReader);
        }
    }


    /**
     * Adds the specified values to the values of this header key.
     *
     * @param key the header key
     * @param value the header value
     */
    public void addToHeader(String key, String value) {
        Vector vec = parseHeaderValueLine(value, null);

        // Unlike setHeader, existing values are kept and the new ones are appended, so a repeated
        // key accumulates values.
        if (getHeaderVec(key) == null) {
            setHeaderVec(key, vec);
        } 
        else {
            getHeaderVec(key).addAll(vec);
        }
    }

    /**
     * Removes the specified header key and its values.
     *
     * @param key the header key
     */
    public void removeHeader(String key) {
        // Keys are normalized the same way as in setHeaderVec, so the lookup ignores case and
        // surrounding blanks.
        header.remove(key.toLowerCase().trim());
    }

    /**
     * Removes the specified values of this key.
     *
     * @param value the header value
     */
    public void removeHeaderValues(String key, String value) {
        Vector vec = parseHeaderValueLine(value, null);
        // Removes every occurrence of each comma-separated value listed. The key must already
        // exist.
        getHeaderVec(key).removeAll(vec);
    }

    /**
     * Clears all header keys with all their values.
     */
    public void clearHeader() {
        header.clear();
    }

    /**
     * converts this HttHeader to a String.
     *
     * @return  a string representation of the object.
     */
    public String toString() {
        return getMsgAsString();
    }

    /**
     * Compares this HttpHeader to another.
     *
     * @param obj the object
     * @return true if equals, false otherwise
     */
    public boolean equals(HttpHeader obj) {
        HttpHeader httpHeaderType2= obj;
        // Header maps are compared by their lowercased keys and value vectors, so the order of
        // values matters.
        return ((httpHeaderType2.getStartLine()).equals(getStartLine()))
                && header.equals(httpHeaderType2.header);
    }

    /**
     * Writes the object to an OuputStream as XML
     *
     * @param stream the stream
     * @exception IOException on IO violation
     */
    public void writeXML(String indent, FileOutputStream stream)
    throws IOException {
        // start object
        stream.write((indent+
                      "<http.HttpHeader>\n").
                     getBytes("UTF-8"));

        // Start Line
        stream.write((indent+"\t<StartLine>"+
                      Writer.encodeXML(startLine)+"</StartLine>\n").
                     getBytes("UTF-8"));

        // Header key/values
        Enumeration e = header.keys();
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            // Values are written as one comma-joined string. Reading them back through addToHeader
            // splits them again at the commas.
            stream.write((indent+"\t<Key>").getBytes("UTF-8"));
            stream.write(Writer.encodeXML(k).getBytes("UTF-8"));
            stream.write("</Key>\n".getBytes("UTF-8"));
            stream.write((indent+"\t<Value>").getBytes("UTF-8"));
            stream.write(Writer.encodeXML(getHeadersStr(k)).getBytes("UTF-8"));
            stream.write("</Value>\n".getBytes("UTF-8"));
        }

        // end object
        stream.write((indent+"</http.HttpHeader>\n").
                     getBytes("UTF-8"));
    }

    /**
     * Reads the content of this header from an XML node.
     * @param parentNode the XML node of this header
     */
    public void readXML(Node parentNode)
    throws SyntaxErrorException {
        String key = null;

        NodeList nodes = parentNode.getChildNodes();
        int numNodes = nodes.getLength();
        for(int i=0; i < numNodes; i++) {
            Node node = nodes.item(i);

            String nodeName = node.getNodeName();
            if (nodeName.equals("StartLine")) {
                // start line
                startLine = 
                    node.getFirstChild().getNodeValue();
            } else if (nodeName.equals("Key")) {
                // header fields
                key = node.getFirstChild().getNodeValue();

                // get first value (next sibling !!)
                node = nodes.item(++i);
                // Skips sibling nodes without children, such as whitespace text, until the node
                // that carries the value is reached. The index i advances with it, so the outer
                // loop resumes after the value.
                while(!node.getNodeName().equals("Value") && !node.hasChildNodes()) {
                    node = nodes.item(++i);
                }

                if (!node.getNodeName().equals("Value")) {
                    throw new SyntaxErrorException();
                }
                else {
                    addToHeader(key, node.hasChildNodes() ?
                                node.getFirstChild().getNodeValue() : "");
                }

            } else {
                debug.println(2,
                              "Unknown key: {0}",
                              nodeName);
            }
        }
    }

    /**
     * Complies with the filter criteria
     * @param criteria the criteria
     */
    public boolean complyWith(MsgFilterCriteria criteria) {
        // Missing criteria default to "", and indexOf("") is 0, so an empty filter matches every
        // header.
        Properties props = criteria.getProperties();
        String filterStatusLine = props.getProperty("statusLine", "");
        String filterHeader = props.getProperty("header", "");

        return ((getStartLine().toLowerCase().
                 indexOf(filterStatusLine.toLowerCase()) != -1)
                && headerContains(filterHeader.toLowerCase()));
    }

    /**
     * Initializes the header with an idetifier and an encoding identifier.
     *
     * @param msg the HttpMessage
     * @param encoding the encoding
     */
    private void init(HttpMessage msg, String encoding) {
        // The tree node label is the localized header title.
        setUserObject(ToolkitResources.getString("NETMON_HEADER"));
        this.encoding = encoding;
        this.msg = msg;
    }

    /**
     * Reads all the bytes in the header section of an HTTP message
     * from the input stream into a growing buffer, up to the empty line
     * that ends the section.
     *
     * Returns the bytes read as a Reader.
     *
     * @param in the HTTP input stream
     * @param encoding the encoding
     */
    private Reader readHttpHeaderSection(InputStream in, String encoding)
    throws IOException, SyntaxErrorException {
        byte buff[] = new byte[byteBuffAccSize];

        // init
        int last = 0;
        int current = in.read();
        if (current >= 0) {
            // buff[last] always holds the most recently read byte, which the end-of-section test
            // below inspects.
            buff[last] = (byte) current;
            // we read our first byte -> start session
            startDate = new Date();
        }

        // read everything into byte array
        while ((current >= 0) &&
               !((last >= 2) &&
                 (buff[last] == LF) &&
                 (buff[last-1] == LF)) &&
               !((last >= 4) &&
                 (buff[last] == LF) &&
                 (buff[last-1] == CR) &&
                 (buff[last-2] == LF) &&
                 (buff[last-3] == CR))) {
            last++;

            // if buffer too small, double it
            if (last >= buff.length) {
                // Doubles the capacity, for example from 256 to 512 once index 256 is reached. The
                // static size is remembered for the next header.
                byteBuffAccSize = 2*buff.length;
                byte[] buff2 = new byte[2*buff.length];

                // copy previous buffer
                System.arraycopy(buff, 0, buff2, 0, buff.length);
                // delete the reference to the old buffer
                buff = buff2;
            }

            current = in.read();
            if (current >= 0) {
                buff[last] = (byte) current;
            }
        }

        // The byte at index last, which is the final LF, is left out. The section then ends in
        // "\n" or "\r\n\r", and either way the last readLine sees an empty line at EOF.
        int length = last;
        byte[] header = new byte[length];
        System.arraycopy(buff, 0, header, 0, length);

        debug.println(2, "{0}",
                      "header section:--\n"+
                      new String(header)+
                      "\nend header section--");

        if (debug.level(3)) {
            // debug part
            StringBuffer debug = new StringBuffer();
            System.out.print("\nbuff:");
            for (int i = 0; i < header.length; i++) {
                debug.append(" ");
                debug.append(header[i]);
            }
            // log to stdout
            System.out.println(debug.toString());
            System.out.println("\n");
        }

        // Checked after logging, so a truncated section still shows up in the debug output before
        // the exception is thrown.
        if (current < 0) {
            // The connection was closed unexpectedly
            throw new IOException("Unexpected connection close while parsing");            
        }

        // create reader
        return new InputStreamReader(new ByteArrayInputStream(header),
                                           encoding);
    }

    /**
     * Reads the first header line.
     *
     * @param inReader the reader
     * @exception IOException on I/O error
     * @return the first header line
     */
    private String readFirstHeaderLine(Reader inReader)
    throws IOException {
        // init look ahead line
        lookAheadLine = readLine(inReader);

        // read first header line
        return readNextHeaderLine(inReader);
    }

    /**
     * Reads the next header line, joining folded continuation lines.
     *
     * @param inReader the reader
     * @exception IOException on I/O error
     * @return the next header line, empty at the end of the header section
     */
    private String readNextHeaderLine(Reader inReader)
    throws IOException {
        String line = lookAheadLine;
        // An empty look-ahead line marks the end of the section. Setting it to null makes any
        // later call fail instead of reading past the end.
        if (line.length() == 0) {
            // end of header section reached
            lookAheadLine = null;
            return line;
        }

        // read look ahead line
        lookAheadLine = readLine(inReader);
        
        // line folding
        while (lookAheadLine.length() > 0) {
            char firstChar = lookAheadLine.charAt(0);
            // A line starting with a space or tab continues the previous one. It is appended with
            // its leading whitespace, so "a" plus " b" gives "a b".
            if ((firstChar == SP) ||
                (firstChar == TAB)) {
                // whitespace char
                line = line+lookAheadLine;
                // read next folded line
                lookAheadLine = readLine(inReader);
            } else {
                return line;
            }
        }

        // Reached when the look-ahead is empty. That empty line is kept so the next call returns
        // it as the end marker.
        return line;
    }

    /**
     * Reads an HTTP header from the character input stream.
     *
     * @param inReader the HTTP character input stream
     */
    private void readHttpHeader(Reader inReader)
        throws IOException, SyntaxErrorException {

        String key;
        String value;
        Vector valueVector;

        // start with clean header section
        clearHeader();

        // read first line
        String line = readFirstHeaderLine(inReader);
        while(line.length() > 0) {
            int idx = line.indexOf(KEY_VALUE_SEPERATOR);
            // Rejects a line with no colon, and also one starting with a colon, which would give
            // an empty key.
            if (idx <= 0) {
                debug.println(2,
                              "syntax error while parsing header\n"+
                              "line={0}\n"+
                              "Status line={1}",
                              line,
                              startLine);
                throw new SyntaxErrorException("line: "+line);
            }

            key = line.substring(0, idx);
            // Only the first colon splits, so "Host: a:80" gives the key "Host" and the value
            // "a:80".
            value = line.substring(idx+1).trim(); // + 1 => ignore kv seperator

            valueVector = parseHeaderValueLine(value, null);

            // Appends rather than replaces, so if a key appears on two lines, the values of all
            // lines are kept.
            if (getHeaderVec(key) == null) {
                setHeaderVec(key, valueVector);
            } else {
                getHeaderVec(key).addAll(valueVector);
            }

            // read next line
            line = readNextHeaderLine(inReader);
        } // end while new line
    }

    /**
     * Splits a header value line at commas into trimmed values.
     *
     * @param line the HTTP header value line
     */
    private Vector parseHeaderValueLine(String line, Vector vec)
        {
        if (vec == null) {
            // Reached on every call from this class, because vec is always passed as null.
            vec = new ListVector();
        }

        // parse line into tokens
        StringTokenizer tokenizer = new StringTokenizer(line, ",");
        while (tokenizer.hasMoreTokens()) {
            vec.addElement(tokenizer.nextToken().trim());
        }

        return vec;
    }


    /**
     * Sets the value vector for a header.
     *
     * @param key the key
     * @param vec the vector
     */
    private void setHeaderVec(String key, Vector vec) {
        // Every key is stored lowercased and trimmed. All lookups must normalize the same way.
        header.put(key.toLowerCase().trim(), vec);
    }

    /**
     * Gets the value vector for a header.
     *
     * @param key the key
     * @return the value vector
     */
    private Vector getHeaderVec(String key) {
        return (Vector)header.get(key.toLowerCase().trim());
    }

    /**
     * Matches when the criteria text appears in a key or in its comma-joined values. The caller
     * has already lowercased the criteria.
     */
    private boolean headerContains(String criteria) {
        for (Enumeration e = getHeaderNames(); e.hasMoreElements();) {
            String keyString = (String) e.nextElement();

            // if one key or its values contain it
            if (getHeadersStr(keyString).toLowerCase().indexOf(criteria) >= 0
                ||
                keyString.toLowerCase().indexOf(criteria) >= 0) {
                return true;
            }

        }

        return false;
    }

    public int getDirection() {
        // A header node reports direction 2, which matches neither the request (0) nor the
        // response (1) direction.
        return 2;
    }

}
