/*
 * Keeps a screen's command assignments: a copied array of menu commands and a map from integer key
 * codes to commands. Soft buttons are resolved by turning a button index into its key code through
 * SoftButtonManager, so button and key lookups share one map. Getters return copies, or null for
 * an unmapped key.
 */
package com.sun.kvem.midp;

import com.sun.kvem.KeyboardManager;
import com.sun.kvem.SoftButtonManager;
import com.sun.kvem.environment.Debug;

import java.util.HashMap;
import java.util.Map;

class CommandMapping {

    private static final Debug debug = Debug.create(CommandMapping.class);

    private Command[] menuCommands;

    /*
     * Map from Integer keyCode to Command.
     */
    private final Map keyCommands = new HashMap();

    Command[] getMenuCommands() {
        // If no menu was ever set, menuCommands is null and clone throws, so an empty array is
        // returned instead.
        try {
            return menuCommands.clone();
        } catch (NullPointerException ex) {
            return new Command[0];
        }
    }

    void setMenuCommands(Command[] cs) {
        menuCommands = cs.clone();
        debug.println(3, "Menu commands are {0}", cs);
    }

    Command getCommandForSoftButton(int i) {
        return getCommandForKey(SoftButtonManager.getInstance()
                                .getKeyForIndex(i));
    }

    Command getCommandForKey(int keyCode) {
        Integer key = new Integer(keyCode);
        return (Command)keyCommands.get(key);
    }

    boolean isCommandMapped(Command c) {
        return keyCommands.containsValue(c);
    }

    boolean isKeyMapped(int keyCode) {
        Integer key = new Integer(keyCode);
        return keyCommands.containsKey(key);
    }

    /**
     * Assigning an already mapped key replaces its earlier command; the key-name lookup runs only
     * when debug level 3 is enabled.
     */
    void setCommandForKey(int keyCode, Command c) {
        if (debug.level(3)) {
            KeyboardManager mgr = KeyboardManager.getInstance();
            String keyName = mgr.getKeyboardHandler().getKeyName(keyCode);
            debug.println(3, "{0} assigned to key " + keyName, c);
        }
        Integer key = new Integer(keyCode);
        keyCommands.put(key, c);
    }

    void setCommandForSoftButton(int i, Command c) {
        setCommandForKey(SoftButtonManager.getInstance().getKeyForIndex(i), c);
    }
}
