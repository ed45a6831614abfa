/*
 * Stand-in for the CLDC device library's com.sun.cldc.i18n.StreamReader (an internal of the device VM, which is
 * not here): the base of the device's character readers; open() takes the byte stream to read from.
 */
package com.sun.cldc.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public abstract class StreamReader extends Reader {
    protected InputStream in;

    public Reader open(InputStream in, String enc) throws UnsupportedEncodingException {
        this.in = in;
        return this;
    }

    public void close() throws IOException {
        in.close();
    }
}
