package com.sun.kvem.netmon.comm;

import com.sun.kvem.netmon.stream.StreamChunk;

/**
 * A stream chunk of a comm message.
 */

public class CommChunk extends StreamChunk {

    private static final String COMM_MSG_TYPE = "comm";

    /**
     * Returns "comm", which is the name of the type used to identify comm channels
     * in Netmon.
     * @return "comm"
     */
    public String getType() {
	// The same string as CommMessage uses, so chunks and their message report one type.
	return COMM_MSG_TYPE;
    }
    
    /**
     * Returns "comm", the default type of activity
     * @return  "comm", the default type of activity
     */
    public String getDefaultType() {
	return COMM_MSG_TYPE;
    }

}
