/*
 * A stream message typed "jcrmi" that creates JCRMIChunk chunks. It stores option values in its
 * inherited props, using the key name found at the option id's position in
 * JCRMIMsgProducer.options.
 */
package com.sun.kvem.netmon.jcrmi;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

import java.util.Properties;

public class JCRMIMessage extends StreamMessage {

    /* MessageType */
    private final static String JCRMI_MSG_TYPE = "jcrmi";


    public JCRMIMessage() {
    }

    /**
     * Copies the producer's properties, such as its URL and options, so the message starts with
     * them.
     */
    public JCRMIMessage(Properties p) {
        props.putAll(p);
    }

    public String getType() {
        return JCRMI_MSG_TYPE;
    }

    public String getDefaultType() {
        return JCRMI_MSG_TYPE;
    }

    public StreamChunk newChunk() {
	return (StreamChunk) new JCRMIChunk();
    }

    /**
     * id is a byte used directly as an array index, so it must lie within the options array, and a
     * negative byte throws.
     */
    public void setJCRMIOption(byte id, String val) {
	props.setProperty( JCRMIMsgProducer.options[id],val);
    }

}
