package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * LIME handler for instances of java.nio.ByteBuffer.  We only marshall
 * the data remaining between position and limit.  After unmarshalling
 * in the other process, position = 0 and limit = the marshalled length.
 **/

public class ByteBufferType implements DataHandler {
	
    /**
     * Each thread reuses its own buffer, so a returned buffer is overwritten by that thread's next
     * read. Callers must use or copy it first.
     */
    private ThreadLocal buffers = new ThreadLocal();
    
    public int getTypeNumber() {
	return 17;
    }

    public void writeData(DataOutputStream stream, Object o)
	    throws IOException {
	ByteBuffer buf = (ByteBuffer)o;
	// The length is the remaining count, not the capacity. Writing consumes the buffer, leaving
	// position at limit.
	stream.writeInt(buf.remaining());

	Channels.newChannel(stream).write(buf);
    }
    
    public Object readData(DataInputStream stream)
	    throws IOException {
	int length = stream.readInt();

	ByteBuffer buf = (ByteBuffer)buffers.get();
	// The buffer is replaced only when it is too small, so it only ever grows.
	if (buf == null || buf.capacity() < length) {
	    // Allocate a fixed buffer of at least the size required and store
	    // it for next time.  If the required buffer size increases in 
	    // future calls, then this buffer can be discarded and a larger 
	    // one re-allocated.
	    buf = ByteBuffer.allocate(length);
	    buffers.set(buf);
	}
	// Position 0 and limit length make the read fill exactly the marshalled bytes.
	buf.rewind();
	buf.limit(length);

	ReadableByteChannel in = Channels.newChannel(stream);
	while (length > 0) {
	    int nread = in.read(buf);
	    if (nread == -1) {
                throw new IOException("Stream ended unexpectedly");
	    }
            length -= nread;
	}
	// After flip, the buffer is ready to read: position 0, limit length.
	buf.flip();
	return buf;
    }
}
