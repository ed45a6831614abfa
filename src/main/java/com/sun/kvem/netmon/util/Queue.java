/*
 * Pairs a piped output stream with a connected piped input stream, so bytes written to one end are
 * read from the other, usually on another thread.
 */
package com.sun.kvem.netmon.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class Queue {
    PipedInputStream in;
    PipedOutputStream out;
    
    public Queue() throws IOException {
        in = new PipedInputStream();
        // Connecting in the constructor makes both ends usable at once.
        out = new PipedOutputStream(in);
    }
    
    public InputStream getInputStream() {
        return in;
    }
    
    public OutputStream getOutputStream() {
        return out; 
    }
}
