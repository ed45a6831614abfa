/*
 * Encodes characters to bytes through native routines and writes them to the inherited output
 * stream. Each write first asks the native size routine how many bytes the characters need,
 * allocates exactly that, converts, and writes the buffer in one call. The string and
 * single-character writes follow the same size-then-convert steps. open() accepts only the
 * encoding checked at construction.
 */
package com.sun.kvem.cldc.i18n.j2me;

import com.sun.cldc.i18n.StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class GenericWriter extends StreamWriter {
    private String enc;
    private int maxCharsPerByte;
    private int id;

    private static int counter = 0;

    public GenericWriter(String enc)
        throws
            java.io.UnsupportedEncodingException
    {
        this.enc = enc;
        maxCharsPerByte = checkEncoding(enc);
        // Distinct per instance, counted up from 0, and passed to every native conversion call.
        id = counter++;
    }

    public Writer open(OutputStream os ,String enc)
        throws java.io.UnsupportedEncodingException
    {
        // A different encoding name raises IllegalArgumentException rather than opening a writer.
        if (enc.equals(this.enc)) {
            return super.open(os, enc);
        }

        throw
            new IllegalArgumentException(enc + " not equals " + this.enc) ;
    }

    /**
     * Each char is written as the bytes its encoding needs.
     */
    public synchronized void write(int c) throws IOException {
        char cb[] = new char[] { (char)c };
        byte ba[] = new byte[sizeOf(cb, 1, enc)];

        charToByteArray(ba, cb, 1, enc, id);
        out.write(ba);
    }

    public synchronized void write(char[] cbuf, int off, int len) throws IOException {
        byte[] ba;

        // Native conversion always starts at index 0, so a slice at a nonzero offset is copied
        // first. The output buffer is sized by the native size check.
        if (off != 0) {
            char[] cb = new char[len];
            System.arraycopy(cbuf, off, cb, 0, len);
            ba = new byte[sizeOf(cb, len, enc)];
            charToByteArray(ba, cb, len, enc, id);
        } else {
            ba = new byte[sizeOf(cbuf, len, enc)];
            charToByteArray(ba, cbuf, len, enc, id);
        }
        out.write(ba);
    }

    public synchronized void write(String str, int off, int len) throws IOException {
        // The substring copy starts at index 0, so the array write takes its no-copy path.
        write(str.substring(off, off+len).toCharArray(), 0, len);
    }

    public int sizeOf(char[] ca, int off, int len) {
        try {
            // Uses the same copy-then-size approach as the array write, but a native failure gives
            // -1 rather than an exception.
            if (off != 0) {
                char[] cb = new char[len];
                System.arraycopy(ca, off, cb, 0, len);
                return sizeOf(cb, len, enc);
            } else {
                return sizeOf(ca, len, enc);
            }
        } catch (IOException e) {
            return -1;
        }
    }

    private native void charToByteArray(byte bb[], char cb[], int sz, String enc, int id) throws IOException;
    private native int sizeOf(char ca[], int cl, String enc) throws IOException;
    private native int checkEncoding(String enc)
        throws java.io.UnsupportedEncodingException;
    protected native void finalize();
}
