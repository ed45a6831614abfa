package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * KeyboardHandler implementation which maps AWT keys to MIDP keys.
 */
public class DefaultKeyboardHandler implements MIDPKeyboardHandler {
    /**
     * Labels for game keys, indexed by game action.
     */
    private static final String[] gameKeyLabels = {
        "game_key_0",
        "up",
        "left",
        "game_key_1",
        "game_key_2",
        "right",
        "down",
        "game_key_3",
        "fire",
        "game_a",
        "game_b",
        "game_c",
        "game_d",
    };

    /**
     * Default mapping of keys to game actions
     */
    private static final int[][] gameKeyDefaultsMIDP = {
        new int[] {Integer.MIN_VALUE},         // game_key_0
        new int[] {-1},                        // up
        new int[] {-3},                        // left
        new int[] {Integer.MIN_VALUE},         // game_key_1
        new int[] {Integer.MIN_VALUE},         // game_key_2
        new int[] {-4},                        // right
        new int[] {-2},                        // down
        new int[] {Integer.MIN_VALUE},         // game_key_3
        new int[] {-5},                        // fire
        new int[] {49},                        // game_a
        new int[] {51},                        // game_b
        new int[] {55},                        // game_c
        new int[] {57},                        // game_d
    };

    /**
     * Built lazily by getGameKeyMap and then kept; one row per entry of gameKeyLabels, each row
     * listing one or more MIDP key codes for that game action.
     */
    private int gameKeyMIDP[][] = null;

    private static final Debug debug =
        Debug.create(DefaultKeyboardHandler.class);

    /** Internal class to represent a key */
    private static class Key {
        /**
         * Label used by getKeyCode, getKeyName and the name checks in keyPressed and keyRepeated;
         * getKeyCode compares interned strings by identity.
         */
        final String name;
        /**
         * MIDP key code sent in queued events; the emulator code is the index of this Key in the
         * keys array.
         */
        final int keyCode;

        Key(String name, int keyCode) {
            this.name = name;
            this.keyCode = keyCode;
        }

        @Override
        public String toString() {
            String result =
                "Key[\"" + name + "\",code=" + keyCode;
            // Only printable codes get a character shown, so 49 appears as '1' while 32, 127 and
            // the negative codes do not.
            if (keyCode > 32 && keyCode != 127) {
                result += " (\'" + (char) keyCode + "')";
            }
            result += "]";
            return result;
        }
    }

    /**
     * Keys indexed by emulator key code.
     */
    private static Key[] keys = {
        new Key("0", 48),
        new Key("1", 49),
        new Key("2", 50),
        new Key("3", 51),
        new Key("4", 52),
        new Key("5", 53),
        new Key("6", 54),
        new Key("7", 55),
        new Key("8", 56),
        new Key("9", 57),
        new Key("POUND", 35),
        new Key("ASTERISK", 42),
        new Key("SEND", -10),  // green handset key
        new Key("END", -11),   // red handset key
        new Key("UP", -1),
        new Key("DOWN", -2),
        new Key("LEFT", -3),
        new Key("RIGHT", -4),
        new Key("SELECT", -5),
        new Key("POWER", -12),
        new Key("SOFT1", -6),
        new Key("SOFT2", -7),
        new Key("SOFT3", -20),
        new Key("SOFT4", -21),
        new Key("CLEAR", -8),

        // User defined keys start at -32.
        new Key("USER1", -32),
        new Key("USER2", -33),
        new Key("USER3", -34),
        new Key("USER4", -35),
        new Key("USER5", -36),
        new Key("USER6", -37),
        new Key("USER7", -38),
        new Key("USER8", -39),
        new Key("USER9", -40),
        new Key("USER10", -41),
        new Key("SUSPEND", -42),
        new Key("RESUME", -43),
    };

    public String getInputMethodHandlerClassName() {
        return "com.sun.midp.lcdui.DefaultInputMethodHandler";
    }

    /**
     * Returns the handler specific keycode that is associated with a
     * given MIDP keycode.
     *
     * @param midpKeyCode MIDP keycode
     *
     * @return The handler specific keycode associated with <code>midpKeyCode</code>
     *
     * @throws IllegalArgumentException If <code>midpKeyCode</code> is not a
     * key supported by this keyboard handler.
     */
    public int getHandlerCodeForMIDPCode(int midpKeyCode)
            throws IllegalArgumentException {
        // Linear search that returns the first matching index.
        for (int index = 0; index < keys.length; index++) {
            if (keys[index].keyCode == midpKeyCode) {
                int result = index;
                debug.println(3,
                              "MIDP key code {0} maps to emulator code {1}",
                              midpKeyCode, result);
                return result;
            }
        }
        debug.println(1,
                      "No emulator code for MIDP key code {0}", midpKeyCode);
        throw new IllegalArgumentException("MIDP key code " + midpKeyCode
                                           + " is not valid");
    }

    /**
     * Returns the MIDP keycode that is associated with a
     * given handler specific keycode.
     *
     * @param handlerKeyCode The handler specific keycode
     *
     * @return The MIDP keycode associated with <code>handlerKeyCode</code>
     *
     * @throws IllegalArgumentException If <code>handlerKeyCode</code> is not
     * a key supported by this keyboard handler.
     */
    public int getMIDPCodeForHandlerCode(int handlerKeyCode)
            throws IllegalArgumentException {
        try {
            // An emulator code is just an index into keys; a negative or too large index raises
            // the array exception handled below.
            int result = keys[handlerKeyCode].keyCode;
            debug.println(3,
                          "Emulator key code {0} maps to MIDP code {1}",
                          handlerKeyCode, result);
            return result;
        } catch (ArrayIndexOutOfBoundsException exc) {
            debug.println(1,
                          "No MIDP key code for emulator code {0}",
                          handlerKeyCode);
            throw new IllegalArgumentException("Handler key code "
                                               + handlerKeyCode
                                               + " is not valid");
        }
    }

    /**
     * Read key mapping from properties
     */
    private int[][] getGameKeyMap() {
        // Not synchronized: two threads arriving here together may each build the map, but both
        // build it from the same properties.
        if (gameKeyMIDP == null) {
            gameKeyMIDP = new int[gameKeyDefaultsMIDP.length][];

            // parse the properties to determine what key is best to use
            // for each extended key
            for (int index = 0;
                 index < gameKeyDefaultsMIDP.length;
                 index++) {

                // The property name is formed from the label, for example "game.key.fire" for game
                // action 8.
                gameKeyMIDP[index] = getMultiIntegerProperty(
                    "game.key." + gameKeyLabels[index],
                    gameKeyDefaultsMIDP[index]);
            }
        }

        return gameKeyMIDP;
    }

    /**
     * Utility method to get a property value that must be a comma separated
     * list.
     *
     * @param propertyName name of the property
     * @param def default value
     *
     * @return array of <code>int</code> values
     */
    private static int[] getMultiIntegerProperty(String propertyName, int[] def) {
        int props[] = null;
        String value = Device.getProperty(propertyName);

        // Clone the defaults so that callers holding the returned row cannot change the shared
        // static table.
        if (value == null) {
            props = def.clone();
        } else {
            StringTokenizer stok = new StringTokenizer(value, ",");
            // A value with no tokens, such as an empty string, gives an empty array, and
            // getKeyCodeForGameAction would then fail reading index 0.
            int total = stok.countTokens();

            props = new int[total];

            try {
                for (int i = 0; i < total; i++) {
                    // Integer.decode accepts decimal, hex ("0x..") and octal forms, and a leading
                    // minus sign, so "-5" and "0x31" both parse.
                    props[i] = Integer.decode(stok.nextToken().trim()).intValue();
                }
            } catch (NumberFormatException nfe) {
                // report the problem and use the defaults
                Debug.error("Cannot parse keycode mapping " + value + " for " +
                    "game action " + propertyName + ". Using default.");

                // One bad token discards the whole list, including tokens that had already parsed.
                props = def.clone();
            }
        }

        return props;
    }

    public int getKeyCodeForGameAction(int gameAction) {
        int[][] gkm = getGameKeyMap();

        // Range check first so the row lookup below cannot index outside the map.
        if (gameAction >= gkm.length || gameAction < 0) {
            debug.println(3, "No key for game action {0}", gameAction);
            throw new IllegalArgumentException("No key for game action " +
                gameAction);
        }

        // Integer.MIN_VALUE in the first slot marks an action with no key; only the first code of
        // a row is used in this direction.
        if (gkm[gameAction][0] == Integer.MIN_VALUE) {
            debug.println(3, "No key for game action {0}", gameAction);
            throw new IllegalArgumentException("No key for game action " +
                gameAction);
        }

        // converts value to device's keypad
        int returnKey = getHandlerCodeForMIDPCode(gkm[gameAction][0]);

        debug.println(3,
                      "Game action {0} maps to key code {1}",
                      gameAction, returnKey);

        return returnKey;
    }

    public int getGameActionForKeyCode(int keyCode) {
        // 0 is returned when no row contains the key, so unmapped keys share the value of
        // game_key_0.
        int gameAction = 0;
        int[][] gkm = getGameKeyMap();
        // Throws IllegalArgumentException when keyCode is not a valid emulator index.
        int midpCode = getMIDPCodeForHandlerCode(keyCode);

        // Rows are searched in action order, so a MIDP code listed under two actions maps to the
        // lower action number.
        for (int i = 0; i < gkm.length; i++) {
            int row[] = gkm[i];
            int l = row.length;
            for (int j = 0; j < l; j++) {
                if (row[j] == midpCode) {
                    gameAction = i;
                    debug.println(3,
                                  "Key code {0} maps to game action {1}",
                                  keyCode, gameAction);
                    return gameAction;
                }
            }
        }

        debug.println(3, "Key code {0} not found in the mapping, " +
                      "returning {1}", keyCode, gameAction);

        return gameAction;
    }

    public int getSystemKeyForKeyCode(int keyCode) {
        int systemKey = 0;
        // Switches on the MIDP code: END gives 3, POWER 1, SEND 2, CLEAR 4, and every other key
        // gives 0.
        switch (getMIDPCodeForHandlerCode(keyCode)) {
            case -11:
                systemKey = 3;
                break;
            case -12:
                systemKey = 1;
                break;
            case -10:
                systemKey = 2;
                break;
            case -8:
                systemKey = 4;
                break;
            default:
                // not a system key
                break;
        }
        debug.println(3, "Key code {0} maps to system key {1}",
                      keyCode, systemKey);
        return systemKey;
    }

    private HashMap repeatThreadQueue = new HashMap();

    /**
     * Set keycode of end button for use in end event injection.
     */
    private static int endKeyCode;
    static {
        // Runs after keys is set up, because static initializers run in text order and keys is
        // declared above.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].name.equals("END")) {
                endKeyCode = keys[i].keyCode;
                break;
            }
        }
    }

    public void injectEndEvent() {
        // Queues a key-up (type 1) for END with the same layout keyReleased uses.
        int[] event = new int[] { 1, endKeyCode, 0, 0 };
        DeviceEventManager.getInstance().queueEvent(event);
    }

    public boolean keyPressed(int keyCode, InputEvent ie) {
        // keyCode is an emulator index; a value outside keys throws
        // ArrayIndexOutOfBoundsException.
        Key key = keys[keyCode];
        debug.println(3, "{0} pressed", key);

        int midpCode = key.keyCode;
        int[] event;
        // POWER, SUSPEND and RESUME produce their own events and no key-down; every other key
        // sends type 0 with its MIDP code.
        if (getKeyName(keyCode).equals("POWER")) {
            debug.println(3, "Sending power-off event");
            // inject Power off event.
            event = new int[] {
                11, 3, 0, 0 };
            DeviceEventManager.getInstance().queueEvent(event);
        } else if (getKeyName(keyCode).equals("SUSPEND")) {
            debug.println(3, "Sending suspend event");
            MIDP.injectPauseEvent(1);
        } else if (getKeyName(keyCode).equals("RESUME")) {
            debug.println(3, "Sending resume event");
            MIDP.injectPauseEvent(2);
        } else {
            debug.println(3, "Sending key-down event for {0}", key);
            event = new int[] {
                0, midpCode, 0, 0 };
            DeviceEventManager.getInstance().queueEvent(event);
        }


        return true;
    }

    public boolean keyRepeated(int keyCode, InputEvent ie) {
        // Repeat events are injected by a separate thread per key.

        Key key = keys[keyCode];

        // Keys that have no key-down event get no repeat thread either.
        if (!getKeyName(keyCode).equals("POWER") &&
            !getKeyName(keyCode).equals("SUSPEND") &&
            !getKeyName(keyCode).equals("RESUME")) {
            Thread repeat = new Thread(new RepeatGenerator(key.keyCode));
            repeat.start();
            // add this thread to the list of repeat threads so we can
            // interrupt on key release
            synchronized (repeatThreadQueue) {
                // The int key is autoboxed to Integer, so it matches the Integer.valueOf(keyCode)
                // used on removal in keyReleased.
                repeatThreadQueue.put(keyCode, repeat);

            }

        }

        return true;
    }

    public boolean keyReleased(int keyCode, InputEvent ie) {
        // Stop the key repeat thread if it exists
        synchronized (repeatThreadQueue) {
            // Removes and interrupts this key's repeat thread so it stops adding type 2 events.
            if (!repeatThreadQueue.isEmpty()) {
                Thread repeatThread = (Thread) repeatThreadQueue.remove(
                    Integer.valueOf(keyCode));
                if (repeatThread != null) {
                    repeatThread.interrupt();
                }
            }
        }

        int[] event;
        Key key = keys[keyCode];
        debug.println(3, "{0} released", key);

        debug.println(3, "Sending key-up event for {0}", key);

        // keyCode now holds the MIDP code rather than the emulator index used above.
        keyCode = key.keyCode;
        event = new int[] {
            1, keyCode, 0, 0 };
        // Key-up is sent for every key, POWER, SUSPEND and RESUME included, even though they sent
        // no key-down.
        DeviceEventManager.getInstance().queueEvent(event);

        return true;
    }

    public boolean keyTyped(char c, InputEvent ie) {
        // ignore these for now
        return false;
    }

    /**
     * Returns the names of all keys, indexed by key code.
     */
    public String[] getKeyNames() {
        String[] names = new String[keys.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = keys[i].name;
        }
        return names;
    }

    /**
     * Returns the key code for the given key name, or -1 if there is none.
     */
    public int getKeyCode(String name) {
        // Interning lets the == test below match the interned literal names stored in keys.
        name = name.intern();
        for (int i = 0; i < keys.length; i++) {
            Key key = keys[i];
            if (key.name == name) {
                debug.println(3, "Key name {0} maps to {1}",
                              name, key);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the name of the key with the given key code.
     */
    public String getKeyName(int keyCode) {
        Key key = keys[keyCode];
        debug.println(3, "Key code {0} maps to {1}",
                      keyCode, key);
        return key.name;
    }

    /**
     * Runnable which generates repeat events at some rate.
     */
    private static class RepeatGenerator implements Runnable {
        int keyCode;

        public RepeatGenerator(int keyCode) {
            this.keyCode = keyCode;
        }

        public void run() {
            try {
                // Initial delay
                Thread.sleep(500);

                // Repeats start 500 ms after the thread starts and then come every 100 ms; an
                // interrupt during either sleep ends the loop through the catch.
                while (!Thread.currentThread().isInterrupted()) {
                    int[] event = new int[] {
                        2, keyCode, 0, 0 };
                    DeviceEventManager.getInstance().queueEvent(event);
                    Thread.sleep(100);
                }
            } catch (InterruptedException ie) {
                // Just exit
            }
        }
    }
}
