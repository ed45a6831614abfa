package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.util.Vector;

/**
 * The Bluetooth message receiver. It converts the Bluetooth data
 * passed by the native code into messages and pass it to the listeners.
 */
public final class BluetoothMsgReceiver {
    
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
            Debug.create(BluetoothMsgReceiver.class);
    
    /**
     * List of message listeners.
     */
    private static Vector/*<MsgListener>*/listeners = new Vector();
    
    /**
     * The list of the message producers.
     */
    private static Vector/*<BluetoothMsgProducer>*/producers = new Vector();

    /**
     * Connection opened for receiving Bluetooth notifications.
     */
    public static int notifierConnect(String open, long time) {
        // Unlike connect, no listeners are attached here. newNotifier chooses the listener list
        // from the URL.
        DEBUG.println(2,
            "BluetoothMsgReceiver.notifierConnect");
        BluetoothMsgProducer msg = new BluetoothMsgProducer(open, time);
        producers.add(msg);
        msg.newNotifier();
        // Notifier and plain connections share one index space in producers.
        return producers.size()-1;
    }

    /**
     * The id must come from notifierConnect. Producers from connect have no notifier.
     */
    public static void updateServiceRecord(int id, byte[] data) {
        DEBUG.println(2,
            "BluetoothMsgReceiver.updateServiceRecord");
        ((BluetoothMsgProducer)producers.get(id)).updateServiceRecord(data);
    }

    public static void notifierDisconnect(int id) {
        DEBUG.println(2,
            "BluetoothMsgReceiver.notifierDisconnect");
        ((BluetoothMsgProducer)producers.get(id)).close();
    }

    /**
     * Connection opened.
     */
    public static int connect(String open, long time) {
        DEBUG.println(2, "BluetoothMsgReceiver.connect");
        // The time argument becomes the producer's group id.
        BluetoothMsgProducer msg = new BluetoothMsgProducer(open, time);
        msg.addMsgListener(getListeners());
        producers.add(msg);
        return producers.size()-1;
    }

    /**
     * Connection closed.
     */
    public static void disconnect(int id) {
        DEBUG.println(2, "BluetoothMsgReceiver.disconnect");
        ((BluetoothMsgProducer)producers.get(id)).close();
    }

    /**
     * Data read on the connection.
     */
    public static void read(int id, byte[] bytes) {
        // Reads are logged as direction 1 and writes as direction 0. Bytes are decoded with the
        // platform default charset.
        DEBUG.println(2, "BluetoothMsgReceiver.read");
        ((BluetoothMsgProducer)producers.get(id)).
            addData(1, new String(bytes));
    }

    /**
     * Data written on the connection.
     */
    public static void write(int id, byte[] bytes) {
        DEBUG.println(2, "BluetoothMsgReceiver.write");
        ((BluetoothMsgProducer)producers.get(id)).
            addData(0, new String(bytes));
    }

    /**
     * Adds an <code>MsgListener</code> to listen to the messages
     * of this receiver.    
     * 
     * @param ml listener to add
     */
    public static void addMsgListener(MsgListener ml) {
        DEBUG.println(2, "BluetoothMsgReceiver.addMsgListener");
        listeners.addElement(ml);
    }
    
    /**
     * Removes an <code>MsgListener</code>.
     * 
     * @param ml listener to remove
     */
    public static void removeMsgListener(MsgListener ml) {
        DEBUG.println(2,
            "BluetoothMsgReceiver.removeMsgListener");
        listeners.removeElement(ml);
    }

    /*
     * Accessor for the listeners list.
     */
    public static Vector getListeners() {
        // Returns the live vector, not a copy. Producers from connect are given this same list.
        return listeners;
    }
}
