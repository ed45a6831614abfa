/*
 * Stream message for serial comm traffic: reports "comm" as both its type and default type, makes
 * CommChunk pieces, and holds connection settings in the inherited properties.
 */
package com.sun.kvem.netmon.comm;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

import java.util.Properties;

/**
 * <p>Description: This is the communication message type.</p>
 */
public class CommMessage extends StreamMessage {

    private final static String COMM_MSG_TYPE = "comm";

    public CommMessage() {
        super();
    }

    public CommMessage(final Properties props) {
        super();
        // Copies the given mappings in at once; later changes to the passed object are not seen
        // here.
        this.props.putAll(props);
    }

    public String getType() {
        return COMM_MSG_TYPE;
    }

    public String getDefaultType() {
        return COMM_MSG_TYPE;
    }

    public StreamChunk newChunk() {
        return new CommChunk();
    }

    public void setBaudRate(final int baudrate) {
        props.setProperty("NETMON_BAUDRATE",
                Integer.toString(baudrate));
    }
}
