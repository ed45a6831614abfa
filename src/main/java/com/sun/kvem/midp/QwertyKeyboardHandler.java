package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns emulator key codes into key objects for the current input state (base, shift or alt) and
 * converts between emulator key codes, MIDP key codes, game actions and system keys.
 */
public class QwertyKeyboardHandler implements MIDPKeyboardHandler {

    private static final Debug debug =
        Debug.create(QwertyKeyboardHandler.class);

    /**
     * Toggled only by CapsLockKey; CharacterKey.getChar() reads it on every press, release and
     * repeat, so lowercase letters come out uppercase while it is set.
     */
    private boolean capsMode;

    // Key represents one key.
    private abstract class Key {

        /**
         * Name of key as specified in configuration file.
         */
        protected final String name;

        /**
         * Construct the Key with the given name.
         */
        protected Key(String name) {
            this.name = name;
        }

        protected boolean pressed;

        /**
         * Called when the key is pressed.
         */
        abstract void press();
        /**
         * Called when the key is released.
         */
        abstract void release();
        /**
         * Called when the key is automatically repeated.
         */
        abstract void repeat();

        /**
         * Called when the key is pressed and released. Default
         * activity is just to call press.
         */
        void type() {
            press();
        }

        public String toString() {
            return "Key[" + name + "]";
        }

        /**
         * Two Keys are equal if they are of the same class and have
         * the same name.
         */
        public boolean equals(Object obj) {
            // Exact class match, so a CharacterKey never equals a SpecialCharacterKey even when
            // both have the same name.
            if(obj == null || !obj.getClass().equals(getClass())) {
                return false;
            }
            return ((Key)obj).name.equals(name);
        }
    }

    // Generates repeat events for a held-down key until interrupted.
    private static class RepeatGenerator implements Runnable {

        /**
         * Character value queued with every repeat event; release() finds this generator by the
         * same value.
         */
        int keyCode;

        public RepeatGenerator(int keyCode) {
            this.keyCode = keyCode;
        }

        /**
         * The first repeat comes 500 ms after start, then one every 100 ms until the thread is
         * interrupted. An interrupt during sleep throws and ends the loop; an interrupt between
         * sleeps ends it at the flag check.
         */
        public void run() {
            try {
                Thread.sleep(500);
                while(!Thread.currentThread().isInterrupted()) {
                    // Uses the same four-slot event array layout as CharacterKey.press().
                    int[] event = new int[4];
                    event[0] = 2;
                    event[1] = keyCode;
                    DeviceEventManager.getInstance().queueEvent(event);
                    Thread.sleep(100);
                }
            } catch(InterruptedException ie) {
                // FALL THROUGH
            }
        }
    }

    // Map of key character to the thread that is currently generating
    // repeat events for that key (if any).
    private final Map<Integer, Thread> repeatThreadQueue = new HashMap<Integer, Thread>();

    // A Key which represents a single character. c represents
    // the base mapping for the key.
    private class CharacterKey extends Key {

        private final int c;

        CharacterKey(String name, int c) {
            super(name);
            this.c = c;
        }

        /**
         * Return the character for this key, uppercased when caps mode
         * is on and c is a lowercase letter.
         */
        int getChar() {
            if(capsMode && c > 0 && Character.isLetter((char)c) && Character.isLowerCase((char)c)) {
                return Character.toUpperCase((char)c);
            } else {
                return c;
            }
        }

        // Generate a press followed by a typed event.
        void type() {
            // The press is queued before the typed event, so consumers see them in that order.
            press();
            int[] type = new int[4];
            type[0] = 9;
            type[1] = getChar();
            DeviceEventManager.getInstance().queueEvent(type);
        }

        // Just generate a press.
        void press() {
            int[] event = new int[4];
            event[0] = 0;
            event[1] = getChar();
            DeviceEventManager.getInstance().queueEvent(event);
        }

        // Just generate a release (after stopping any pending
        // repeat generation).
        void release() {
            // Stops any repeat thread before the release is queued, so no repeat event for this
            // key is queued after the release.
            synchronized(repeatThreadQueue) {
                if(!repeatThreadQueue.isEmpty()) {
                    // Looked up by getChar(), so the entry found is the one whose character
                    // matches the current caps mode.
                    Thread repeater = repeatThreadQueue.remove(new Integer(getChar()));
                    if(repeater != null) {
                        repeater.interrupt();
                    }
                }
            }
            int[] event = new int[4];
            event[0] = 1;
            event[1] = getChar();
            DeviceEventManager.getInstance().queueEvent(event);
        }

        // Begin the process of generating these repeats.
        void repeat() {
            // The thread is started before it is put in the map; the map lock is held only for the
            // put.
            Thread t = new Thread(new RepeatGenerator(getChar()));
            t.start();
            synchronized(repeatThreadQueue) {
                repeatThreadQueue.put(new Integer(getChar()), t);
            }
        }

        /**
         * Show class name and name from config file as well as the
         * current character.
         */
        public String toString() {
            // Trim class name so it is readable rather than 
            // a fully qualified inner class name.
            String str = getClass().getName();
            // Keeps the text from the last '$' or '.', or the whole name if there is neither.
            // "com.sun.kvem.midp.QwertyKeyboardHandler$CharacterKey" becomes "$CharacterKey".
            int trimPoint = Math.max(Math.max(str.lastIndexOf('$'),
                                              str.lastIndexOf('.')), 0);
            str = str.substring(trimPoint);
            return str + "[" + name + ", " + c + "]";
        }

        /**
         * Two CharacterKeys are equal if the current character and
         * name are the same.
         */
        public boolean equals(Object obj) {

            if(obj == null || !(obj instanceof CharacterKey)) {
                return false;
            }
            CharacterKey that = (CharacterKey)obj;
            // The name is compared through Key.equals, which also requires the exact same class.
            return that.c == this.c && super.equals(that);
        }

        /**
         * Hash code of CharacterKey is just c.
         */
        public int hashCode() {
            // Keys that are equal always have the same c, so this stays consistent with equals.
            return c;
        }
    }

    // A special character key represents something other than
    // ASCII, such as cursor and soft keys.
    private class SpecialCharacterKey extends CharacterKey {

        SpecialCharacterKey(String name, int c) {
            super(name, c);
        }

        // Only generate a press, no typed event.
        void type() {
            // Overrides CharacterKey.type() so these keys queue a press but no typed event.
            press();
        }
    }

    // Key that just changes state of character mapping.
    private class ShiftKey extends Key {

        // Shift the character map into shifted state
        // or back to base state (if already shifted).
        ShiftKey(String name) {
            super(name);
        }

        void press() {
            // Locks the handler so reading and changing the mapping happen as one step;
            // setKeyMapping locks the same monitor again, which Java allows.
            synchronized(QwertyKeyboardHandler.this) {
                KeyMapping mapping = getKeyMapping();
                // From ALT, shift moves to SHIFT instead of back to BASE; only a press while in
                // SHIFT returns to BASE.
                if(mapping == KEY_MAPPING_BASE || mapping == KEY_MAPPING_ALT) {
                    setKeyMapping(KEY_MAPPING_SHIFT);
                } else {
                    setKeyMapping(KEY_MAPPING_BASE);
                }
            }
        }

        void release() {}
        void repeat() {}
    }

    // Key that just changes caps mode.
    private class CapsLockKey extends Key {

        // Shift the character map into locked uppercase state
        // or back from locked state.
        CapsLockKey(String name) {
            super(name);
        }

        void press() {
            synchronized(QwertyKeyboardHandler.this) {
                // Only the caps flag changes; the active KeyMapping does not, so updateMode is
                // called here to refresh the indicator.
                capsMode = !capsMode;
                updateMode();
            }
        }

        void release() {}
        void repeat() {}
    }

    // Key that just changes state of character mapping.
    private class CharKey extends Key {

        // Shift the character map into ALT state
        // or back to base state (if already in ALT state).
        CharKey(String name) {
            super(name);
        }

        void press() {
            synchronized(QwertyKeyboardHandler.this) {
                KeyMapping mapping = getKeyMapping();
                // Mirrors ShiftKey: from SHIFT it moves to ALT, and only a press while in ALT
                // returns to BASE.
                if(mapping == KEY_MAPPING_BASE || mapping == KEY_MAPPING_SHIFT) {
                    setKeyMapping(KEY_MAPPING_ALT);
                } else {
                    setKeyMapping(KEY_MAPPING_BASE);
                }
            }
        }

        void release() {}
        void repeat() {}
    }

    // Key that just changes state of character mapping.
    private class AltKey extends Key {

        /**
         * Mapping active when the key went down; release() puts it back.
         */
        KeyMapping oldState = null;

        // Shift character map to ALT mode for the duration of
        // the keypress.
        AltKey(String name) {
            super(name);
        }

        void press() {
            synchronized(QwertyKeyboardHandler.this) {
                // The prior mapping is saved before switching, so a mode change made while the key
                // is held is undone on release.
                oldState = getKeyMapping();
                setKeyMapping(KEY_MAPPING_ALT);
            }
        }

        void release() {
            synchronized(QwertyKeyboardHandler.this) {
                setKeyMapping(oldState);
            }
        }

        void repeat() {}
    }

    // Key that just changes state of character mapping.
    private class AltLockKey extends Key {

        /**
         * Mapping to go back to when the lock is released. It is set only when the lock is entered
         * from a mapping other than ALT.
         */
        KeyMapping oldState = null;

        // Toggle character map to ALT mode, so subsequent key presses
        // stay in the ALT state.
        AltLockKey(String name) {
            super(name);
        }

        void press() {
            synchronized(QwertyKeyboardHandler.this) {
                KeyMapping mapping = getKeyMapping();
                debug.println(1, "changing key mapping");
                // Unlocking restores the mapping from before the lock, not BASE.
                if(mapping == KEY_MAPPING_ALT) {
                    setKeyMapping(oldState);
                } else {
                    oldState = mapping;
                    setKeyMapping(KEY_MAPPING_ALT);
                }
            }
        }

        void release() {}
        void repeat() {}
    }

    // Key that sends a power off event.
    private class PowerKey extends Key {

        PowerKey(String name) {
            super(name);
        }

        void press() {}

        /**
         * The power-off event is queued on release, not on press.
         */
        void release() {
            debug.println(1, "Sending power off event");
            int[] e;
            e = new int[4];
            e[0] = 11;
            e[1] = 3;
            DeviceEventManager.getInstance().queueEvent(e);
        }

        void repeat() {}
    }

    // Key that sends a resume event.
    private class ResumeKey extends Key {

        ResumeKey(String name) {
            super(name);
        }

        void press() {
            debug.println(1, "Sending resume event");
            // Resume passes 2 and SuspendKey passes 1 to the same call.
            MIDP.injectPauseEvent(2);
        }

        void release() {}
        void repeat() {}
    }

    // Key that sends a suspend event.
    private class SuspendKey extends Key {

        SuspendKey(String name) {
            super(name);
        }

        void press() {
            debug.println(1, "Sending suspend event");
            MIDP.injectPauseEvent(1);
        }

        void release() {}
        void repeat() {}
    }

    // KeyMapping represents the mapping from key codes to keys for
    // one input state.
    private static class KeyMapping {

        // Map of keyCode (Integer) to Key.
        private Map keys = new HashMap();

        Key getKeyForCode(int keyCode) {
            return (Key)keys.get(new Integer(keyCode));
        }

        void setKeyForCode(int keyCode, Key key) {
            keys.put(new Integer(keyCode), key);
        }

        /**
         * Called when a key is pressed.
         */
        boolean keyPressed(int keyCode, InputEvent e) {
            Key key = getKeyForCode(keyCode);
            debug.println(3, "Received keyPressed {0}, changed to {1}",
                          keyCode, key);
            // A code with no key in this state is reported as unhandled by returning false.
            if(key == null) {
                debug.println(2, "Ignoring key press: null");
                return false;
            }
            debug.println(2, "Key pressed: {0}", key);
            // Only an event whose class is exactly MouseEvent is sent to type(); every other
            // event, subclasses of MouseEvent included, gets press().
            if(e.getClass() == MouseEvent.class) {
                key.type();
            } else {
                key.press();
            }
            return true;
        }

        /**
         * Called when a key is repeated.
         */
        boolean keyRepeated(int keyCode) {
            Key key = getKeyForCode(keyCode);
            if(key == null) {
                debug.println(2, "Ignoring key repeat: null");
                return false;
            }
            debug.println(2, "Key repeated: {0}", key);
            key.repeat();
            return true;
        }

        /**
         * Called when a key is released.
         */
        boolean keyReleased(int keyCode) {
            Key key = getKeyForCode(keyCode);
            if(key == null) {
                debug.println(2, "Ignoring key release: null");
                return false;
            }
            debug.println(2, "Key released: {0}", key);
            key.release();
            return true;
        }
    }

    // Update the state mode that is being sent to the display to show
    // current text input state. This can be "ABC", "abc", "123" or "off".
    private void updateMode() {
        // Stays "off" only if keyMapping is none of the three tables.
        String mode = "off";
        if(keyMapping == KEY_MAPPING_BASE) {
            // Caps mode affects the indicator only in BASE. SHIFT always shows "ABC" and ALT
            // always "123", whatever the caps flag.
            if(capsMode) {
                mode = "ABC";
            } else {
                mode = "abc";
            }
        } else if(keyMapping == KEY_MAPPING_SHIFT) {
            mode = "ABC";
        } else if(keyMapping == KEY_MAPPING_ALT) {
            mode = "123";
        }
        debug.println(2, "Text input state = {0}", mode);
        Screen.getInstance().setIconState("inmode", mode);
    }

    // Table of Integer (Character) to Integer (KeyCode).
    private Map characterToKeyCodeMap = new HashMap();

    private final KeyMapping KEY_MAPPING_BASE = new KeyMapping();
    private final KeyMapping KEY_MAPPING_SHIFT = new KeyMapping();
    private final KeyMapping KEY_MAPPING_ALT = new KeyMapping();

    /**
     * The index of each table here is the level passed to setUpMapping: 0 base, 1 shift, 2 alt.
     * getMIDPCodeForHandlerCode also searches the tables in this order.
     */
    private KeyMapping[] KEY_MAPPINGS = new KeyMapping[] {
        KEY_MAPPING_BASE, KEY_MAPPING_SHIFT, KEY_MAPPING_ALT
    };

    /**
     * Read and written only under the handler's monitor, by the synchronized accessors below or by
     * the key classes that lock the handler.
     */
    private KeyMapping keyMapping = KEY_MAPPING_BASE;
    // Get the current character mapping.
    private synchronized KeyMapping getKeyMapping() {
        return keyMapping;
    }
    // Change the current character mapping.
    private synchronized void setKeyMapping(KeyMapping keyMapping) {
        // The indicator is updated on every change, even when the new mapping is the same as the
        // old one.
        this.keyMapping = keyMapping;
        updateMode();
    }

    private static final String KEY_BACK_SPACE = "BACK_SPACE";
    private static final String KEY_ALT = "ALT";
    private static final String KEY_SHIFT = "SHIFT";
    private static final String KEY_CAPS_LOCK = "CAPS_LOCK";
    private static final String KEY_MODECHANGE = "MODECHANGE";
    private static final String KEY_POWER = "POWER";
    private static final String KEY_END = "END";
    private static final String SUSPEND = "SUSPEND";
    private static final String RESUME = "RESUME";
    private static final String KEY_UP = "UP";
    private static final String KEY_DOWN = "DOWN";
    private static final String KEY_LEFT = "LEFT";
    private static final String KEY_RIGHT = "RIGHT";
    private static final String KEY_SELECT = "SELECT";
    private static final String KEY_ENTER = "ENTER";
    private static final String KEY_MENU = "MENU";
    private static final String KEY_BACK = "BACK";
    private static final String KEY_HELP = "HELP";
    private static final String KEY_SPACE = "SPACE";
    private static final String SOFT1 = "SOFT1";
    private static final String SOFT2 = "SOFT2";
    private static final String SOFT3 = "SOFT3";
    private static final String SOFT4 = "SOFT4";

    // These are the keys that might get sent by native handlers.
    // The index of a name in the sorted array is its key code.
    //
    // NOTE: These are sorted in the static initializer so that
    // binary search can look up keys by name.
    private static final String[] keyNames = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            KEY_ENTER, KEY_BACK_SPACE, KEY_SHIFT, KEY_POWER, KEY_END,
            KEY_ALT, KEY_SELECT, KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT,
                KEY_MENU, KEY_HELP, KEY_BACK, KEY_SPACE, KEY_MODECHANGE,
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",
            SOFT1, SOFT2, SOFT3, SOFT4, "USER1", "USER2", "USER3", "USER4",
                "USER5", "USER6", "USER7", "USER8", "USER9", "USER10", "USER11", "USER12",
            SUSPEND, RESUME, "HOME", "PGDOWN", "SEND"
    };
    static {

        // Make sure the above list is sorted
        Arrays.sort(keyNames);

        // Intern all names so that references to them
        // can be compared using ==, instead of .equals
        for(int i = 0; i < keyNames.length; i++) {
            keyNames[i] = keyNames[i].intern();
        }
    }

    // The MIDP key codes that have an emulator key equivalent.
    // They must be sorted to be binary-searchable.
    private static final int[] midpKeyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
        42, 35,
        -1, -2, -3, -4, -5, -6,
        -7, -8, -10, -11, -12,
    };
    static {
        Arrays.sort(midpKeyCodes);
    }

    public String getInputMethodHandlerClassName() {
        return "com.sun.midp.lcdui.EmulInputMethodHandler";
    }

    // If the name matches one of the special keys, return that key.
    private Key makeSpecialKey(String name) {

        // Interning allows == against the name constants in specialKeys, which are compile-time
        // literals and already interned.
        name = name.intern();
        for(int i = 0; i < specialKeys.length; i++) {
            if(name == specialKeys[i][0]) {
                return (Key)specialKeys[i][1];
            }
        }
        return null;
    }

    private void setUpMapping(KeyMapping mapping, int level) {
        debug.println(2, "Creating key map for state {0}", level);

        for(int i = 0; i < keyNames.length; i++) {
            String key = keyNames[i];
            // Keys in specialKeys get the same object in all three states and ignore the
            // configuration property.
            Key keyObject = makeSpecialKey(key);

            // Special keys are not overridden by the configuration.
            if(keyObject == null) {
                // With key "A", the property read is "keyboard.handler.qwerty.A".
                String propertyName = "keyboard.handler.qwerty." + key;
                String propertyValue = Device.getProperty(propertyName);

                if(propertyValue != null) {
                    // The value for the requested level is the character
                    // following the (level * 2 + 1)-th ' that is not
                    // preceded by a \, i.e. the level-th quoted value.
                    int valCount = level * 2 + 1;
                    char c;

                    // Stops one short of the end, so charAt(j + 1) is always in range. A quote as
                    // the last character is never counted.
                    for(int j = 0; j < propertyValue.length() - 1; j++) {
                        if(propertyValue.charAt(j) == '\'') {
                            // skip an escaped ' character
                            if(j > 0 && propertyValue.charAt(j - 1) == '\\') {
                                continue;
                            }
                            valCount--;
                            // The count goes negative after the match, so later quotes cannot
                            // replace the key.
                            if(valCount == 0) {
                                // Found the key value, see what it is.
                                c = propertyValue.charAt(j + 1);
                                keyObject = new CharacterKey(key, c);
                            }
                        }
                    }
                }
            }
            if(keyObject != null) {
                debug.println(3, "  {0}. Mapped key {1}", i, keyObject);
                // Uses the position in the sorted keyNames as the key code, so getKeyCode(name)
                // finds the same key.
                mapping.setKeyForCode(i, keyObject);
                if(keyObject instanceof CharacterKey) {
                    CharacterKey charKey = (CharacterKey)keyObject;
                    // getChar() runs at construction time with caps mode off, so base characters
                    // are recorded.
                    characterToKeyCodeMap.put(new Integer (charKey.getChar()),
                                              new Integer(i));
                }
            }
        }
    }

    /**
     * An instance field because the key objects are inner classes. Field initializers run before
     * the constructor body, so this table is ready when setUpMapping uses it.
     */
    private Object[][] specialKeys = {
        new Object[] { KEY_ALT, new AltKey(KEY_ALT) },
        new Object[] { KEY_SHIFT, new ShiftKey(KEY_SHIFT) },
        new Object[] { KEY_CAPS_LOCK, new CapsLockKey(KEY_CAPS_LOCK) },
        new Object[] { KEY_MODECHANGE, new CharKey(KEY_MODECHANGE) },
        new Object[] { KEY_POWER, new PowerKey(KEY_POWER) },
        new Object[] { SUSPEND, new SuspendKey(SUSPEND) },
        new Object[] { RESUME, new ResumeKey(RESUME) },
        new Object[] { KEY_UP, new SpecialCharacterKey(KEY_UP, -1) },
        new Object[] { KEY_DOWN, new SpecialCharacterKey(KEY_DOWN, -2) },
        new Object[] { KEY_LEFT, new SpecialCharacterKey(KEY_LEFT, -3) },
        new Object[] { KEY_RIGHT, new SpecialCharacterKey(KEY_RIGHT, -4) },
        new Object[] { KEY_SELECT, new SpecialCharacterKey(KEY_SELECT, -5) },
        new Object[] { SOFT1, new SpecialCharacterKey(SOFT1, -6) },
        new Object[] { SOFT2, new SpecialCharacterKey(SOFT2, -7) },
        new Object[] { SOFT3, new SpecialCharacterKey(SOFT3, -20) },
        new Object[] { SOFT4, new SpecialCharacterKey(SOFT4, -21) },
        new Object[] { KEY_ENTER, new CharacterKey(KEY_ENTER, '\n') },
        new Object[] { KEY_BACK_SPACE, new CharacterKey(KEY_BACK_SPACE, '\b') },
        new Object[] { KEY_SPACE, new CharacterKey(KEY_SPACE, ' ') },
        new Object[] { KEY_END, new CharacterKey(KEY_END, 13) },
    };


    // MIDP game action codes and names.
    private static final int GAME_KEY_NONE = 0;
    private static final int GAME_KEY_UP = 1;
    private static final int GAME_KEY_DOWN = 6;
    private static final int GAME_KEY_LEFT = 2;
    private static final int GAME_KEY_RIGHT = 5;
    private static final int GAME_KEY_SELECT = 8;
    private static final int GAME_KEY_A = 9;
    private static final int GAME_KEY_B = 10;
    private static final int GAME_KEY_C = 11;
    private static final int GAME_KEY_D = 12;

    private static final String GAME_KEY_NAME_UP = "UP";
    private static final String GAME_KEY_NAME_DOWN = "DOWN";
    private static final String GAME_KEY_NAME_LEFT = "LEFT";
    private static final String GAME_KEY_NAME_RIGHT = "RIGHT";
    private static final String GAME_KEY_NAME_SELECT = "SELECT";
    private static final String GAME_KEY_NAME_A = "A";
    private static final String GAME_KEY_NAME_B = "B";
    private static final String GAME_KEY_NAME_C = "C";
    private static final String GAME_KEY_NAME_D = "D";
    private static final String GAME_KEY_DEFAULT_UP = KEY_UP;
    private static final String GAME_KEY_DEFAULT_DOWN = KEY_DOWN;
    private static final String GAME_KEY_DEFAULT_LEFT = KEY_LEFT;
    private static final String GAME_KEY_DEFAULT_RIGHT = KEY_RIGHT;
    private static final String GAME_KEY_DEFAULT_SELECT = KEY_SELECT;
    private static final String GAME_KEY_DEFAULT_A = "A";
    private static final String GAME_KEY_DEFAULT_B = "B";
    private static final String GAME_KEY_DEFAULT_C = "C";
    private static final String GAME_KEY_DEFAULT_D = "D";

    // Key names for system keys.
    private static final String SYSTEM_KEY_NAME_POWER = "power";
    private static final String SYSTEM_KEY_NAME_SEND = "send";
    private static final String SYSTEM_KEY_NAME_END = "end";
    private static final String SYSTEM_KEY_NAME_CLEAR = "clear";
    private static final String SYSTEM_KEY_DEFAULT_POWER = KEY_POWER;
    private static final String SYSTEM_KEY_DEFAULT_SEND = KEY_SELECT;
    private static final String SYSTEM_KEY_DEFAULT_END = KEY_END;
    private static final String SYSTEM_KEY_DEFAULT_CLEAR = KEY_BACK_SPACE;

    // MIDP system key codes.
    private static final int SYSTEM_KEY_NONE = 0;
    private static final int SYSTEM_KEY_POWER = 1;
    private static final int SYSTEM_KEY_SEND = 2;
    private static final int SYSTEM_KEY_END = 3;
    private static final int SYSTEM_KEY_CLEAR = 4;

    // Key code for "End"
    private static final int KEY_CODE_END = 13;

    private Map keyCodeToGameActionMap;

    private Map keyCodeToSystemKeyMap;

    // Return the MIDP game action code for the emulator key code
    // keyCode. Fills keyCodeToGameActionMap if necessary.
    public int getGameActionForKeyCode(int keyCode) {

        // If we haven't set up gameActions yet, do so now.
        setUpGameActions();
        Integer key = (Integer) keyCodeToGameActionMap.get(new Integer(keyCode));
        if(key == null) {
            debug.println(3, "No game action for key code {0}", keyCode);
            return GAME_KEY_NONE;
        } else {
            debug.println(3, "Key code {0} has game action {1}", keyCode, key);
            return key.intValue();
        }
    }

    // Fill the map keyCodeToGameActionMap, now that that is necessary.
    private synchronized void setUpGameActions() {
        // Both set-up methods are synchronized, so concurrent first calls build each map only
        // once.
        if(keyCodeToGameActionMap == null) {

            debug.println(2, "Set up game actions");

            // Get the key names for the game actions, search for
            // them in the table of emulator key codes, and set up
            // the keyCodeToGameActionMap.
            keyCodeToGameActionMap = new HashMap();

            fillGameActionMap(GAME_KEY_NAME_UP, GAME_KEY_DEFAULT_UP, GAME_KEY_UP);
            fillGameActionMap(GAME_KEY_NAME_DOWN, GAME_KEY_DEFAULT_DOWN, GAME_KEY_DOWN);
            fillGameActionMap(GAME_KEY_NAME_LEFT, GAME_KEY_DEFAULT_LEFT, GAME_KEY_LEFT);
            fillGameActionMap(GAME_KEY_NAME_RIGHT, GAME_KEY_DEFAULT_RIGHT, GAME_KEY_RIGHT);
            fillGameActionMap(GAME_KEY_NAME_SELECT, GAME_KEY_DEFAULT_SELECT, GAME_KEY_SELECT);
            fillGameActionMap(GAME_KEY_NAME_A, GAME_KEY_DEFAULT_A, GAME_KEY_A);
            fillGameActionMap(GAME_KEY_NAME_B, GAME_KEY_DEFAULT_B, GAME_KEY_B);
            fillGameActionMap(GAME_KEY_NAME_C, GAME_KEY_DEFAULT_C, GAME_KEY_C);
            fillGameActionMap(GAME_KEY_NAME_D, GAME_KEY_DEFAULT_D, GAME_KEY_D);
        }
    }

    // Look up the emulator key name configured for the game action
    // (falling back to deflt), and map its key code to the MIDP game
    // action code.
    private void fillGameActionMap(String actionName, String deflt, int action) {

        // Do the emulator key name lookup.
        String keyName = Device.getProperty("game." + actionName, deflt);
        // A name missing from keyNames yields a negative code from the binary search, and that
        // code is still stored as a map key.
        int keyCode = getKeyCode(keyName);
        debug.println(3, "  {0} -> {1}", keyCode, actionName);
        // If two actions resolve to the same key code, the later call replaces the earlier entry:
        // actions are filled in the order UP, DOWN, LEFT, RIGHT, SELECT, A, B, C, D.
        keyCodeToGameActionMap.put(new Integer(keyCode), new Integer(action));
    }

    // Fill the map keyCodeToSystemKeyMap, now that that is necessary.
    private synchronized void setUpSystemKeys() {
        if(keyCodeToSystemKeyMap == null) {

            debug.println(2, "Set up system key codes");

            // Get the key names for the four system keys that this
            // implementation provides, search for them in the table
            // of emulator key codes, and set up the keyCodeToSystemKeyMap.
            keyCodeToSystemKeyMap = new HashMap();

            fillSystemKeyMap(SYSTEM_KEY_NAME_POWER, SYSTEM_KEY_DEFAULT_POWER,
                    SYSTEM_KEY_POWER);
            fillSystemKeyMap(SYSTEM_KEY_NAME_SEND, SYSTEM_KEY_DEFAULT_SEND,
                    SYSTEM_KEY_SEND);
            fillSystemKeyMap(SYSTEM_KEY_NAME_CLEAR, SYSTEM_KEY_DEFAULT_CLEAR,
                    SYSTEM_KEY_CLEAR);
            fillSystemKeyMap(SYSTEM_KEY_NAME_END, SYSTEM_KEY_DEFAULT_END,
                    SYSTEM_KEY_END);
        }
    }

    // Look up the emulator key name configured for the system key
    // (something like "power", falling back to deflt), and map its key
    // code to the MIDP system key code sysKey.
    private void fillSystemKeyMap(String keyName, String deflt, int sysKey) {

        // Do the emulator key name lookup.
        String emulatorKeyName = Device.getProperty("system_key." + keyName, deflt);
        int keyCode = getKeyCode(emulatorKeyName);
        debug.println(3, "  {0} -> {1}", keyCode, keyName);
        // By default SEND uses the SELECT key; the later put wins if two system keys resolve to
        // the same code.
        keyCodeToSystemKeyMap.put(new Integer(keyCode), new Integer(sysKey));
    }

    // Return the MIDP system key code for the emulator key code
    // keyCode. Fills keyCodeToSystemKeyMap if necessary.
    public int getSystemKeyForKeyCode(int keyCode) {

        // If we haven't set up SystemKey yet, do so now.
        setUpSystemKeys();
        Integer key = (Integer) keyCodeToSystemKeyMap.get(new Integer(keyCode));
        if(key == null) {
            debug.println(3, "No system key for key code {0}", keyCode);
            return SYSTEM_KEY_NONE;
        } else {
            debug.println(3, "Key code {0} has system key {1}", keyCode, key);
            return key.intValue();
        }
    }

    // Translate a MIDP key code into an emulator key code; throws
    // IllegalArgumentException if there is none.
    public int getHandlerCodeForMIDPCode(int midpCode) {

        // Keys are the character values recorded by setUpMapping, including negative special codes
        // such as -1 for UP.
        Integer handlerCode = (Integer) characterToKeyCodeMap.get(new Integer(midpCode));
        if(handlerCode == null) {
            debug.println(3, "No emulator key code for MIDP code {0}", midpCode);
            throw new IllegalArgumentException("No key matching MIDP code " + midpCode);
        }
        debug.println(3, "MIDP key code {0} -> emulator code {1}", midpCode, handlerCode);
        return handlerCode.intValue();
    }

    // Translate an emulator key code into a MIDP key code; throws
    // IllegalArgumentException if there is none.
    public int getMIDPCodeForHandlerCode(int handlerCode) {

        class MIDPCodeFinder {

            // Generate the first MIDP key that maps to handlerCode from
            // that KeyMapping. There might not be one.
            int search(KeyMapping mapping, int handlerCode) {
                Key key = mapping.getKeyForCode(handlerCode);
                if(key instanceof CharacterKey) {
                    int c = ((CharacterKey)key).getChar();
                    if(Arrays.binarySearch(midpKeyCodes, c) >= 0) {
                        return c;
                    }
                }
                // 0 means "not found"; neither midpKeyCodes nor the special keys use 0, so it
                // cannot be mistaken for a real code.
                return 0;
            }

            // Generate the first MIDP key that maps to handlerCode from
            // any KeyMapping. There might not be one.
            int search(KeyMapping[] mappings, int handlerCode) {
                for(int i = 0; i < mappings.length; i++) {
                    int c = search(mappings[i], handlerCode);
                    if(c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        }

        // Searches base, then shift, then alt; the first state that gives a match decides the
        // result.
        int midpCode = new MIDPCodeFinder().search(KEY_MAPPINGS, handlerCode);

        if(midpCode == 0) {
            debug.println(3, "No MIDP key code for emulator code {0}", handlerCode);
            throw new IllegalArgumentException("Key code " + handlerCode + " has no equivalent in MIDP");
        }
        debug.println(3, "Emulator key code {0} -> MIDP code {1}", handlerCode, midpCode);
        return midpCode;
    }

    public boolean keyPressed(int keyCode, InputEvent keyEvent) {
        debug.println(3, "InputEvent {0}", keyEvent);
        // The mapping is read once under the lock; the key itself is then handled outside that
        // lock.
        return getKeyMapping().keyPressed(keyCode, keyEvent);
    }

    /**
     * Repeats and releases go to the mapping that is current now, which may differ from the one in
     * effect when the key was pressed.
     */
    public boolean keyRepeated(int keyCode, InputEvent keyEvent) {
        return getKeyMapping().keyRepeated(keyCode);
    }

    public boolean keyReleased(int keyCode, InputEvent keyEvent) {
        return getKeyMapping().keyReleased(keyCode);
    }

    /**
     * keyTyped events are ignored; this handler works on key codes.
     */
    public boolean keyTyped(char character, InputEvent keyEvent) {
        return false;
    }

    public int getKeyCode(String keyName) {

        // Binary search is appropriate here because keyNames is
        // sorted by name.
        int index = Arrays.binarySearch(keyNames, keyName);
        debug.println(3, "Key name {0} maps to {1}", keyName, index);
        return index;
    }

    public String getKeyName(int keyCode) {
        // Valid codes are 0 to keyNames.length - 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return keyNames[keyCode];
    }

    public String[] getKeyNames() {
        // Returns a copy, so callers cannot reorder the shared sorted table that the key codes
        // depend on.
        return keyNames.clone();
    }

    public QwertyKeyboardHandler() {

        // Level i fills KEY_MAPPINGS[i], so the i-th quoted value in each property goes to the
        // i-th state.
        for(int i = 0; i < KEY_MAPPINGS.length; i++) {
            setUpMapping(KEY_MAPPINGS[i], i);
        }
    }

    public int getKeyCodeForGameAction(int gameAction) {
        String name = gameActionToName(gameAction);
        if(name == null) {
            throw new IllegalArgumentException("No such game action "
                    + gameAction);
        }

        // Default key name is the action name uppercased: "UP" stays "UP", and "A" stays "A".
        String keyName = Device.getProperty("game." + name, name.toUpperCase());
        return getKeyCode(keyName);
    }

    /**
     * Convert game action code to name.
     */
    private String gameActionToName(int gameAction) {
        switch(gameAction) {
            case GAME_KEY_UP: return GAME_KEY_NAME_UP;
            case GAME_KEY_DOWN: return GAME_KEY_NAME_DOWN;
            case GAME_KEY_LEFT: return GAME_KEY_NAME_LEFT;
            case GAME_KEY_RIGHT: return GAME_KEY_NAME_RIGHT;
            case GAME_KEY_SELECT: return GAME_KEY_NAME_SELECT;
            case GAME_KEY_A: return GAME_KEY_NAME_A;
            case GAME_KEY_B: return GAME_KEY_NAME_B;
            case GAME_KEY_C: return GAME_KEY_NAME_C;
            case GAME_KEY_D: return GAME_KEY_NAME_D;
            default: return null;
        }
    }

    /**
     * Key used by injectEndEvent, created on first use.
     */
    static private CharacterKey endKey;

    public void injectEndEvent() {
        // Created on first use and then reused.
        if(endKey == null) {
            endKey = new CharacterKey(KEY_END, KEY_CODE_END);
        }
        // Only release() is called: any repeat for the END character is stopped, then a release
        // event is queued with no press before it.
        endKey.release();
    }
}
