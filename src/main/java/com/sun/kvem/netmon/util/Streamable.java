/*
 * Declares methods that read an object from, or write it to, a byte stream in a named character
 * encoding.
 */
package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Streamable {

    public void read(InputStream in, String encoding) throws IOException, SyntaxErrorException;
    
    public void write(OutputStream out, String encoding)  throws IOException;

}
