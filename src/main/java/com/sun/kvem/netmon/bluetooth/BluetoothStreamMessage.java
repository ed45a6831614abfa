package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.netmon.stream.StreamChunk;

import java.util.Properties;

/**
 * This class stores a message that was read or written by the producer.
 * From this message, several chunks will be created.
 */
public class BluetoothStreamMessage extends BluetoothHandler {
    
    /**
     * Constructs a message.
     */
    public BluetoothStreamMessage() {}

    /**
     * Constructs a message.
     * 
     * @param props the properties to copy into this message
     */
    public BluetoothStreamMessage(Properties props) {
        // The entries are copied once, at construction.
        this.props.putAll(props);
    }

    /**
     * Creates a new, empty chunk.
     *
     * @return the new, empty chunk.
     */
    @Override
    public StreamChunk newChunk() {
        return new BluetoothStreamChunk();
    }
}
