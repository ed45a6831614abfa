package com.sun.kvem;

import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.util.Set;
import java.util.StringTokenizer;

public class KeyboardManager implements KeyEventHandler {

    private static final Debug debug =
	Debug.create(KeyboardManager.class);

    /**
     * Static initializers run in textual order. This field is therefore already set when the
     * static block below calls getInstance().
     */
    public static KeyboardManager instance = new KeyboardManager();

    /**
     * Static, so setKeyboardHandler replaces the one handler shared by every KeyboardManager.
     */
    static KeyboardHandler handler;

    static {
        String keyboardHandlerClassName =
            Device.getProperty(KeyboardHandler.KEYBOARD_HANDLER_PROPERTY,
                               KeyboardHandler.DEFAULT_KEYBOARD_HANDLER);
        debug.println(1, "Loading keyboard handler\n  {0}",
                      keyboardHandlerClassName);
        // After any of the failures caught below only a message is printed and handler stays null.
        // Key events then report unconsumed, but injectEndEvent and getPreferredKey throw
        // NullPointerException. Other exceptions from the constructor escape the class
        // initializer.
        try {
            KeyboardHandler handler =
                (KeyboardHandler)Class.forName(keyboardHandlerClassName).newInstance();
            KeyboardManager.getInstance().setKeyboardHandler(handler);
        } catch (ClassNotFoundException ex) {
            System.err.println("Keyboard handler class '"+keyboardHandlerClassName+
                               "' not found");
        } catch (IllegalAccessException ex) {
            System.err.println("Cannot access no-argument constructor"+
                               "for keyboard handler class '"+keyboardHandlerClassName+
                               "'");
        } catch (InstantiationException ex) {
            System.err.println("Cannot instantiate keyboard handler class '"+
                               keyboardHandlerClassName+
                               "'");
        } catch (ClassCastException ex) {
            System.err.println("Class '"+keyboardHandlerClassName+
                               "' does not implement "+
                               KeyboardHandler.class);
        }
    }

    protected KeyboardManager() {
    }

    public static KeyboardManager getInstance() {
        return instance;
    }

    public KeyboardHandler getKeyboardHandler() {
        return handler;
    }

    public void setKeyboardHandler(KeyboardHandler handler) {
        this.handler = handler;
    }

    /**
     * Handle the effect of a key press.
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyPressed(int keyCode, InputEvent inputEvent) {
        debug.println(3, "Key {0} pressed", keyCode);
        try {
            // Key code -32768 is never forwarded and always reports unconsumed.
            return handler != null
                && keyCode != -32768
                && handler.keyPressed(keyCode, inputEvent);
        } catch (Exception e) {
            // Handler exceptions are logged and treated as unconsumed, so they never reach the
            // caller.
            debug.exception(1, e);
            return false;
        }
    }

    /**
     * Handle the effect of a repeat key press (key held down.)
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyRepeated(int keyCode, InputEvent inputEvent) {
        debug.println(3, "Key {0} repeated", keyCode);
        try {
            return handler != null
                && keyCode != -32768
                && handler.keyRepeated(keyCode, inputEvent);
        } catch (Exception e) {
            debug.exception(1, e);
            return false;
        }
    }

    /**
     * Handle the effect of a key release.
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyReleased(int keyCode, InputEvent inputEvent) {
        try {
            return handler != null
                && keyCode != -32768
                && handler.keyReleased(keyCode, inputEvent);
        } catch (Exception e) {
            debug.exception(1, e);
            return false;
        }
    }

    /**
     * Handle the typing of a Unicode character.
     * 
     * @param ch The Unicode value of this key.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyTyped(char ch, InputEvent inputEvent) {
        try {
            return handler != null && handler.keyTyped(ch, inputEvent);
        } catch (Exception e) {
            debug.exception(1, e);
            return false;
        }
    }

    /**
     * Requires a loaded handler.
     */
    public static void injectEndEvent() {
        handler.injectEndEvent();
    }

    /**
     * The property named by target lists key names separated by spaces, tabs, commas, semicolons
     * or colons. The first name whose code is not in forbiddenCode wins. For "A, B" with A's code
     * forbidden, B's code is returned. A null set forbids nothing, and set entries must be
     * Integer. A missing property or an all-forbidden list returns defaultCode.
     */
    public static int getPreferredKey(String target,
				      Set forbiddenCode,
				      int defaultCode) {
	String preferredKeyName = Device.getProperty(target);

	if (preferredKeyName != null) {
	    StringTokenizer st = new StringTokenizer(preferredKeyName,
						     " \t,;:");
	    
	    while (st.hasMoreTokens()) {
		String keyName = st.nextToken();
		int keyCode =
		    KeyboardManager.getInstance().
			getKeyboardHandler().
			    getKeyCode(keyName);
		
		if (forbiddenCode == null ||
		    !forbiddenCode.contains(new Integer(keyCode)))
		{
		    return keyCode;
		}
	    }
	}
	
	return defaultCode;
    }

}
