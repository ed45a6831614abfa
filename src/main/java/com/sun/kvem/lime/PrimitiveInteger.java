/*
 * Sends an Integer as one 4-byte big-endian int through DataOutputStream and reads it back boxed
 * as a new Integer.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveInteger implements DataHandler {

    public int getTypeNumber() {
	return TYPE_INT;
    }
	
    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeInt(((Integer)o).intValue());
    }

    public Object readData(DataInputStream in)
	    throws IOException {
	return new Integer(in.readInt());
    }
}
