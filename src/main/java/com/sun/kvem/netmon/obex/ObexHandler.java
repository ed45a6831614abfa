/*
 * Base for OBEX monitor messages: both type getters report "obex", and newChunk throws unless a
 * subclass overrides it, as both subclasses shown here do.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.netmon.stream.StreamChunk;
import com.sun.kvem.netmon.stream.StreamMessage;

/**
 * OBEX message.
 *
 */
public class ObexHandler extends StreamMessage {
    private static final String OBEX_MSG_TYPE = "obex";

    public String getType() { return OBEX_MSG_TYPE; }

    public String getDefaultType() { return OBEX_MSG_TYPE; }

    public StreamChunk newChunk() { throw new RuntimeException("fake method"); }
}
