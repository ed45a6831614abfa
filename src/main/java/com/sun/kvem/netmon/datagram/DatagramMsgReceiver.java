/*
 * Static registry that wraps each datagram connection in a DatagramMsgProducer and hands callers
 * an integer handle for it. open builds the producer, gives it the shared listener list and
 * returns its position in the producer list; received and send look the producer up by that handle
 * and forward the bytes as text with direction 1 or 0.
 */
package com.sun.kvem.netmon.datagram;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.io.IOException;
import java.util.Vector;

/**
 * This is the receiver of the streaming of messages for UDP.
 */
public class DatagramMsgReceiver {

    private static final Debug debug = Debug.create(DatagramMsgReceiver.class);
    private static Vector listeners = new Vector();
    /**
     * Entries are never removed, not even by close, so a handle stays tied to the same producer.
     */
    private static Vector producers = new Vector();

    public DatagramMsgReceiver() {
    }

    public static int open(String title, int direction, long group) {
        try {
            DatagramMsgProducer producer = new DatagramMsgProducer(title, direction, group);
            producer.addMsgListener(DatagramMsgReceiver.getListeners());
            producers.add(producer);
            return producers.size() - 1;

        } catch (IOException exc) {
            debug.exception(1, exc);
        }
        // -1 tells the caller the producer could not be created; passing it on to the other
        // methods throws ArrayIndexOutOfBoundsException from Vector.get.
        return -1;
    }

    public static void close(int inst) {
        ((DatagramMsgProducer) producers.get(inst)).close();
    }

    public static void receive(int inst) {
    }

    public static void received(int inst, byte[] data, int offset, int length) {
        DatagramMsgProducer producer = (DatagramMsgProducer) producers.get(inst);
        // direction 1: received
        producer.addData(1, new String(data, offset, length));
    }

    public static void send(int inst, byte[] data, int offset, int length) {
        DatagramMsgProducer producer = (DatagramMsgProducer) producers.get(inst);
        // direction 0: sent
        producer.addData(0, new String(data, offset, length));
    }

    /**
     * Registers a MsgListener.
     */
    public static void addMsgListener(MsgListener listener) {
        getListeners().addElement(listener);
    }

    /**
     * Removes a MsgListener.
     */
    public static void removeMsgListener(MsgListener listener) {
        getListeners().removeElement(listener);
    }

    /**
     * Returns all the listeners (km monitors).
     */
    protected static Vector getListeners() {
        return listeners;
    }
}
