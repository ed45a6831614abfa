/*
 * Writes and reads primitive arrays on the LIME data streams. The wrapped element handler is used
 * only for its type number, which picks how each element is encoded. The wire form is a four-byte
 * length, or the NULL marker for a null array, followed by the elements in order. Bytes go as one
 * raw block, booleans as four-byte 0 or 1 ints, and the other types in their DataOutputStream
 * widths. readData mirrors writeData, so both ends must agree on the element type to stay in step.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class ArrayHandler implements DataHandler
{
    /**
     * Element handler; its type number decides which array cast is used and how each element is
     * encoded.
     */
    private DataHandler base;

    public ArrayHandler(DataHandler base) { this.base = base; }

    public int getTypeNumber() 
    { 
	// Sets the TYPE_ARRAY bit on the element type, so an int element type of 0x3 gives 0x13, which
	// stays distinct from the plain element types 0x0 to 0x9.
	return base.getTypeNumber() | TYPE_ARRAY; 
    }

    public void writeData(DataOutputStream out, Object obj) throws IOException
    {
        if (obj == null)
        {
            // NULL is -1 as an int, so the reader sees a length of -1 and returns null without
            // reading any elements.
            out.writeInt(NULL);
        }
        else
        {
            int len = Array.getLength(obj);
            out.writeInt(len);
            
            int t = base.getTypeNumber();
            if (t == TYPE_BYTE)
            {
                byte[] b = (byte[])obj;  // bytes can be written faster
                out.write(b);
            }
            else
            {
                // The switch sits inside the loop and recasts obj for every element. obj must be
                // the array type that matches the element type number, or the cast throws
                // ClassCastException.
                for (int i = 0; i < len; i++)
                {
                    switch (t)
                    {
                        case TYPE_SHORT:
                            short[] s = (short[])obj;
                            out.writeShort(s[i]);
                            break;
                            
                        case TYPE_INT:
                            int[] n = (int[])obj;
                            out.writeInt(n[i]);
                            break;
                            
                        case TYPE_CHAR:
                            char[] c = (char[])obj;
                            out.writeChar(c[i]);
                            break;
    
                        case TYPE_BOOLEAN:
                            boolean[] b = (boolean[])obj;
                            // Booleans take four bytes each, matching readBoolArray, which treats
                            // any non-zero int as true.
                            out.writeInt(b[i] ? 1 : 0);
                            break;

                        case TYPE_LONG:
                            long[] l = (long[])obj;
                            out.writeLong(l[i]);
                            break;
                    }
                }
            }
        }
    }
    
    public Object readData(DataInputStream in) throws IOException
    {
        int len = in.readInt();
        // The null check must come before the switch, because a null array has no element data
        // after its marker.
        if (len == NULL) return null;
    
        switch(base.getTypeNumber())
        {
            case TYPE_BYTE:
                return readByteArray(in, len);
            case TYPE_SHORT:
                return readShortArray(in, len);
            case TYPE_CHAR:
                return readCharArray(in, len);
            case TYPE_INT:
                return readIntArray(in, len);
            case TYPE_BOOLEAN:
                return readBoolArray(in, len);
            case TYPE_LONG:
                return readLongArray(in, len);
            default:
                throw new RuntimeException("Unknown Lime array element type "
                        + base.getTypeNumber());
        }
    }
    
    private boolean[] readBoolArray(DataInputStream in, int len)
        throws IOException
    {
        boolean[] array = new boolean[len];
        for (int i = 0; i < len; i++) array[i] = in.readInt() != 0;        
        return array;
    }
    
    private byte[] readByteArray(DataInputStream in, int len)
        throws IOException
    {
        byte[] array = new byte[len];
        int remaining = len;
        while (remaining > 0)
        {
            // read may return fewer bytes than asked for, so the loop advances the offset by each
            // count until all len bytes have arrived. For example, len 10 read as 6 and then 4
            // fills offsets 0 to 5 and then 6 to 9.
            int n = in.read(array, len - remaining, remaining);
            if (n == -1)
                throw new IOException("Unexpected end of stream");
            remaining -= n;
        }
        return array;
    }
    
    private short[] readShortArray(DataInputStream in, int len)
        throws IOException
    {
        short[] array = new short[len];
        for (int i = 0; i < len; i++) array[i] = in.readShort();
        return array;
    }
    
    private char[] readCharArray(DataInputStream in, int len)
        throws IOException
    {
        char[] array = new char[len];
        for (int i = 0; i < len; i++) array[i] = in.readChar();
        return array;
    }
    
    private int[] readIntArray(DataInputStream in, int len)
        throws IOException
    {
        int[] array = new int[len];
        for (int i = 0; i < len; i++) array[i] = in.readInt();
        return array;
    }

    private long[] readLongArray(DataInputStream in, int len)
        throws IOException
    {
        long[] array = new long[len];
        for (int i = 0; i < len; i++) array[i] = in.readLong();
        return array;
    }
}
