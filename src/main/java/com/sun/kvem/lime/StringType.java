/*
 * Strings are written as char arrays through the character-element array handler and rebuilt from
 * the array read back; a null string is passed to the handler as null, and a null array reads back
 * as null.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringType extends ArrayHandler {
    public StringType() {
        super(new PrimitiveCharacter());
    }
    
    public void writeData(DataOutputStream out, Object value) 
        throws IOException {
        
        // A non-String value fails here with ClassCastException before anything is written.
        String s = (String)value;
        
        if (s == null) {
            super.writeData(out, null);
        } else {
            super.writeData(out, s.toCharArray());
        }
    }
    
    public Object readData(DataInputStream in) throws IOException {
        char v[] = (char[])super.readData(in);
        
        if (v != null) {
            // The string gets its own copy of the chars.
            return new String(v);
        } else {
            return null;
        }
    }
}
