/*
 * Feeds SipMessage objects for one connection to a list of MsgListeners. Each addData call
 * completes the previous message, builds a new one and posts it to every listener; URI is the
 * fallback URL when addData gets none.
 */
package com.sun.kvem.netmon.sip;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class SipMsgProducer {

    private Vector listeners = null;
    private String URI = "";
    private int port = 0;
    /**
     * The latest message built by addData; close marks it complete.
     */
    private SipMessage msg = null;

    protected SipMsgProducer(String URI, int port) {
        listeners = new Vector();
        this.URI = URI;
        this.port = port;
    }

    /**
     * Post the new message to all registered listener
     * 
     * @param msg the message to post
     */
    public synchronized void post(DisplayableMsg msg) {
        Enumeration mylist = listeners.elements();

        while (mylist.hasMoreElements()) {
            ((MsgListener) mylist.nextElement()).post(msg);
        }
    }

    public synchronized void addMsgListener(MsgListener lst) {
        listeners.addElement(lst);
    }

    public synchronized void addMsgListener(Collection msgListeners) {
        listeners.addAll(msgListeners);
    }

    public void close() {
        if (msg != null) {
            msg.setComplete(true);
        }
    }

    /**
     * Each call starts a new message, so a connection's messages arrive in call order and each one
     * is completed by the next call.
     */
    public void addData(int direction, String URL,
            String method, Map<String, String> headers,
            String data) {
        close();

        msg = new SipMessage();

        msg.setDirection(direction);

        // A null URL falls back to the address given at construction.
        if (URL == null) {
            msg.setURL(URI);
        } else {
            msg.setURL(URL);
        }

        msg.fireMsgUpdateEvent(msg, true);

        // Posting happens before addData, so listeners first receive the bare message and then the
        // update event that addData fires once the content is in.
        post(msg);
        
        msg.addData(method, headers, data);
    }
}
