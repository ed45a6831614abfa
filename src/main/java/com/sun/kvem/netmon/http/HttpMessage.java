package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses, formats, and stores an HTTP message.
 *
 */
public class HttpMessage extends DefaultMutableTreeNode 
    implements DisplayableMsg {
    protected HttpHeader header;
    protected HttpBody body;

    protected Date startDate, endDate;
    protected int direction;
    protected String msgType;
    protected String URL;
    protected long group;
    protected boolean done;

    private transient Vector msgUpdateListeners = new Vector();

    private final static
        Debug debug = Debug.create(HttpMessage.class);

    /**
     * Default constructor.
     */
    public HttpMessage() {
        // Header and body keep this message as their owner. The header relies on it for isRequest
        // and isResponse.
        header = new HttpHeader(this);
        body = new HttpBody(this);

        startDate = null;
        endDate = null;

        done = false;
    }

    /**
     * Sets the message type.
     *
     * @param type the type
     */
    public void setType(String type) {
        msgType = type;
    }

    /**
     * Sets the direction.
     *
     * @param direction the direction
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Sets the URL.
     *
     * @param URL the URL
     */
    public void setURL(String URL) {
        this.URL = URL;
    }

    /**
     * Sets the group.
     *
     * @param group the group
     */
    public void setGroup(long group) {
        this.group = group;
    }

    /**
     * Sets this message to be complete. Listeners are notified about
     * the compleatness of the message.
     *
     * @param value true if complete, false otherwise
     */
    public void setComplete(boolean value) {
        done = value;
        // Notifies listeners with the message itself as claimant and complete=false, even when
        // value is true.
        fireMsgUpdateEvent(this, false);
    }

    /**
     * Returns the HTTP header.
     *
     * @return the HTTP header
     */
    public HttpHeader getHeader() {
        return header;
    }

    /**
     * Returns the HTTP body.
     *
     * @return the HTTP body
     */
    public HttpBody getBody() {
        return body;
    }

    /**
     * Returns the type of the message.
     *
     * @return the type
     */
    public String getType() {
        return msgType;
    }

     /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle() {
        return header.getStartLine();
    }

    /**
     * Returns the sub title.
     *
     * @return the subtitle
     */
    public String getToolTip() {
        return header.getToolTip();
    }

    /**
     * Returns true if this message is empty.
     *
     * @return true if empty, false otherwise
     */
    public boolean isEmpty() {
        return header.isEmpty();
    }

    /**
     * Returns true if the message is complete.
     *
     * @return true if complete, false otherwise
     */
    public boolean isComplete() {
        return done;
    }

    /**
     * Returns the start date of this message.
     *
     * @return the start date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date of this message.
     *
     * @return the end date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the direction of this message.
     *
     * @return the direction
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Returns the URL.
     *
     * @return the URL
     */
    public String getURL() {
        return URL;
    }

    /**
     * Returns the group.
     *
     * @return the group
     */
    public long getGroup() {
        return group;
    }

    /**
     * Returns the Displayable Message for this TreeNode
     *
     * @return the root
     */
    public DisplayableMsg getDisplayableMsg() {
        return this;
    }

    /**
     * Returns the string representation of this message.
     *
     * @return the string representation
     */
    public String toString() {
        // Concatenation turns a null header into "null" instead of throwing.
        return ""+header;
    }

    /**
     * Reads the HTTP header into the underlying structure.
     *
     * @param in the input stream
     * @param encoding the encoding
     * @exception IOException On IO error
     * @exception SyntaxErrorException On Syntax error
     */
    public void readHeader(InputStream in, String encoding)
    throws IOException, SyntaxErrorException {
        // Marked incomplete before parsing, so listeners never see a stale complete flag while a
        // new header is read.
        done = false;
        header.read(in, encoding);
        // Fired only after the header has been parsed fully. If parsing throws, no event is sent.
        fireMsgUpdateEvent(this, false);
    }

    /**
     * Reads the HTTP body into the underlying structure.
     *
     * @param in the input stream
     * @param encoding the encoding
     * @exception IOException On IO error
     * @exception SyntaxErrorException On Syntax error
     */
    public void readBody(InputStream in, String encoding)
    throws IOException, SyntaxErrorException {
        // The body is attached as a tree child before it is read, so it is already in the tree
        // when the completion event fires.
        add(body);
        body.read(in, encoding);

        endDate = new Date();

        done = true;

        // The only place in this class where the body is reported with complete=true, after
        // endDate and done are set.
        fireMsgUpdateEvent(body, true);
    }

    /**
     * Reads the HTTP header as produced internaly by the WTK: a line
     * holding the start time in milliseconds, or an empty line.
     *
     * @param in the input stream
     * @param encoding the encoding
     * @exception IOException On IO error
     */
    public void readWTKHeader(InputStream in,
                              String encoding)
    throws IOException {
        if (encoding == null) {
            encoding = HttpHeader.DEFAULT_ENCODING;
        }
        
        // The stream readLine throws at EOF, so a missing line is an IOException rather than an
        // empty string.
        String line = HttpHeader.readLine(in, encoding);

        if (line.length() == 0) {
            startDate = new Date();
        }
        else {
            // A non-empty line must be decimal milliseconds since the epoch, otherwise
            // NumberFormatException. For example, "0" gives the epoch itself.
            long offset = Long.parseLong(line);
            
            startDate = new Date(offset);
        }
    }


    //
    // 
    // Interface DisplayableMsg
    // 
    //
    
    public void addMsgUpdateListener(MsgUpdateListener listener) {
        // The listener vector is transient and is null after deserialization, so it is created
        // lazily here.
        if (msgUpdateListeners == null) {
            msgUpdateListeners = new Vector();
        }

        msgUpdateListeners.addElement(listener);
    }
    
    public void removeMsgUpdateListener(MsgUpdateListener listener) {
        // Unlike the add method, this and the following methods assume the vector exists.
        msgUpdateListeners.removeElement(listener);
    }

    public void removeAllMsgUpdateListener() {
        msgUpdateListeners.removeAllElements();
    }
    
    public void fireMsgUpdateEvent(MsgTreeNode claimant, boolean complete) {
        // Listeners are called in the order they were added, on the caller's thread.
        Enumeration listeners = msgUpdateListeners.elements();
        while( listeners.hasMoreElements() ) {
            ((MsgUpdateListener)listeners.nextElement())
                .msgUpdated(this, claimant, complete);
        }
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
                      "<http.HttpMessage>\n").
                     getBytes("UTF-8"));

        // Start Date
        stream.write((indent+"\t<StartDate>"+startDate.getTime()+
                      "</StartDate>\n").getBytes("UTF-8"));

        // End Date (attention: null -> -1)
        stream.write((indent+"\t<EndDate>"+
                      (endDate==null ? -1 : endDate.getTime())+
                      "</EndDate>\n").getBytes("UTF-8"));

        // Direction
        stream.write((indent+"\t<Direction>"+
                      direction+"</Direction>\n").getBytes("UTF-8"));

        // MsgType
        stream.write((indent+"\t<MsgType>"+
                      msgType+"</MsgType>\n").getBytes("UTF-8"));

        // URL
        stream.write((indent+"\t<URL>"+
                      Writer.encodeXML(URL)+"</URL>\n").getBytes("UTF-8"));

        // Group
        stream.write((indent+"\t<Group>"+
                      group+"</Group>\n").getBytes("UTF-8"));

        // Complete
        stream.write((indent+"\t<Complete>"+
                      done+"</Complete>\n").getBytes("UTF-8"));

        // Contained MsgTreeNodes
        header.writeXML(indent+"\t", stream);
        // Header and body are nested inside the message element, indented one tab deeper.
        body.writeXML(indent+"\t", stream);

        // end object
        stream.write((indent+"</http.HttpMessage>\n").
                     getBytes("UTF-8"));
    }

    /**
     * Reads the content of this message from an XML node.
     * @param parentNode the XML node of this message
     */
    public void readXML(Node parentNode)
    throws SyntaxErrorException {
        NodeList nodes = parentNode.getChildNodes();
        int numNodes = nodes.getLength();
        for(int i = 0; i < numNodes; i++) {
            Node node = nodes.item(i);

            // ignore whitespaces
            if (node.hasChildNodes()) {
                String nodeName = node.getNodeName();
                String nodeValue = node.getFirstChild().getNodeValue();

                if (nodeName.equals("StartDate")) {
                    // StartDate
                    startDate = new Date(Long.parseLong(nodeValue));
                } else if (nodeName.equals("EndDate")) {
                    // EndDate
                    long end = Long.parseLong(nodeValue);
                    endDate = (end == -1) ? null : new Date(end);
                } else if (nodeName.equals("Direction")) {
                    // direction
                    direction = Integer.parseInt(nodeValue);
                } else if (nodeName.equals("MsgType")) {
                    // MsgType
                    msgType = nodeValue;
                } else if (nodeName.equals("URL")) {
                    // URL
                    URL = nodeValue;
                } else if (nodeName.equals("Group")) {
                    // Group
                    group = Long.parseLong(nodeValue);
                } else if (nodeName.equals("Complete")) {
                    // Complete
                    done = Boolean.valueOf(nodeValue).booleanValue();
                } else if (nodeName.equals("http.HttpHeader")) {
                    // header
                    header.readXML(node);
                    // Listeners learn of the header as soon as it is restored, before the body is
                    // read.
                    fireMsgUpdateEvent(this, false);

                } else if (nodeName.equals("http.HttpBody")) {
                    // body
                    body.readXML(node);
                    // Mirrors readBody: the body is attached first, then reported complete.
                    add(body);
                    fireMsgUpdateEvent(this, false);
                    fireMsgUpdateEvent(body, true);

                } else {
                    debug.println(2,
                                  "Unknown key: {0}",
                                  nodeName);
                }
            }
        }
    }

    /**
     * Complies with the filter criteria
     * @param criteria the criteria
     */
    public boolean complyWith(MsgFilterCriteria criteria) {
        Properties props = criteria.getProperties();

        // URL
        String filterURL = props.getProperty("URL", "");

        // An empty URL filter matches every message. getURL must not be null, and the header and
        // body filters must also match.
        return ((getURL().toLowerCase().indexOf(filterURL.toLowerCase()) >= 0) 
                && header.complyWith(criteria) && body.complyWith(criteria));
    }


    public String getDefaultType() {
        return "http";
    }
}
