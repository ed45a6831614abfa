/*
 * A socket message variant that reports type "ssl" and creates SSLChunk nodes, and keeps the
 * property copying and socket option handling it inherits.
 */
package com.sun.kvem.netmon.ssl;

import com.sun.kvem.netmon.socket.SocketMessage;
import com.sun.kvem.netmon.stream.StreamChunk;

import java.util.Properties;

public class SSLMessage extends SocketMessage {
    private static final String SSL_MSG_TYPE = "ssl";

    public SSLMessage() {
	super();
    }

    public String getType() {
	return SSL_MSG_TYPE;
    }

    public String getDefaultType() {
        return SSL_MSG_TYPE;
    }

    public SSLMessage(Properties props) {
	super(props);
    }

    public StreamChunk newChunk() {
	return new SSLChunk();
    }
}
