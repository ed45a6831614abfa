/*
 * Keeps a static table of SMS message producers shared by all callers. open appends a producer and
 * returns its position as a handle, and close, received and send look the producer up by that
 * handle. Nothing is ever removed from the table, so a handle stays valid.
 */
package com.sun.kvem.netmon.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class is a static repository for ongoing SMS transaction
 */
public class SMSMsgReceiver {
    private static final Debug debug = Debug.create(SMSMsgReceiver.class);

    private static List listeners = new Vector(), producers = new Vector();

    public static int open(String URL, int port, long group) {
	try {
	    SMSMsgProducer p = new SMSMsgProducer(URL, port, group);

	    p.addMsgListener(getListeners());
	    producers.add(p);

	    // The first successful open returns 0 and the second returns 1; -1 means the producer
	    // could not be built.
	    return producers.size() - 1;
	} catch (IOException ie) {
	    debug.exception(1, ie);
	}

	return -1;
    }

    public static void close(int i) {
	((SMSMsgProducer) producers.get(i)).close();

    }

    // direction 1 is incoming data
    public static void received(int source,byte[] b, int off) {
	((SMSMsgProducer) producers.get(source)).addData(1, b, off);
    }

    // direction 0 is outgoing data
    public static void send(int source, byte[] b) {
	((SMSMsgProducer) producers.get(source)).addData(0, b, b.length);	
    }

    public static void addMsgListener(MsgListener l) {
	getListeners().add(l);
    }

    public static void removeMsgListener(MsgListener l) {
	getListeners().remove(l);
    }

    protected static List getListeners() { return listeners; }

  
}
