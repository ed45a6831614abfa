package com.sun.kvem.netmon.apdu;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.util.List;
import java.util.Vector;

/**
 * The APDU message receiver. It converts the APDU data passed by the native
 * code into messages and pass it to the listeners.
 */
public class APDUMsgReceiver {
    
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
            Debug.create(APDUMsgReceiver.class);

    /**
     * The direction of the next piece of data, toggled between 0 and 1.
     */
    private static int direction = 0;

    /**
     * One list shared by every producer created in open.
     */
    private static List/*<MsgListener>*/listeners = new Vector();
    
    /**
     * The list of the message producers.
     */
    private static List/*<APDUMsgProducer>*/producers =
            new Vector();
    
    /**
     * Opens a connection and returns the index of its producer.
     */
    public static int open(String open, long time) {
        // The time argument becomes the producer's group id.
        APDUMsgProducer producer = new APDUMsgProducer(open, time);
        producer.addMsgListener(getListeners());
        producers.add(producer);
    
        // The open string itself is logged as data. On the very first open it goes out as
        // direction 0.
        producer.addData(direction, open);
        // After an open, the next exchanged data counts as direction 1.
        direction = 1;
        // The list index is the id for exchangeAPDU and disconnect. Producers are never removed,
        // so ids stay valid.
        return producers.size()-1;
    }

    public static void exchangeAPDU(int id, byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte is written as unsigned hex without zero padding, e.g. {0x0A, 0xFF} gives
            // "0xa, 0xff, ".
            buf.append("0x" + Integer.toHexString((data[i])&0xFF) + ", ");
        }
        // Drops only the final comma, so "0xa, 0xff, " becomes "0xa, 0xff ". Empty data throws
        // StringIndexOutOfBoundsException here.
        buf.delete(buf.length()-2, buf.length()-1);

        ((APDUMsgProducer)producers.get(id)).addData(direction, buf.toString());

        // The direction flips after every exchange, so successive pieces alternate between the two
        // directions.
        direction = direction == 0 ? 1 : 0;
    }

    public static void disconnect(int id) {
        ((APDUMsgProducer)producers.get(id)).close();
    }

    /**
     * Adds an <code>MsgListener</code> to listen to the messages
     * of this receiver.    
     * 
     * @param ml listener to add
     */
    public static void addMsgListener(MsgListener ml) {
        getListeners().add(ml);
    }
    
    /**
     * Removes an <code>MsgListener</code>.
     * 
     * @param ml listener to remove
     */
    public static void removeMsgListener(MsgListener ml) {
        getListeners().remove(ml);
    }

    /*
     * Accessor for the listeners list.
     */
    protected static List/*<MsgListener>*/ getListeners() {
        return listeners;
    }
}
