package com.sun.kvem.sublime;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Manage pools of byte arrays.  Since we try to minimise the need for new
 * objects, we keep lists of free byte arrays here.
 * There is no bound to the number of areas that will be stored: clients 
 * should ensure that the choice of operations will not cause the memory to 
 * become full.
 */
public class BufferPool {
    // Slots start empty; a null slot marks the end of the allocated buffers.
    private static byte[][] buffers = {null};
    /**
     * Parallel to buffers, same index and same length; all three arrays grow together in
     * selectBuffer.
     */
    private static boolean[] locks = {false};
    private static BufferDataOutputStream[] outputStreams = {null};

    /**
     * Allocate a byte array of the given length.
     */
    public static synchronized byte[] getBuffer(int length) {
        return buffers[selectBuffer(length)];
    }

    /**
     * Find a buffer that isn't locked, and of the given length.
     */
    private static synchronized int selectBuffer(int length) {
        // Find a free buffer of the right size:
        int i;
        for (i = 0; i < buffers.length; i++) {
            // Slots fill from index 0 and are never cleared, so the first null means no allocated
            // buffers lie beyond it.
            if (buffers[i] == null) {
                break;
            } else {
                if (!locks[i]) {
                    // First fit, not best fit: the buffer returned may be longer than requested.
                    if (buffers[i].length >= length) {
                        locks[i] = true;
                        return i;
                    }
                }
            }
        }
        // Reached only when every slot is full. After doubling, i is the first new slot; for
        // example a pool of length 4 grows to 8 and the new buffer goes in slot 4.
        if (i == buffers.length) {
            // Extend the array to twice its previous size.
            {
                // Array of buffers, each of which stores some bytes.
                byte[][] oldBuffers = buffers;
                buffers = new byte[oldBuffers.length*2][];
                System.arraycopy(oldBuffers, 0, buffers, 0, oldBuffers.length);
            }
            
            {
                // Lock array, each element of which represents the lock
                // status for the corresponding buffer in the `buffers' array.
                boolean[] oldLocks = locks;
                locks = new boolean[oldLocks.length*2];
                System.arraycopy(oldLocks, 0, locks, 0, oldLocks.length);
            }
            
            {
                // Array of output streams, each used to write to the corresponding
                // buffer in the `buffers' array.
                BufferDataOutputStream[] oldStreams = outputStreams;
                outputStreams = new BufferDataOutputStream[oldStreams.length*2];
                System.arraycopy(oldStreams, 0, outputStreams, 0, oldStreams.length);
            }
        }

        // Allocate a new buffer - fits empty slot
        buffers[i]= new byte[length];
        locks[i] = true;
        return i;
    }

    /**
     * Free a buffer.
     */
    public static synchronized void freeBuffer(byte[] buffer) {
        for (int i = 0; i < buffers.length; i++) {
            // Matches by identity, so pass the array currently held by the pool; an array not in
            // the pool is ignored.
            if (buffers[i] == buffer) {
                // It had better be locked, but any case we forget about it.
                locks[i] = false;
                return;
            }
        }
        // If no such buffer was found then the original argument was
        // a bad argument.
    }

    /**
     * Get a DataOutputStream with pre-allocated buffer of the given length.
     */
    public static synchronized BufferDataOutputStream getOutputStream(int length) {
        int index = selectBuffer(length);

        // Each slot keeps one stream, reused after clear; its buffer may already have been
        // enlarged by earlier writes.
        if (outputStreams[index] == null) {
            outputStreams[index] = new BufferDataOutputStream(index);
        } else {
            // Clear the data from the stream
            outputStreams[index].clear();
        }

        return outputStreams[index];
    }

    /**
     * DataOutputStream writing into one of the pooled buffers.  Note
     * that freeBuffer still has to be called in order to free the
     * buffer being used.
     */
    static class BufferDataOutputStream extends DataOutputStream {
        BufferDataOutputStream(int bufferIndex) {
            super(new BufferOutputStream(bufferIndex));
        }
        
        private void clear() {
            ((BufferOutputStream)out).clear();
        }
        
        /**
         * Get the buffer being used for this output stream.
         */
        byte[] getBuffer() {
            // May be longer than getSize(), and may differ from the array originally selected
            // after an enlargement; this array is the one freeBuffer recognises.
            return ((BufferOutputStream)out).buffer;
        }
        
        /**
         * Get the number of bytes written to this output stream.
         */
        int getSize() {
            return ((BufferOutputStream)out).bufferOffset;
        }
    }
    
    
    // Writes into the pooled buffer at the given index, doubling the buffer
    // (and replacing it in the pool) whenever it runs out of space.
    private static class BufferOutputStream extends OutputStream {
        private final int index;
        private byte[] buffer;
        private int bufferOffset = 0;
        
        BufferOutputStream(int index) {
            this.index = index;
            buffer = buffers[index];
        }
        
        void clear() {
            bufferOffset = 0;
        }

        private void enlargeBuffer() {
            // Doubles the length, with max(1, ...) so a zero-length buffer still grows: 0 becomes
            // 2, 4 becomes 8.
            buffers[index] = new byte[Math.max(1, buffer.length)*2];
            System.arraycopy(buffer, 0, buffers[index], 0, buffer.length);
            buffer = buffers[index];
        }

        public synchronized void write(int b) {
            if (bufferOffset == buffer.length) {
                enlargeBuffer();
            }
            buffer[bufferOffset++] = (byte) b;
        }

        public synchronized void write(byte[] b, int off, int len) {
            // Doubles until the data fits; writing 10 bytes at offset 0 into 4 bytes grows it to
            // 8, then 16.
            while (buffer.length - bufferOffset < len) {
                enlargeBuffer();
            }
            System.arraycopy(b, off, buffer, bufferOffset, len);
            bufferOffset += len;
        }
    
        public synchronized void write(byte[] b) {
           write(b, 0, b.length);
        }
    }
}
