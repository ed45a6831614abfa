package com.sun.kvem.netmon.ssl;

import com.sun.kvem.netmon.stream.StreamChunk;

/**
 * represent chunk of data in an SSL stream. chunk is a piece of data
 * that was recieved during a read() or a write() call.
 */
public class SSLChunk extends StreamChunk {
    /**
     * Same value as SSLMessage's type string, so SSL chunks and messages report one type.
     */
    private static final String SSL_MSG_TYPE = "ssl";

    /**
     * Gets the type of Message
     * @return the type of Message
     */
    public String getType() {
        return SSL_MSG_TYPE;
    }

    /**
     * Gets the type of socket Message
     * @return the type of ssl Message
     */
    public String getDefaultType() {
        return SSL_MSG_TYPE;
    }
}
