/*
 * Turns key code text into an int. A numeric literal goes through Integer.decode; otherwise the
 * text names a public static field of KeyEvent, read by reflection. For example, "0x41" gives 65
 * and "VK_ENTER" gives the value of KeyEvent.VK_ENTER.
 */
package com.sun.kvem;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

/**
 * The KeyCode class provides methods to convert a textual key code name into
 * its integer value.
 */
public class KeyCode {

    static int getCode(String keyCodeName) throws IllegalArgumentException {
	int keyCode = 0;
        try {
            Field fld = KeyEvent.class.getField(keyCodeName);
            // getField finds only public fields, and getInt(null) reads a static one.
            keyCode = fld.getInt(null);
        } catch (IllegalAccessException ex) {
            throw new IllegalAccessError(ex.getMessage());
        } catch (NoSuchFieldException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        return keyCode;
    }

    public static int decode(String keyCodeName)
        throws IllegalArgumentException 
    {
    	try {
    		// Accepts decimal, hex ("0x" or "#") and octal (leading 0) forms, with an optional
    		// sign.
    		return Integer.decode(keyCodeName).intValue();
    	} catch (NumberFormatException e) {
    		// fall through...
    	}
        try {
            return getCode(keyCodeName);
        } catch (IllegalArgumentException ex) {
            // Rethrows with a message that names the text that failed.
            throw new IllegalArgumentException("There is no virtual key named '"+keyCodeName+"'");
        }
    }

}
