/*
 * Carries Float values as eight-byte doubles, tagged with TYPE_FLOAT.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveFloat implements DataHandler {
	public int getTypeNumber() {
		return TYPE_FLOAT;	
	}

	public void writeData(DataOutputStream output, Object data) 
		throws IOException {
		// Widening to double is exact, so readData's narrowing cast gives back the same float,
		// e.g. 1.5f.
		output.writeDouble((double)((Float)data).floatValue());
	}

	public Object readData(DataInputStream input) throws IOException {
		return new Float((float)input.readDouble());
	}
}
