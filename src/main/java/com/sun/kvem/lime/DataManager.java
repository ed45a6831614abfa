/*
 * Holds the single table that maps Java classes and wire type numbers to the DataHandler that
 * encodes them. The instance initializer first fills the class map with void, the eight primitive
 * types and their arrays, String and the two NIO buffers. It then copies every handler into the
 * vector slot equal to its type number. getHandler(Class) serves the sending side, and
 * getHandler(int) serves the receiving side.
 */
package com.sun.kvem.lime;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataManager
{
    private static DataManager instance = new DataManager();
    
    private Hashtable handlers = new Hashtable();
    private Vector index = new Vector();
    
    {
        this.handlers.put(void.class, new PrimitiveVoid());
        
        registerHandler(boolean[].class, new PrimitiveBoolean());
        registerHandler(byte[].class, new PrimitiveByte());
        registerHandler(char[].class, new PrimitiveCharacter());
        registerHandler(short[].class, new PrimitiveShort());
        registerHandler(int[].class, new PrimitiveInteger());
        registerHandler(long[].class, new PrimitiveLong());
        registerHandler(float[].class, new PrimitiveFloat());
        registerHandler(double[].class, new PrimitiveDouble());
        
        this.handlers.put(String.class, new StringType());
        this.handlers.put(ByteBuffer.class, new ByteBufferType());
        this.handlers.put(CharBuffer.class, new CharBufferType());
        
        for (Enumeration e = handlers.elements(); e.hasMoreElements();)
        {
            DataHandler handler = (DataHandler)e.nextElement();
            int n = handler.getTypeNumber();
            while (this.index.size() <= n) this.index.addElement(null);
            this.index.setElementAt(handler, n);
        }
    }

    private void registerHandler(Class primitiveArrayClass, DataHandler handler)
    {
        Class primitiveClass = primitiveArrayClass.getComponentType();
        this.handlers.put(primitiveClass, handler);
        if (primitiveClass.isPrimitive() && primitiveClass == Integer.TYPE)
            this.handlers.put(Integer.class, handler);
        // Wraps the element handler so that the array class gets the element's type number with
        // the array bit set.
        this.handlers.put(primitiveArrayClass, new ArrayHandler(handler));
    }

    private DataManager() { }
    
    public static DataManager getManager() { return instance; }
    
    public DataHandler getHandler(Class c)
    { 
        DataHandler handler = (DataHandler)handlers.get(c);
        if (handler == null) 
            System.err.println("No LIME data handler found for class '"
                               + c +"'.");
        return handler;
    }
    
    public DataHandler getHandler(int i)
    {
        // elementAt throws ArrayIndexOutOfBoundsException for a number above the highest
        // registered type, while a gap inside that range returns null after the warning.
        DataHandler handler = (DataHandler)index.elementAt(i);
        if (handler == null) 
            System.err.println("No LIME data handler found for type #"
                               + i);
        return handler;
    }
}
