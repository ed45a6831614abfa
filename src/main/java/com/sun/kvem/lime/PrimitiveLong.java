/*
 * Sends a Long as an 8-byte big-endian long, unlike the smaller primitives here, which travel as
 * ints, and reads it back boxed.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveLong implements DataHandler {

    public int getTypeNumber() {
	return TYPE_LONG;
    }

    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeLong(((Long)o).longValue());
    }

    public Object readData(DataInputStream in)
	    throws IOException {
	return new Long(in.readLong());
    }
}
