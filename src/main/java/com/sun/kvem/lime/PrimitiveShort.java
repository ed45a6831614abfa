/*
 * Sends a Short sign-extended into a 4-byte int, so -2 goes out as 0xFFFFFFFE; reading casts back
 * to short and keeps the low 16 bits.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveShort implements DataHandler {
	
    public int getTypeNumber() {
	return TYPE_SHORT;
    }

    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeInt(((Short)o).shortValue());
    }
    
    public Object readData(DataInputStream in)
	    throws IOException {
	return new Short( (short)in.readInt());
    }
}
