/*
 * Turns each datagram payload into its own DatagramMessage, tagged with this producer's URL and
 * group id, and hands it to every registered MsgListener. Each addData call marks the previous
 * message complete and starts a new one, and close marks the last one complete.
 */
package com.sun.kvem.netmon.datagram;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class DatagramMsgProducer {
    private Vector listeners;
    private int direction = 2;

    private String msgType;
    private String URL;
    private long groupid;
    private DatagramMessage msg;
    public static int Count = 0;
    

    public DatagramMsgProducer(String url, int direction, long groupid)
         throws IOException  
    {
        listeners = new Vector();
        this.direction = direction;
        URL = url;
        this.groupid =  groupid;    
    }

    public synchronized void addMsgListener(MsgListener l) {
        listeners.addElement(l);         
    }

    public synchronized void addMsgListener(Collection l) {
        listeners.addAll(l);
    }

    /**
     * Holds the producer lock while walking the Vector, so addMsgListener calls wait until every
     * listener has been posted to.
     */
    public synchronized void post(DisplayableMsg msg) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) 
            ((MsgListener)e.nextElement()).post(msg); 
    }

    /**
     * The message direction comes from this argument, not the constructor's.
     */
    public void addData(int direction, String data) {
        if (msg != null){
            msg.setComplete(true);
        }
        msg = new DatagramMessage();        
        msg.setDirection(direction);
        msg.setType(msgType);
        msg.setURL(URL);
        msg.setGroup(groupid);
        msg.fireMsgUpdateEvent(msg, true);
        // Listeners receive the message before its payload is attached.
        post(msg);
	msg.addData(direction, data);
    }

    /**
     * Only marks the current message complete, and listeners stay registered.
     */
    public void close() {
        if (msg != null) {
            msg.setComplete(true);
        }
    }
}
