package com.sun.kvem.netmon.stream;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class wraps a stream connection and fires messages
 * it is message type independent, those to are derived from 
 * it to provide various data representation based on the 
 * underlying protocol
 */
public abstract class StreamMsgProducer {
    private final static Debug debug = Debug.create(StreamMsgProducer.class);

    private Vector listeners = new Vector();
    private String msgType;
    protected long groupid;
    protected Properties props;
    protected StreamMessage msg;

    public StreamMsgProducer() {}

    public StreamMsgProducer(String URL, long group) {
	this.groupid = group;

	props = new Properties();
	
	int i = URL.indexOf(';');
	if (i != -1) {
	    URL = URL.substring(0, i);
	}

	props.setProperty(StreamMessage.URL, URL);
    }

    // Register and fire DisplayableMessage
    public synchronized void addMsgListener(MsgListener l) {
	listeners.addElement(l);
    }
    
    /**
     * Copies the collection's current elements, so later additions to it are not seen.
     */
    public synchronized void addMsgListener(Collection l) {
	listeners.addAll(l);
    }
    
    public synchronized void post(DisplayableMsg msg) {
	Enumeration l = listeners.elements();
	while (l.hasMoreElements()) {
	    ((MsgListener) l.nextElement()).post(msg);
	}
    }

    /**
     * The message is created on the first data, so a connection that carries nothing posts no
     * message. Listeners receive the message before its first chunk exists.
     */
    public void addData(int dir, String row) {
	if (msg == null) {
	    msg = newMessage();
	    msg.setProperties(props);
	    msg.setGroup(groupid);
	    
	    msg.fireMsgUpdateEvent(msg, true);
	    post(msg);
	}

	msg.addData(dir, row);
    }

    /**
     * This only marks the message complete and does nothing if no data arrived. msg is kept, so
     * later data still goes into the completed message.
     */
    public void close() {
	if (msg != null) {
	    msg.setComplete(true);
	}
    }

    public abstract StreamMessage newMessage();
}
