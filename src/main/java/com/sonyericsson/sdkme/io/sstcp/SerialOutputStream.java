package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a SerialSocket: hands bytes to the engine, which sends them in segments;
 * flush sends a partly filled segment, close sends the rest with FIN.
 */
final class SerialOutputStream extends OutputStream {

    private final SerialSocketEngine engine;

    SerialOutputStream(SerialSocketEngine engine) {
        this.engine = engine;
    }

    public final void write(int b) throws IOException {
        engine.write(b);
    }

    public final void write(byte[] buf, int off, int len) throws IOException {
        engine.writeBytes(buf, off, len);
    }

    public final void flush() throws IOException {
        engine.flush();
    }

    /**
     * Closes only the sending direction; SerialSocket.close closes both.
     */
    public final void close() throws IOException {
        engine.closeOutput();
    }
}
