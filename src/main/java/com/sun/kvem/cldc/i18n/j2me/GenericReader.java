/*
 * Decodes bytes from the inherited input stream into characters through native conversion
 * routines, one character per read() call. The encoding is checked natively at construction, which
 * also fixes how many bytes read() tries before giving up. The bulk read and sizeOf build on
 * read() and the native size routine. The partial field links read() to the bulk read: it keeps
 * bytes left undecoded at end of stream so the bulk read can report a truncated character.
 */
package com.sun.kvem.cldc.i18n.j2me;

import com.sun.cldc.i18n.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class GenericReader extends StreamReader {
    private String enc;
    private int maxBytesPerChar;
    /**
     * Distinct per instance, counted up from 0, and passed to every native conversion call.
     */
    private int id;

    // Bytes left over when end of stream reached
    // in the middle of a partial character encoding
    private int partial[];

    private static int counter = 0;

    public GenericReader(String enc)
        throws
            java.io.UnsupportedEncodingException
    {
        this.enc = enc;
        maxBytesPerChar = checkEncoding(enc);
        id = counter++;
    }

    public Reader open(InputStream is ,String enc)
        throws java.io.UnsupportedEncodingException
    {
        // Only the encoding fixed at construction is accepted; any other name raises
        // IllegalArgumentException instead of opening.
        if (enc.equals(this.enc)) {
            return super.open(is, enc);
        }

        throw
            new IllegalArgumentException(enc + " not equals " + this.enc) ;
    }

    public synchronized int read() throws IOException {
        byte readbuf[] = new byte[1];
        int tPartial[] = new int[maxBytesPerChar];
        int i = 0;

        // Bytes are fed one at a time, each alone in readbuf. A conversion failure records the
        // byte in tPartial and tries the next, so with a bound of 3 a character may consume up to
        // 3 bytes before the malformed-input error.
        for (i = 0; i < maxBytesPerChar; i++) {
            int b = in.read();

            if (b == -1) {
                // End of stream before any byte is a clean end. After failed bytes, those bytes
                // are kept in partial for the bulk read to report. Returning at i == 0 leaves
                // partial as it was.
                if (i == 0) {
                    return -1;
                } else {
                    partial = new int[i];
                    System.arraycopy(tPartial, 0, partial, 0, i);

                    return -1;
                }
            }

            readbuf[0] = (byte)b;

            char c[] = new char[1];

            try {
                byteToCharArray(c, readbuf, 1, enc, id);

                partial = null;
                return c[0];
            } catch (IOException ioe) {
                tPartial[i] = b;
            }
        }
        String m = "Malformed input (cannot form character from input stream)";
        throw new IOException(m);
    }

    public synchronized int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int ch = read();
        if (ch == -1) {
            // A partial left by this or an earlier call turns the end of stream into an error,
            // because read() returning -1 at once does not clear it.
            if (partial != null) {
                String m = "Malformed input (Stream ends in the middle of a character)";
                throw new IOException(m);
            } else {
                return -1;
            }
        }
        cbuf[off++] = (char)ch;
        for (int i = 1; i < len; i++) {
            ch = read();
            // Later ends of stream just stop the copy and return the count so far, e.g. 2 for len
            // 5.
            if (ch == -1) {
                return i;
            } else {
                cbuf[off++] = (char)ch;
            }
        }
        return len;
    }

    public int sizeOf(byte[] ba, int off, int len) {
        try {
            // The native size routine takes only an array and a length, so a slice at a nonzero
            // offset is copied first; a native failure gives -1.
            if (off != 0) {
                byte[] bb = new byte[len];
                System.arraycopy(ba, off, bb, 0, len);
                return sizeOf(bb, len, enc);
            } else {
                return sizeOf(ba, len, enc);
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private native void byteToCharArray(char cb[],
            byte bb[], int sz, String enc, int id) throws IOException;

    private native int sizeOf(byte ba[],
            int bl, String enc) throws IOException;

    private native int checkEncoding(String enc)
        throws java.io.UnsupportedEncodingException;

    protected native void finalize();
}
