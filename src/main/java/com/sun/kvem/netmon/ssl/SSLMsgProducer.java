package com.sun.kvem.netmon.ssl;

import com.sun.kvem.netmon.socket.SocketMsgProducer;
import com.sun.kvem.netmon.stream.StreamMessage;

/**
 * SSL message producer, messages will have a SSL message type
 */
public class SSLMsgProducer extends SocketMsgProducer {

    public SSLMsgProducer(String URL, long group) {
	super(URL, group);
    }

    /**
     * Each message starts with a copy of this producer's URL and socket option properties.
     */
    public StreamMessage newMessage() {
	return new SSLMessage(props);
    }
}
