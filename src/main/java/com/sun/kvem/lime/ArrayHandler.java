/*
 * Marshals primitive arrays as a length followed by the elements, written in the form that the
 * base handler's element type selects. Its type number combines TYPE_ARRAY with the base handler's
 * number by bitwise OR. readData switches on the base type to rebuild an array of the same kind.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class ArrayHandler implements DataHandler {
    private DataHandler baseHandler;

    public ArrayHandler(DataHandler baseHandler) {
	this.baseHandler = baseHandler;
    }

    public int getTypeNumber() {
	return TYPE_ARRAY | baseHandler.getTypeNumber();
    }

    public void writeData(DataOutputStream out, Object o) throws IOException {
	// A null array is sent as the NULL marker in place of a length, and readData checks for that
	// marker first.
	if (o == null) {
	    out.writeInt(NULL);
	    return;
	}
	int size = Array.getLength(o);
	out.writeInt(size);
	int subType = baseHandler.getTypeNumber();
	switch (subType) {
	    case TYPE_BYTE:
		// Byte arrays are written as one raw block with no conversion per element.
		out.write((byte[])o);
		return;

	    // Each boolean takes a full int, so {true,false,true} is 4 + 12 = 16 bytes including its
	    // length.
	    case TYPE_BOOLEAN:
		boolean[] n = (boolean[])o;
		for (int i = 0; i < size; i++)
		    out.writeInt(n[i] ? 1 : 0);
		return;
	    case TYPE_SHORT:
		short[] s = (short[])o;
		for (int i = 0; i < size; i++)
		    out.writeShort(s[i]);
		return;
	    case TYPE_INT:
		int[] iarr = (int[])o;
		for (int i = 0; i < size; i++)
		    out.writeInt(iarr[i]);
		return;
	    case TYPE_LONG:
		long[] larr = (long[])o;
		for (int i = 0; i < size; i++)
		    out.writeLong(larr[i]);
		return;
	    case TYPE_CHAR:
		char[] carr = (char[])o;
		for (int i = 0; i < size; i++)
		    out.writeChar(carr[i]);
		return;
	}
    }

    public Object readData(DataInputStream in) throws IOException {
	int size = in.readInt();
	if (size == NULL)
	    return null;

	switch (baseHandler.getTypeNumber()) {
	    case TYPE_BYTE:
		return readByteArray(in, size);
	    case TYPE_BOOLEAN:
		return readBoolArray(in, size);
	    case TYPE_SHORT:
		return readShortArray(in, size);
	    case TYPE_INT:
		return readIntArray(in, size);
	    case TYPE_LONG:
		return readLongArray(in, size);
	    case TYPE_CHAR:
		return readCharArray(in, size);
	    // Base types that have no case here have no array form to read back.
	    default:
		throw new RuntimeException("Unknown Lime array element type "
		    + baseHandler.getTypeNumber());
	}
    }

    private boolean[] readBoolArray(DataInputStream in, int size) 
	    throws IOException {
	boolean[] n = new boolean[size];
	for (int i = 0; i < size; i++)
	    n[i] = (in.readInt() != 0);
	return n;
    }

    private byte[] readByteArray(DataInputStream in, int size) 
	    throws IOException {
	int remaining = size;
	byte[] b = new byte[size];
	// read may return fewer bytes than asked for, so the loop keeps filling from the offset
	// already reached until size bytes arrive or the stream ends.
	while (remaining > 0) {
	    int read = in.read(b, size - remaining, remaining);
	    if (read == -1)
		throw new IOException("Unexpected end of stream");
	    remaining -= read;
	}
	return b;
    }

    private short[] readShortArray(DataInputStream in, int size) 
	    throws IOException {
	short[] s = new short[size];
	for (int i = 0; i < size; i++)
	    s[i] = in.readShort();
	return s;
    }

    private char[] readCharArray(DataInputStream in, int size) 
	    throws IOException {
	char[] c = new char[size];
	for (int i = 0; i < size; i++)
	    c[i] = in.readChar();
	return c;
    }

    private int[] readIntArray(DataInputStream in, int size) 
	    throws IOException {
	int[] n = new int[size];
	for (int i = 0; i < size; i++)
	    n[i] = in.readInt();
	return n;
    }

    private long[] readLongArray(DataInputStream in, int size) 
	    throws IOException {
	long[] n = new long[size];
	for (int i = 0; i < size; i++)
	    n[i] = in.readLong();
	return n;
    }
}
