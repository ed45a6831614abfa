package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;

/**
 * A keyboard handler for a Motorola-style key layout.
 */
public class MotorolaKeyboardHandler implements MIDPKeyboardHandler {

    private static final Debug debug =
            Debug.create(DefaultKeyboardHandler.class);

    // Key codes. These are private constants.
    private static final int KEY_UP    = -10;
    private static final int KEY_DOWN  = -11;
    private static final int KEY_LEFT  = -12;
    private static final int KEY_RIGHT = -13;
    
    private static final int KEY_SEND  = -14;
    
    private static final int KEY_MENU  = -22;
    private static final int KEY_SOFT1 = -20;
    private static final int KEY_SOFT2 = -21;
    
    private static final int KEY_POWER = -30;
    
    // An array of keys available for this handler. The index in
    // this array defines "handler codes": values used to refer to
    // the keys from the outside.  The rest of the code translates these
    // handler codes into MIDP key codes for input events.
    private static Key keys[] = new Key[] {
        new Key("0", (int)'0'),    new Key("1", (int)'1'),
        new Key("2", (int)'2'),    new Key("3", (int)'3'),
        new Key("4", (int)'4'),    new Key("5", (int)'5'),
        new Key("6", (int)'6'),    new Key("7", (int)'7'),
        new Key("8", (int)'8'),    new Key("9", (int)'9'),
        new Key("POUND", (int)'#'), new Key("ASTERISK", (int)'*'),
        new Key("SEND",  KEY_SEND),
        new Key("UP",    KEY_UP), 
        new Key("DOWN",  KEY_DOWN), 
        new Key("LEFT",  KEY_LEFT), 
        new Key("RIGHT", KEY_RIGHT), 
        new Key("POWER",  KEY_POWER),
        new Key("SOFT1",  KEY_SOFT1),
        new Key("SOFT2",  KEY_SOFT2),
        new Key("MENU",  KEY_MENU)
    };    

    // Game action codes
    private static final int GAME_UP =         1;
    private static final int GAME_DOWN =       6;
    private static final int GAME_LEFT =       2;
    private static final int GAME_RIGHT =      5;

    private static final int GAME_FIRE =       8;
    private static final int GAME_A =          9;
    private static final int GAME_B =         10;
    private static final int GAME_C =         11;
    private static final int GAME_D =         12;
    
    // System key codes
    private static final int SYSTEM_POWER =    1;
    
    private static final int SYSTEM_SEND =     2;
    private static final int SYSTEM_END =      3;
    private static final int SYSTEM_CLEAR =    4;
    
    /**
     * Returns the name of the concrete input method handler
     * class to use in conjunction with this keyboard handler.
     *
     * @return the qualified classname as a <code>String</code>.
     */
    public String getInputMethodHandlerClassName() {
        return "com.sun.kvem.midp.lcdui.KeyPadInputMethodHandler";
    }

    /**
     * Returns the device-specific key code that corresponds to the
     * key code.
     *
     * @param midpKeyCode MIDP key code
     * @return the device-specific key code
     * @exception IllegalArgumentException if keyCode is not valid
     */
    public int getHandlerCodeForMIDPCode(int midpKeyCode) 
            throws IllegalArgumentException {
        // Linear search that returns the first index holding this MIDP code. An unknown code
        // throws rather than returning a sentinel.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i].keyCode == midpKeyCode) {
                debug.println(3, "MIDP key code {0} maps to emulator "
                        + "code {1}", midpKeyCode, i);
                return i;
            }
        }
        debug.println(1, "No emulator code for MIDP key code {0}", midpKeyCode);
        throw new IllegalArgumentException("MIDP key code " + midpKeyCode + " is not valid");
    }

    /**
     * Returns the MIDP key code which corresponds to the device-specific
     * key code.
     *
     * @param handlerKeyCode the device-specific key code
     * @return the MIDP key code
     * @exception IllegalArgumentException if handlerKeyCode is not valid
     */
    public int getMIDPCodeForHandlerCode(int handlerKeyCode) 
            throws IllegalArgumentException {
        // A negative or too-large handler code trips the array bounds check, which is turned into
        // IllegalArgumentException.
        try {
            int keyCode = keys[handlerKeyCode].keyCode;
            debug.println(3, "Emulator key code {0} maps to MIDP code {1}", 
                    handlerKeyCode, keyCode);
            return keyCode;
        } catch (ArrayIndexOutOfBoundsException e) {
            debug.println(1, "No MIDP key code for emulator code {0}", 
                    handlerKeyCode);
            throw new IllegalArgumentException("Handler key code "
                    + handlerKeyCode + " is not valid");
        }
    }
	
    /**
     * Returns the device-specific key code for the key press event which
     * corresponds to the MIDP game action.
     *
     * @param gameAction one of the game action constants
     * @return corresponding device-specific key code
     */
    public int getKeyCodeForGameAction(int gameAction) {
        // Builds a MIDP code and then converts it, so the result is a handler code. For example,
        // GAME_A gives '7' (55), which is handler code 7. Unknown actions throw, whereas the
        // reverse lookup returns 0.
        int keyCode;
        switch (gameAction) {
            case GAME_UP:
                keyCode = KEY_UP;
                break;
            case GAME_DOWN:
                keyCode = KEY_DOWN;
                break;
            case GAME_LEFT:
                keyCode = KEY_LEFT;
                break;
            case GAME_RIGHT:
                keyCode = KEY_RIGHT;
                break;
            case GAME_FIRE:
                keyCode = KEY_SEND;
                break;
            case GAME_A:
                keyCode = ((int)'7');
                break;
            case GAME_B: 
                keyCode = ((int)'9');
                break;
            case GAME_C:
                keyCode = ((int)'*');
                break;
            case GAME_D: 
                keyCode = ((int)'#');
                break;
            default:
                debug.println(3, "No key for game action {0}", gameAction);
                throw new IllegalArgumentException(
                        "No key for game action " + gameAction);
        }
        int handlerCode = getHandlerCodeForMIDPCode(keyCode);
        debug.println(3, "Game action {0} maps to key code {1}", gameAction, 
                handlerCode);
        return handlerCode;
    }

    /**
     * Returns the MIDP game action which corresponds to the the key
     * press event. The corresponding device-specific key press is
     * translated to MIDP game code.
     *
     * @param key the device-specific key code
     * @return corresponding MIDP game action or if the key 
     *         does not map to a game action, 0.
     */
    public int getGameActionForKeyCode(int key) {
        int gameAction;
        // An invalid handler code throws IllegalArgumentException here instead of yielding 0.
        switch (getMIDPCodeForHandlerCode(key)) {
            case KEY_UP:
                gameAction = GAME_UP;
                break;
            case KEY_DOWN:
                gameAction = GAME_DOWN;
                break;
            case KEY_LEFT:
                gameAction = GAME_LEFT;
                break;
            case KEY_RIGHT:
                gameAction = GAME_RIGHT;
                break;
            case KEY_SEND:
                gameAction = GAME_FIRE;
                break;
            case ((int)'7'):
                gameAction = GAME_A;
                break;
            case ((int)'9'):
                gameAction = GAME_B;
                break;
            case ((int)'*'):
                gameAction = GAME_C;
                break;
            case ((int)'#'):
                gameAction = GAME_D;
                break;
            default:
                gameAction = 0;
        } 
        debug.println(3, "Key code {0} maps to game action {1}", key,
                gameAction);
        return gameAction;
    }

    /**
     * Return the system key code which corresponds to the key code.
     * 
     * @param key the device-specific key code
     * @return system code
     */
    public int getSystemKeyForKeyCode(int key) {
        int systemKey;
        // POWER is the only key that maps to a system key. Every other valid key gives 0.
        switch (getMIDPCodeForHandlerCode(key)) {
            case KEY_POWER:
                systemKey = SYSTEM_POWER;
                break;
            default:
                systemKey = 0;
        }
        debug.println(3, "Key code {0} maps to system key {1}", key, 
                systemKey);
        return systemKey;
    }

    /**
     * Queues a four-int event whose first element is the kind (-1 power-off, 0 key-down, 1 key-up)
     * and whose second is the MIDP code. An out-of-range handler code throws
     * ArrayIndexOutOfBoundsException. The press is always reported as consumed.
     */
    public boolean keyPressed(int handlerKeyCode, InputEvent e) {
        Key key = keys[handlerKeyCode];
        debug.println(3, "{0} pressed", key);
        int keyCode = key.keyCode;
        if (getKeyName(handlerKeyCode) == "POWER") {
            debug.println(3, "Sending power-off event");
            int data[] = {-1, 0, 0, 0};
            DeviceEventManager mgr = DeviceEventManager.getInstance();
            mgr.queueEvent(data);
        }
        else {
            debug.println(3, "Sending key-down event for {0}", key);
            int data[] = {0, keyCode, 0, 0};
            DeviceEventManager mgr = DeviceEventManager.getInstance();
            mgr.queueEvent(data);
        }
        return true;
    }

    public boolean keyReleased(int handlerKeyCode, InputEvent e) {
        // Every key, POWER included, is sent as a key-up on release.
        Key key = keys[handlerKeyCode];
        debug.println(3, "{0} released", key);

        debug.println(3, "Sending key-up event for {0}", key);
        int keyCode = key.keyCode;
        int data[] = {1, keyCode, 0, 0};
        DeviceEventManager mgr = DeviceEventManager.getInstance();
        mgr.queueEvent(data);
        return true;
    }

    /**
     * Held keys are reported as key-repeat events.
     */
    public boolean keyRepeated(int handlerKeyCode, InputEvent e) {
        Key key = keys[handlerKeyCode];
        debug.println(3, "{0} repeated", key);
        int data[] = {2, key.keyCode, 0, 0};
        DeviceEventManager.getInstance().queueEvent(data);
        return true;
    }

    public boolean keyTyped(char c, InputEvent e) {
        return false;
    }

    /**
     * This keyboard has no END key, so there is no end event to send.
     */
    public void injectEndEvent() {
    }

    public String[] getKeyNames() {
        String[] names = new String[keys.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = keys[i].name;
        }
        return names;
    }

    /**
     * The name is interned and compared by identity against the literal names in the table. The
     * result is a handler code, or -1 for an unknown name. A null name throws
     * NullPointerException.
     */
    public int getKeyCode(String name) {
        name = name.intern();
        for (int i = 0; i < keys.length; ++i) {
            Key key = keys[i];
            if (key.name == name) {
                debug.println(3, "Key name {0} maps to {1}", name, key);
                return i;
            }
        }
        return -1;
    }

    public String getKeyName(int keyCode) {
        // Out-of-range codes give an empty name instead of throwing.
        try {
            Key key = keys[keyCode];
            debug.println(3, "Key code {0} maps to {1}", keyCode, key);
            return key.name;
        } catch (ArrayIndexOutOfBoundsException e) {
            debug.println(1, "No name for key code {0}", keyCode);
            return "";
        }
    }

    /**
     * Private class for mapping key names to key codes.
     */
    private static class Key {
        final String name;
        final int keyCode;

        Key(String name, int keyCode) {
            this.name = name;
            this.keyCode = keyCode;
        }

        public String toString() {
            String s = "Key[\"" + name + "\",code=" + keyCode;
            // Codes above 32, except 127, also show their character. For example, POUND prints as
            // Key["POUND",code=35 ('#')]. Negative codes show only the number.
            if (keyCode > 32 && keyCode != 127) {
                // the key code is a printable character
                s += " ('" + ((char)keyCode) + "')";
            }
            s += "]";
            
            return s;
        }
    }
}
