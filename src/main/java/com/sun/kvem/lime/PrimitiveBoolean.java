/*
 * Sends a Boolean as a 4-byte int, 1 for true and 0 for false; reading treats any non-zero int as
 * true.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveBoolean implements DataHandler {
	
    public int getTypeNumber() {
	return TYPE_BOOLEAN;
    }

    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeInt(((Boolean)o).booleanValue() ? 1 : 0);
    }
	
    public Object readData(DataInputStream in)
	    throws IOException {
	return in.readInt() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }
}
