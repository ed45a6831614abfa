/*
 * Sends a Byte widened and sign-extended to a 4-byte int, so -1 goes out as 0xFFFFFFFF; reading
 * casts back and keeps the low 8 bits.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveByte implements DataHandler {
	
    public int getTypeNumber() {
	return TYPE_BYTE;
    }

    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeInt(((Byte)o).byteValue());
    }
    
    public Object readData(DataInputStream in)
	    throws IOException {
	return new Byte( (byte)in.readInt());
    }
}
