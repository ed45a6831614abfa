package com.sun.j2se.io.gcf.irdaobex;

import com.sun.kvem.jsr082.impl.io.JSR082Connection;
import com.sun.kvem.jsr082.obex.ObexTransport;

import java.io.IOException;

import javax.microedition.io.Connection;

public class IRDAOBEXConnection implements ObexTransport {
    
    /** connection to get all calls */
    private JSR082Connection conn;

    /** control class for some common methonds */
    private IRDAOBEXControl control;

    /** used to support double close */
    private boolean isClosed = false;

    protected IRDAOBEXConnection() {
    }

    /**
     * Initialization
     * @param conn connection to get all calls
     * @param control control class for some common methonds
     */
    void init(JSR082Connection conn, IRDAOBEXControl control) {
        this.conn = conn;
        this.control = control;
    }

    public final int getMaximumPacketSize() {
        return control.getMaximumPacketSize();
    }

    public void close() throws IOException {
        // The lock is on the class, so closing any one connection waits on every other close. The
        // flag is set before conn.close(), so a second call returns at once even if the first
        // close threw.
        synchronized(IRDAOBEXConnection.class) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        conn.close();
    }

    public void write(byte[] packet, int len) throws IOException {
        conn.write(packet, 0, len);
    }

    public int read(byte[] packet) throws IOException {
        // read length from header
        readFully(packet, 0, 3);
        // Bytes 1 and 2 hold the packet length, high byte first, and the count includes the 3-byte
        // header. For example, 0x01 0x05 gives 261.
        int length = decodeLength16(packet, 1);
        // A length below 3 would make the body read negative. A length above packet.length would
        // write past the buffer.
        if (length < 3 || length > packet.length) {
            throw new IOException("protocol error");
        }

        // body
        readFully(packet, 3, length - 3);
        return length;
    }

    /**
     * Read fully specified amount of data.
     * @param packet buffer to read
     * @param off offset in the packet to start from
     * @param len amount of data to read
     * @exception IOException in case of any IO exception
     */
    private void readFully(byte[] packet, int off, int len) throws IOException {
        while (len != 0) {
            int readen = conn.read(packet, off, len);
            // -1 means end of stream. Without this check, adding -1 to off and len would corrupt
            // the loop.
            if (readen == -1) {
                throw new IOException("Connection is closed");
            }
            off += readen;
            len -= readen;
        }
    }

    /**
     * Decode 16 bit length from the byte array.
     * @param packet buffer to read
     * @param off offset to start from.
     * @return the decoded value
     */
    private int decodeLength16(byte[] packet, int off) {
        int res = ((packet[off] & 0xff) << 8);
        res += (packet[off + 1] & 0xff);
        return res;
    }
    
    public Connection getUnderlyingConnection() {
        return null;
    }
}
