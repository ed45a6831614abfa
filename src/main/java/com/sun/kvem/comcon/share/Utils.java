/*
 * Byte-level helpers for the control protocol: 4-byte big-endian ints, exact-length array reads,
 * and newline-terminated lines decoded as ISO-8859-1.
 */
package com.sun.kvem.comcon.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Utils {

    public final static String CMD_ENCODING = "ISO-8859-1";

    public static void writeInt(OutputStream out, int value)
        throws IOException {
        // Writes the most significant byte first; for example, 300 becomes 00 00 01 2C.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 0) & 0xFF);
    }

    public static int readInt(InputStream in)
        throws IOException {
        byte[] buf = new byte[4];
        Utils.readArray(buf, in);
        return readInt(buf, 0);
    }

    public static int readInt(byte[] buf, int index) {
        // Each byte is masked with 0xFF so negative bytes do not sign-extend; 00 00 01 2C reads
        // back as 300.
        return ((buf[index] & 0xFF) << 24) |
            ((buf[index + 1] & 0xFF) << 16) |
            ((buf[index + 2] & 0xFF) << 8) |
            ((buf[index + 3] & 0xFF) << 0);
    }

    public static void readArray(byte[] buf, InputStream in)
        throws IOException {
        // Loops because read may return fewer bytes than asked for; end of stream before the array
        // is full throws.
        for (int pos = 0; pos != buf.length;) {
            int read = in.read(buf, pos, buf.length - pos);
            if (read == -1) {
                throw new IOException("EOS");
            }
            pos += read;
        }
    }

    public static String readLine(InputStream is) throws IOException {
        // Bytes collect in a 32-byte buffer that is appended to s each time it fills; a 40-byte
        // line appends 32 bytes, then the last 8. The newline is dropped, and end of stream before
        // it throws.
        byte[] chars = new byte[32];
        int cursor = 0;
        String s = "";
        for (;;) {
            int ch = is.read();

            if (ch == -1) {
                throw new IOException("EOS");
            }
            if (ch == '\n') {
                break;
            }
            chars[cursor++] = (byte) ch;
            if (cursor == chars.length) {
                s = s + new String(chars, CMD_ENCODING);
                cursor = 0;
            }
        } // for
        return s + new String(chars, 0, cursor, CMD_ENCODING);
    }

    public static String readLine(byte[] data, int start)
        throws IOException {
        // Searches from start for the first newline; if none is found it throws, otherwise it
        // returns the bytes before that newline.
        int endOffset = -1;
        for (int i = start; i < data.length; i++) {
            if (data[i] == '\n') {
                endOffset = i;
                break;
            }
        }
        if (endOffset == -1) {
            throw new IOException("EOS");
        }
        return new String(data, start, endOffset - start, CMD_ENCODING);
    }
}
