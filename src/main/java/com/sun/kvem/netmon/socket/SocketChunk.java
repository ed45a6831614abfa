package com.sun.kvem.netmon.socket;

import com.sun.kvem.netmon.stream.StreamChunk;

/**
 * represent chunk of data in a stream. chunk is a piece of data
 * that was recieved during a read() or a write() call.
 */
public class SocketChunk extends StreamChunk {
    /**
     * The same string is returned by both getType and getDefaultType, so socket chunks report one
     * type whichever accessor a caller uses.
     */
    private static final String SOCKET_MSG_TYPE = "socket";
    
    /**
     * Gets the type of Message
     * @return the type of Message
     */
    public String getType() {
        return SOCKET_MSG_TYPE;
    }

    /**
     * Gets the type of socket Message
     * @return the type of socket Message
     */
    public String getDefaultType() {
        return SOCKET_MSG_TYPE;
    }
}
