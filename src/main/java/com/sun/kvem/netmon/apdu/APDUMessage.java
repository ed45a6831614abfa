package com.sun.kvem.netmon.apdu;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

import java.util.Properties;

/**
 * This class stores a message that was read or written by the producer.
 * From this message, several chunks will be created.
 */
public class APDUMessage extends StreamMessage {
    
    /**
     * The message type.
     */
    private final static String APDU_MSG_TYPE = "apdu";
    
    /**
     * Constructs a message.
     */
    public APDUMessage() {}

    /**
     * Constructs a message.
     * 
     * @param props the properties to copy into this message
     */
    public APDUMessage(Properties props) {
        // The entries are copied once, here. Later producer changes reach this message only
        // through setAPDUOption.
        this.props.putAll(props);
    }

    /**
     * Returns the message type.
     *
     * @return the message type
     */
    public String getType() {
        return APDU_MSG_TYPE;
    }

    /**
     * Returns the default message type.
     *
     * @return the default message type.
     */
    public String getDefaultType() {
        return APDU_MSG_TYPE;
    }

    /**
     * Every chunk of an APDU message is an APDUChunk.
     */
    @Override
    public StreamChunk newChunk() {
        return new APDUChunk();
    }

    /**
     * field indexes APDUMsgProducer.options. A negative or too large value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setAPDUOption(byte field, String value) {
        props.setProperty(APDUMsgProducer.options[field], value);
    }
}
