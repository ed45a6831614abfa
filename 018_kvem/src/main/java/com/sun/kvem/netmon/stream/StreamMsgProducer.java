/*
 * Builds one network-monitor message from a stream's data and hands it to registered listeners.
 * The first addData call creates the message through the subclass's newMessage, tags it with the
 * URL and group id, and posts it. Later calls only append data, and close marks the message
 * complete.
 */
package com.sun.kvem.netmon.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public abstract class StreamMsgProducer {

    static Class streamMsgProducerClass;
    private static final Debug debug =
        Debug.create(streamMsgProducerClass == null ? 
            (streamMsgProducerClass = loadClass("com.sun.kvem.netmon.stream.StreamMsgProducer")) :
            streamMsgProducerClass);

    private Vector listeners = new Vector();
    protected long groupid;
    protected Properties props;
    protected StreamMessage msg;
    private String msgType;
  
    public StreamMsgProducer(String urlString, long groupid) {
        this.groupid = groupid;
        this.props   = new Properties();
        
        int port = urlString.indexOf(';');
        if (port != -1) {
            urlString = urlString.substring(0, port);
        }
        props.setProperty("URL", urlString);
    }

    public synchronized void addMsgListener(MsgListener l) {
        listeners.addElement(l);
    }
    
    public synchronized void addMsgListener(Collection c) {
        listeners.addAll(c);
    }

    /**
     * Listeners run on the caller's thread while this producer is locked, in the order they were
     * added. A listener added twice is called twice.
     */
    public synchronized void post(DisplayableMsg m) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            MsgListener l = (MsgListener)e.nextElement();
            l.post(m);
        }
    }

    public void addData(int length, String data) {
        // The message is created lazily, so a stream that closes without data never posts one, and
        // close then does nothing.
        if (msg == null) {
            msg = newMessage();
            msg.setProperties(props);
            msg.setGroup(groupid);
            msg.fireMsgUpdateEvent(msg, true);
            post(msg);
        }        
        msg.addData(length, data);
    }

    public void close() {
        if (msg != null) {
            msg.setComplete(true);
        }
    }
    
    public abstract StreamMessage newMessage();

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }    
}
