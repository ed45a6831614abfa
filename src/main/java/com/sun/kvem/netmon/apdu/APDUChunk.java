package com.sun.kvem.netmon.apdu;

import com.sun.kvem.netmon.stream.StreamChunk;

import java.util.Properties;

/**
 * A chunk of APDU data.
 */
public class APDUChunk extends StreamChunk  {

    /**
     * The message type.
     */
    private final static String APDU_MSG_TYPE = "apdu";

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
     * Merges into the existing properties rather than replacing them, so earlier keys that props
     * does not contain are kept.
     */
    @Override
    public void setProperties(Properties props) {
        this.props.putAll(props);
    }

    /**
     * Adds a piece of data to this chunk.
     * 
     * @param direction the direction of the data.
     * @param msg a piece of data.
     */
    @Override
    public void addData(int direction, String msg) {
        // The direction is ignored. Every piece goes into the same buffer, and an update event
        // with false is fired after each one.
        rowData.append(msg);
        fireMsgUpdateEvent(this, false);
    }
}
