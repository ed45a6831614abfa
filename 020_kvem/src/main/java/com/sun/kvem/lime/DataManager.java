/*
 * Builds one shared table of LIME data handlers that can be looked up by Java class or by the
 * handler's type number. The private constructor registers each primitive element type and its
 * array class wrapped in an ArrayHandler. It also registers String and the two buffer types. It
 * then files every handler into a Vector at its type number.
 */
package com.sun.kvem.lime;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataManager {

    private static DataManager instance = new DataManager();

    private Hashtable handlers = new Hashtable();
    private Vector index = new Vector();

    private void registerHandler(Class cls, DataHandler h) {
	Class elemType = cls.getComponentType();
	handlers.put(elemType, h);
	// Only int also gets its wrapper class as a key, so boxed Integer values find the int handler.
	if (elemType.isPrimitive() && (elemType == Integer.TYPE)) {
	    handlers.put(Integer.class, h);
	}
	handlers.put(cls, new ArrayHandler(h));
    }
	
    private DataManager() {
	handlers.put(Void.TYPE, new PrimitiveVoid());

	registerHandler(boolean[].class, new PrimitiveBoolean());
	registerHandler(byte[].class, new PrimitiveByte());
	registerHandler(char[].class, new PrimitiveCharacter());
	registerHandler(short[].class, new PrimitiveShort());
	registerHandler(int[].class, new PrimitiveInteger());
	registerHandler(long[].class, new PrimitiveLong());

	handlers.put(String.class, new StringType());
	handlers.put(ByteBuffer.class, new ByteBufferType());
	handlers.put(CharBuffer.class, new CharBufferType());

	Enumeration en = handlers.elements();
	while (en.hasMoreElements()) {
	    DataHandler h = (DataHandler)en.nextElement();
	    int typeNo = h.getTypeNumber();
	    // Grows the index with nulls up to typeNo; if two handlers share a number, the one the
	    // Hashtable enumerates last wins.
	    while (index.size() <= typeNo) {
		// fill any unused gaps
		index.addElement(null);
	    }
	    index.setElementAt(h, typeNo);
	}
    }

    public static DataManager getManager() {
	return instance;
    }
	
    public DataHandler getHandler(Class cls) {
	DataHandler h = (DataHandler)handlers.get(cls);
	if (h == null) {
	    System.err.println("No LIME data handler found for class '" +
		cls + "'.");
	}
	return h;
    }
	
    public DataHandler getHandler(int typeNo) {
	DataHandler h = (DataHandler)index.elementAt(typeNo);
	if (h == null) {
	    System.err.println("No LIME data handler found for type #" + typeNo);
	}
	return h;
    }
}
