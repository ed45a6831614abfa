package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.obex.ObexMsgReceiver;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.netmon.stream.StreamMsgProducer;

import java.io.IOException;

/**
 * The Bluetooth message producer. It converts the raw messages into
 * messages and notifiers that are passed to the Netmon listeners.
 */
public final class BluetoothMsgProducer extends StreamMsgProducer {
    /**
     * Used to get the debug level.
     */
    private final static Debug DEBUG =
        Debug.create(BluetoothMsgProducer.class);
    
    /**
     * The message handling the Bluetooth notifier.
     */
    private Notifier notifier;

    /**
     * True only for "btgoep:" URLs. It decides which receiver's listeners and which notifier class
     * newNotifier uses.
     */
    private boolean isBTGOEP;

    private long groupid;

    private String url;
    
    /**
     * Constructs a message producer.
     * 
     * @param url the remote URL
     * @param groupid the group id
     */
    public BluetoothMsgProducer(String url, long groupid) {
        super(url, groupid);
        DEBUG.println(2, "BluetoothMsgProducer.constructor");
        // The check is case-sensitive, so "BTGOEP:" is not treated as GOEP.
        if (url.startsWith("btgoep:")) {
            isBTGOEP = true;
        }
        this.url = url;
        this.groupid = groupid;
    }

    /**
     * Listeners are added before the notifier is posted. GOEP notifiers go to ObexMsgReceiver's
     * listeners, all others to BluetoothMsgReceiver's. Both branches fire an update with true
     * right after posting.
     */
    public void newNotifier() {
        if (isBTGOEP) {
            addMsgListener(ObexMsgReceiver.getListeners());
            DEBUG.println(2,
                "BluetoothMsgProducer.newNotifier: isGoep");
            notifier = new com.sun.kvem.netmon.obex.BluetoothNotifier();
            notifier.setProperties(props);
            notifier.setGroup(groupid);
            post(notifier);
            notifier.fireMsgUpdateEvent(notifier, true);
        } else {
            addMsgListener(BluetoothMsgReceiver.getListeners());
            DEBUG.println(2,
                "BluetoothMsgProducer.newNotifier: notGoep");
            notifier = new BluetoothNotifier();
            notifier.setProperties(props);
            notifier.setGroup(groupid);
            post(notifier);
            notifier.fireMsgUpdateEvent(notifier, true);
        }
    }

    /**
     * newNotifier must have run first, otherwise notifier is null here. Parse errors are only
     * logged at level 2, and the previous record stays.
     */
    public void updateServiceRecord(byte[] data) {
        DEBUG.println(2,
            "BluetoothMsgProducer.updateServiceRecord");
        try {
            ServiceRecord rec = ServiceRecord.parseServiceRecord(data);

            notifier.updateServiceRecord(rec);
            notifier.fireMsgUpdateEvent(notifier, true);
        } catch (IOException e) {
            DEBUG.exception(2, e);
        }
    }

    /**
     * The stream is closed first. Producers made by connect have no notifier, hence the null
     * check.
     */
    @Override
    public void close() {
        DEBUG.println(2,  "BluetoothMsgProducer.close");
        super.close();
        if (notifier != null) {
            notifier.setEndDateAndComplete();
        }
    }
    
    /**
     * Creates a new message.
     * @return the new message.
     */
    @Override
    public StreamMessage newMessage() {
        // Each message gets its own copy of the producer's properties.
        DEBUG.println(2,  "BluetoothMsgProducer.newMessage");
        return new BluetoothStreamMessage(props);
    }
}
