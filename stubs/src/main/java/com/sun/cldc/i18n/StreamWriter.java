/*
 * Stand-in for the CLDC device library's com.sun.cldc.i18n.StreamWriter (an internal of the device VM, which is
 * not here): the base of the device's character writers; open() takes the byte stream to write to.
 */
package com.sun.cldc.i18n;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public abstract class StreamWriter extends Writer {
    protected OutputStream out;

    public Writer open(OutputStream out, String enc) throws UnsupportedEncodingException {
        this.out = out;
        return this;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
