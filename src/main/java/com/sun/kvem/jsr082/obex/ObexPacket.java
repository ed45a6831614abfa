package com.sun.kvem.jsr082.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OBEX packets: an opcode or response code, the 2-byte packet length, the fields of the
 * operation (CONNECT and SETPATH have some), then the headers.
 */
final class ObexPacket {

    static final int CONNECT = 0x80;
    static final int DISCONNECT = 0x81;
    static final int PUT = 0x02;
    static final int GET = 0x03;
    static final int SETPATH = 0x85;
    static final int ABORT = 0xFF;
    static final int FINAL = 0x80;

    static final int CONTINUE = 0x90;

    static final int OBEX_VERSION = 0x10;

    /** Largest packet length the 2-byte length field allows. */
    static final int MAX_PACKET = 0xFFFF;

    private ObexPacket() {
    }

    static void send(ObexTransport transport, int code, byte[] fields, byte[] headers)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = 3 + fields.length + headers.length;
        if (len > MAX_PACKET) {
            throw new IOException("packet too large: " + len);
        }
        out.write(code);
        out.write(len >> 8);
        out.write(len);
        out.write(fields);
        out.write(headers);
        transport.write(out.toByteArray(), len);
    }

    /** Reads one packet; the array returned is as long as the packet. */
    static byte[] read(ObexTransport transport) throws IOException {
        byte[] buf = new byte[MAX_PACKET];
        int len = transport.read(buf);
        if (len < 3) {
            throw new IOException("bad packet");
        }
        byte[] packet = new byte[len];
        System.arraycopy(buf, 0, packet, 0, len);
        return packet;
    }

    /** Fields of a CONNECT request or response. */
    static byte[] connectFields(int maxPacket) {
        return new byte[] {OBEX_VERSION, 0, (byte) (maxPacket >> 8), (byte) maxPacket};
    }
}
