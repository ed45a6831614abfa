package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * LIME handler for instances of java.nio.CharBuffer.  We only marshal
 * data remaining between position and limit.  After unmarshalling
 * in the other process, position = 0 and limit = the marshalled length.
 **/

public class CharBufferType implements DataHandler {
	
    /**
     * Per-thread reusable byte storage. The returned CharBuffer is a view over it, so it is
     * overwritten by the next read on the same thread.
     */
    private ThreadLocal buffers = new ThreadLocal();
    
    public int getTypeNumber() {
	return 21;
    }

    public void writeData(DataOutputStream stream, Object o)
	    throws IOException {
	CharBuffer buf = (CharBuffer)o;
	stream.writeInt(buf.remaining());
	// Each char is written as two big-endian bytes; this consumes the source buffer.
	while (buf.hasRemaining()) {
	    stream.writeChar(buf.get());
	}
    }
    
    public Object readData(DataInputStream stream)
	    throws IOException {
	// The wire count is in chars; each char takes two bytes, e.g. 5 chars means 10 bytes.
	int bytelength = stream.readInt() * 2;

	ByteBuffer buf = (ByteBuffer)buffers.get();
	if (buf == null || buf.capacity() < bytelength) {
	    // Allocate a fixed buffer of at least the size required and store
	    // it for next time.  If the required buffer size increases in 
	    // future calls, then this buffer can be discarded and a larger 
	    // one re-allocated.
	    buf = ByteBuffer.allocate(bytelength);
	    buffers.set(buf);
	}
	buf.rewind();
	buf.limit(bytelength);

	ReadableByteChannel in = Channels.newChannel(stream);
	while (bytelength > 0) {
	    int nread = in.read(buf);
	    if (nread == -1) {
                throw new IOException("Stream ended unexpectedly");
	    }
            bytelength -= nread;
	}
	buf.flip();
	// ByteBuffer's default big-endian order matches writeChar, so the view decodes the chars
	// correctly.
	return buf.asCharBuffer();
    }
}
