/*
 * Keeps a static list of CommMsgProducer objects, one per connect call, and uses each producer's
 * index in that list as the handle the caller later passes to disconnect, read, write and
 * setBaudRate. The one listener Vector is given to every producer when it is created.
 */
package com.sun.kvem.netmon.comm;

import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.util.PropWrapper;

import java.util.Vector;

/**
 * The CommMsgReceiver passes the traffic of communications channels to the
 * {@link CommMsgProducer} registered for each connection.
 *
 * @see CommMessage
 */

public class CommMsgReceiver {

    private static Vector       listeners = new Vector();

    private static Vector       producers = new Vector();

    private static boolean      enabled = false;

    private static final String COMM_MSG_TYPE = "comm";

    private static PropWrapper  props;

    private static PropWrapper  extProps;


    /**
     * The handle is the new producer's position: the first connect returns 0 and the second
     * returns 1.
     */
    public static int connect(String name, int mode, long group) {
	CommMsgProducer producer = new CommMsgProducer(name, group);
	producer.addMsgListener(getListeners());

        producers.add(producer);
	return producers.size()-1;
    }

    /**
     * The entry stays in the list after close, so later handles keep their positions.
     */
    public static void disconnect(int i) {
	((CommMsgProducer)producers.get(i)).close();
    }

    // data direction: 1 = read, 0 = write
    public static  void read(int i, byte[] b, int offset, int length) {
	((CommMsgProducer)producers.get(i)).addData(1, 
						    new String(b, offset, length));
    }

    /**
     * The bytes become a String in the platform default charset and are tagged with direction 0.
     */
    public static void write(int i, byte[] b, int offset, int length) {
        ((CommMsgProducer)producers.get(i)).addData(0, 
						    new String(b, offset, length));
    }

    public static void setBaudRate(int i, int value) {
	((CommMsgProducer)producers.get(i)).setBaudRate(value);
    }

    public static void addMsgListener(MsgListener listener) {
	getListeners().addElement(listener);
    }

    public static void removeMsgListener(MsgListener listener) {
	getListeners().removeElement(listener);
    }

    static protected Vector getListeners() {
	return listeners;
    }

}
