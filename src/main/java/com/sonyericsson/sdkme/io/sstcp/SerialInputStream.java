/*
 * Adapts the serial socket engine to InputStream, passing each read, available and close call
 * straight to it.
 */
package com.sonyericsson.sdkme.io.sstcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a SerialSocket: reads what the engine has received. The end of the
 * connection reads as -1.
 */
final class SerialInputStream extends InputStream {

    private final SerialSocketEngine engine;

    SerialInputStream(SerialSocketEngine engine) {
        this.engine = engine;
    }

    public final int read() throws IOException {
        try {
            return engine.read();
        } catch (EOFException e) {
            return -1;
        }
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length read returns 0 without asking the engine, as the InputStream contract
        // requires, so it never blocks.
        if (len == 0) {
            return 0;
        }
        try {
            return engine.readBytes(buf, off, len);
        } catch (EOFException e) {
            return -1;
        }
    }

    public final int available() throws IOException {
        return engine.available();
    }

    public final void close() throws IOException {
        engine.closeInput();
    }
}
