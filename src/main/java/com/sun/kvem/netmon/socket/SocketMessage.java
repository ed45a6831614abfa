/*
 * A stream message whose chunks are SocketChunk nodes, reported with type "socket", that records
 * socket option values in its own properties.
 */
package com.sun.kvem.netmon.socket;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

import java.util.Properties;

public class SocketMessage extends StreamMessage {
    private static final String SOCKET_MSG_TYPE = "socket";

    public SocketMessage() {
	super();
    }

    public String getType() {
	return SOCKET_MSG_TYPE;
    }

    public String getDefaultType() {
        return SOCKET_MSG_TYPE;
    }
    
    public SocketMessage(Properties props) {
	super();
	// super() has already created props, so the caller's entries are copied into that object
	// rather than the caller's object being shared.
	this.props.putAll(props);
    }

    public StreamChunk newChunk() {
	return new SocketChunk();
    }

    public void setSocketOption(byte opt, String value) {
	props.setProperty(SocketMsgProducer.options[opt], value);
    }
}
