package com.sun.kvem.netmon.sms;

import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * SMS message producer.
 *
 */
public class SMSMsgProducer {

    /**
     * List of message listeners.
     */
    private List listeners;

    /**
     * Direction of this message.
     */
    private int direction = 2;

    /**
     * MIDP URL.
     */
    private String URL;

    /**
     * Group ID.
     */
    private long groupid;

    /**
     * Message.
     */
    private SMSMessage msg;

    /**
     * Construct new SMS message producer.
     *
     * @param vmid the MIDP URL
     * @param dir dir
     * @param g group ID
     * @exception IOException if an I/O exception occurs
     */
    public SMSMsgProducer(String vmid, int dir, long g) throws IOException {
        listeners = new Vector();
        direction = dir;
        URL = vmid;
        groupid = g;
    }

    /**
     * Add a message listener.
     *
     * @param listener listener to add
     */
    public synchronized void addMsgListener(MsgListener listener) {
        listeners.add(listener);
    }

    /**
     * Add some message listeners.
     *
     * @param list list of listeners to add
     */
    public synchronized void addMsgListener(Collection list) {
        listeners.addAll(list);
    }

    /**
     * Post a message to all listeners.
     *
     * @param message the message to be posted to all listeners
     */
    public synchronized void post(DisplayableMsg message) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            MsgListener listener = (MsgListener) it.next();
            listener.post(message);
        }
    }

    /**
     * Add data to the msg.
     *
     * @param dir direction
     * @param bytes content
     * @param total total bytes
     */
    public void addData(int dir, byte bytes[], int total) {
        // One producer builds a single SMSMessage: the first call creates it, and every later call
        // adds to that same message.
        boolean isNewMessage = msg == null;
        if (isNewMessage) {
            msg = new SMSMessage();
        }

        // Direction and group are set on every call, so the direction of the latest call is the
        // one kept.
        msg.setDirection(dir);
        msg.setGroup(groupid);
        msg.fireMsgUpdateEvent(msg, isNewMessage);

        // The message is posted to the listeners only once, when it is created.
        if (isNewMessage) {
            // Post the message to all listeners.
            post(msg);
        }

        DatagramRecord record = new DatagramRecord();
        // The raw bytes and their count are parsed into a datagram record, from which the message
        // updates its header and body.
        record.parseData(bytes, total);
        msg.addData(dir, new Message(record));
    }

    /**
     * Close this message.
     */
    public void close() {
        // Closing before any data has arrived does nothing.
        if (msg != null) {
            msg.setComplete(true);
        }
    }
}
