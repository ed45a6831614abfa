package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

/**
 * This class stores a message that was read or written by the producer.
 * From this message, several chunks will be created.
 */
public class BluetoothHandler extends StreamMessage {
    
    /**
     * The message types, matched against the URL prefix.
     */
    private final static String[] MSG_TYPES =
        { "btspp", "btl2cap", "btgoep" };
    
    /**
     * The message type.
     */
    private final static String BLUETOOTH_MSG_TYPE = "bluetooth";

    /**
     * Returns the message type.
     * 
     * @return the message type
     */
    public String getType() {
        String url = getURL();
        if (url != null) {
            for (int i = 0; i < MSG_TYPES.length; i++) {
                if (url.startsWith(MSG_TYPES[i])) {
                    return MSG_TYPES[i];
                }
            }
        }
        return BLUETOOTH_MSG_TYPE;
    }

    /**
     * Returns the default message type.
     *
     * @return the default message type.
     */
    public String getDefaultType() {
        return BLUETOOTH_MSG_TYPE;
    }

    /**
     * Not supported by this class.
     *
     * @return never returns normally.
     */
    @Override
    public StreamChunk newChunk() {
        // Subclasses that carry data must override this.
        throw new RuntimeException("fake method");
    }
}
