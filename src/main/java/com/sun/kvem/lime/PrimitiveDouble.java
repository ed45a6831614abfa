/*
 * Carries Double values over the data streams as eight-byte doubles, tagged with TYPE_DOUBLE.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrimitiveDouble implements DataHandler {
	public int getTypeNumber() {
		return TYPE_DOUBLE;	
	}

	public void writeData(DataOutputStream output, Object data) 
		throws IOException {
		// Data must be a Double; anything else fails the cast.
		output.writeDouble(((Double)data).doubleValue());
	}

	public Object readData(DataInputStream input) throws IOException {
		return new Double(input.readDouble());
	}
}
