/*
 * Carries OBEX packets over an RFCOMM stream connection. Write sends the first len bytes and
 * flushes. Read takes a 3-byte header, reads the total length from bytes 1 and 2, and reads the
 * rest into the same buffer.
 */
package com.sun.j2se.io.gcf.btgoep;

import com.sun.kvem.jsr082.obex.ObexTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * OBEX transport on an RFCOMM stream: packets are found by the length in their bytes 1 and 2.
 */
class BTGOEPConnection implements ObexTransport {

    private static final int MAX_PACKET_SIZE = 4096;

    private final StreamConnection conn;
    private final InputStream in;
    private final OutputStream out;

    BTGOEPConnection(StreamConnection conn) throws IOException {
        this.conn = conn;
        in = conn.openInputStream();
        out = conn.openOutputStream();
    }

    public int getMaximumPacketSize() {
        return MAX_PACKET_SIZE;
    }

    public void write(byte[] packet, int len) throws IOException {
        out.write(packet, 0, len);
        out.flush();
    }

    public int read(byte[] packet) throws IOException {
        readFully(packet, 0, 3);
        // The length is big-endian and counts the header itself: bytes 1 and 2 of 0x01 0x00 give
        // 256, so 253 more bytes follow.
        int length = ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF);
        // A length under 3 cannot hold its own header, and one above packet.length would overrun
        // the caller's buffer.
        if (length < 3 || length > packet.length) {
            throw new IOException("protocol error");
        }
        readFully(packet, 3, length - 3);
        return length;
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            // The loop is needed because a read may return fewer bytes than asked for.
            int n = in.read(buf, off, len);
            if (n == -1) {
                throw new IOException("Connection is closed");
            }
            off += n;
            len -= n;
        }
    }

    public void close() throws IOException {
        in.close();
        out.close();
        conn.close();
    }
}
