/*
 * A stream chunk typed "jcrmi". Each addData call appends the text to the inherited rowData buffer
 * and fires an update event. setProperties merges the given entries into the inherited props.
 */
package com.sun.kvem.netmon.jcrmi;

import com.sun.kvem.netmon.stream.StreamChunk;

import java.util.Properties;

public class JCRMIChunk extends StreamChunk {

    /* MessageType */
    private final static String JCRMI_MSG_TYPE = "jcrmi";

    public String getType() {
        return JCRMI_MSG_TYPE;
    }

    public String getDefaultType() {
        return JCRMI_MSG_TYPE;
    }

    /* Set props.*/

    public void setProperties(Properties p) {
        props.putAll(p);
    }

    /**
     * The direction argument is not used here: all text goes into the same buffer, whichever side
     * it came from.
     */
    public void addData(int direction, String data) {
        rowData.append(data);
        fireMsgUpdateEvent(this, false);
    }
}
