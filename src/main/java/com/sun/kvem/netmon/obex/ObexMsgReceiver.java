package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.util.Vector;

/**
 * Receives OBEX connection events and passes them to
 * the matching OBEX message producer.
 */
public final class ObexMsgReceiver {

    private final static Debug debug =
	Debug.create(ObexMsgReceiver.class);

    // The list of MsgListeners to send messages to
    private static Vector listeners = new Vector();

    // The list of ObexMsgProducers to read and write to
    private static Vector producers = new Vector();

    /**
     * Create an OBEX message producer
     */
    public static int connect(String protocol, long id) {
	debug.println(2, "ObexMsgReceiver.connect");
	ObexMsgProducer p =
            new ObexMsgProducer(protocol, id);
	// Give the ObexMsgReceiver's listeners to 
	// this new producer
	p.addMsgListener(listeners);

	// The returned index is the position in producers; entries are never removed, so an index
	// stays valid for later read, write and disconnect calls.
	int index = producers.size();
	producers.add(p);
        // The producer is stored before its connection is started, so its index is already valid
        // when the first update event reaches listeners.
        p.newConnection();

	return index;
    }

    /**
     * Close the producer
     */
    public static void disconnect(int id) {
	debug.println(2, "ObexMsgReceiver.disconnect");
	// An id that was never returned by connect makes get throw ArrayIndexOutOfBoundsException.
	ObexMsgProducer producer = (ObexMsgProducer)producers.get(id);
        producer.close();
    }

    /**
     * Read the passed data
     */
    public static void read(int id, byte[] data) {
	debug.println(2, "ObexMsgReceiver.read");
	ObexMsgProducer producer = (ObexMsgProducer)producers.get(id);
        // direction 1: read
        producer.newPacket(1, data);
    }

    /**
     * Write the passed data
     */
    public static void write(int id, byte[] data) {
	debug.println(2, "ObexMsgReceiver.write");
	ObexMsgProducer producer = (ObexMsgProducer)producers.get(id);
        // direction 0: write
        producer.newPacket(0, data);
    }

    /**
     * Add a MsgListener
     */
    public static void addMsgListener(MsgListener msgL) {
	debug.println(2, "ObexMsgReceiver.addMsgListener");

	listeners.addElement(msgL);
    }

    /**
     * Remove a MsgListener
     */
    public static void removeMsgListener(MsgListener msgL) {
	debug.println(2, "ObexMsgReceiver.removeMsgListener");

	listeners.removeElement(msgL);
    }

    /**
     * Get the vector of listeners for the ObexMsgReceiver
     */
    public static Vector getListeners() {
	// This is the live shared vector, so changes made through it affect every producer connected
	// afterwards.
	return listeners;
    }
}
