package com.sun.kvem.jsr082.impl.io;

import com.sun.midp.security.SecurityToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The transport of one Bluetooth or IrDA link: a socket on this machine's loopback to the port
 * of a JSR082Notifier.
 */
public class JSR082Connection {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * Connects to the notifier listening on port.
     */
    public JSR082Connection(SecurityToken token, int port) throws IOException {
        // Only the loopback is reached, so both ends of a link run on this machine.
        this(new Socket(InetAddress.getLoopbackAddress(), port));
    }

    JSR082Connection(Socket socket) throws IOException {
        this.socket = socket;
        // Small writes are not held back, since each packet is followed by a wait for its answer.
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /**
     * Reads until buf is full or the stream ends.
     *
     * @return the number of bytes read, -1 at the end of the stream
     */
    public int read(byte[] buf) throws IOException {
        // One stream read may return fewer bytes, so this loops. A stream ending after some bytes
        // gives that shorter count, and -1 only when nothing was read. An empty buf gives 0.
        int count = 0;
        while (count < buf.length) {
            int n = in.read(buf, count, buf.length - count);
            if (n == -1) {
                return count == 0 ? -1 : count;
            }
            count += n;
        }
        return count;
    }

    /**
     * Reads what is there, at least one byte, at most len.
     *
     * @return the number of bytes read, -1 at the end of the stream
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        return in.read(buf, off, len);
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        // Flushed on every write so a packet leaves before its response is awaited.
        out.flush();
    }

    /**
     * @return the number of bytes that can be read without blocking
     */
    public int ready() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        socket.close();
    }
}
