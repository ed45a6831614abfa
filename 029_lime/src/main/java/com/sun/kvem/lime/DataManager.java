/*
 * Keeps one shared registry that maps classes and type numbers to DataHandler objects. The
 * constructor fills a class-keyed table, then builds a list indexed by each handler's
 * getTypeNumber; the two getHandler methods only read these tables, looking up by class or by
 * number.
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
    
    private DataManager () {

        // void has no array class, so its handler is put directly rather than through
        // registerHandler.
        handlers.put(Void.TYPE, new PrimitiveVoid());
	
	registerHandler(boolean [].class, new PrimitiveBoolean());
	registerHandler(byte [].class, new PrimitiveByte());
	registerHandler(char [].class, new PrimitiveCharacter());
	registerHandler(short [].class, new PrimitiveShort());
	registerHandler(int [].class, new PrimitiveInteger());
	registerHandler(long [].class, new PrimitiveLong());

	handlers.put(String.class, new StringType());
        handlers.put(ByteBuffer.class, new ByteBufferType());
        handlers.put(CharBuffer.class, new CharBufferType());

        // Initialize index, using each handler's type number.
        for (Enumeration t = handlers.elements(); t.hasMoreElements(); ) {
            DataHandler h = (DataHandler)t.nextElement();
            int n = h.getTypeNumber();
            // Pads the list with nulls up to slot n; for example, number 5 on an empty list adds
            // six entries, and any slot no handler claims stays null.
            while (index.size() <= n) {
                index.addElement(null);
            }
            index.setElementAt(h, n);
        }
        
    }
    
    private void registerHandler (Class componentClass, DataHandler mux) {
	Class cs = componentClass.getComponentType();
        handlers.put(cs, mux);

	if (cs.isPrimitive()) {
	    // int is also registered under its boxed form
	    if (cs == Integer.TYPE) {
		handlers.put(Integer.class, mux);
	    }
	}
	
	// register this handler under the array class
	handlers.put(componentClass, new ArrayHandler(mux));
    }

    public static DataManager getManager () {
        return instance;
    }
    
    /**
     * Returns null, after a message on stderr, for any class that is not registered, such as float
     * or Float.
     */
    public DataHandler getHandler (Class clazz) {
        DataHandler h = (DataHandler)handlers.get(clazz);
        if (h == null) {
            System.err.println("No LIME data handler found for class '" + clazz + "'.");
        }
        return h;
    }
    
    public DataHandler getHandler (int typeNum) {
        // Vector.elementAt throws for a number outside the list, while a gap inside the list gives
        // null.
        DataHandler h = (DataHandler)index.elementAt(typeNum);
        if (h == null) {
            System.err.println("No LIME data handler found for type #" + typeNum);        }
        return h;
    }
    
}
