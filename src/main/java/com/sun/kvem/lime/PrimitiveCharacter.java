/*
 * Sends a Character as a 4-byte int holding its code unit from 0 to 65535; reading casts the int
 * back to char and keeps its low 16 bits.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveCharacter implements DataHandler {
	
    public int getTypeNumber() {
	return TYPE_CHAR;
    }

    public void writeData(DataOutputStream out, Object o)
	    throws IOException {
	out.writeInt(((Character)o).charValue());
    }
    
    public Object readData(DataInputStream in)
	    throws IOException {
	return new Character((char)in.readInt());
    }
}
