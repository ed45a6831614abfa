package com.sun.kvem.midp;

import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import com.sun.kvem.SoftButtonManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;

/**
 * A command menu with Motorola-style key and label bindings.
 */
public class MotorolaCommandMenu extends DefaultCommandMenu {

    private static final Debug debug = Debug.create(MotorolaCommandMenu.class);
    /**
     * Sized once, at construction, from the soft-button count. Save and restore then cover every
     * button.
     */
    private String softButtonLabels[] = new String[Screen.getInstance().getSoftButtonCount()];

    // Indices for soft keys
    private static final int BACK_KEY = 0;
    private static final int SELECT_KEY = 1;

    // Motorola-style labels for the soft buttons.
    private static final String BACK_LABEL = "Back";
    private static final String SELECT_LABEL = "Select";

    /**
     * Construct a CommandMenu configured for the given CommandMapping
     * and the given key assignments.
     *
     * @param mapping the mapping of commands to keys
     * @param keys the assignment of keys to menu operations
     */
    MotorolaCommandMenu(CommandMapping mapping, CommandMenuKeys keys) {
        super(mapping, keys);
    }

    public boolean keyPressed(int key, InputEvent e) {
        if (isVisible()) {
            // The menu is visible
            SoftButtonManager mgr = SoftButtonManager.getInstance();
            // While the menu is showing, any soft key closes it. Only index 1 sends the
            // highlighted command; any other index just cancels.
            if (mgr.isSoftKey(key)) {
                // Back and Select are the only soft-keys available
                // when the menu is visible
                int index = mgr.getIndexForKey(key);
                debug.println(3, "Soft key {0}", index);
                setIgnoreKeyRelease(key);
                setVisible(false);
                switch(index) {
                    case SELECT_KEY:
                        getCommand().sendEvent();
                        break;
                    case BACK_KEY:
                    default:
                        // Back or cancel
                }
                return true;
            }

            debug.println(3, "Key {0}", key);

            if (key == keys.up) {
                up();
                return true;
            }
            else if (key == keys.down) {
                down();
                return true;
            }
            else if ((key == keys.select)) {
                setIgnoreKeyRelease(keys.select);
                setVisible(false);
                Command cmd = getCommand();
                cmd.sendEvent();
                return true;
            }

            String keyName = KeyboardManager.getInstance().getKeyboardHandler().getKeyName(key);
            try {
                // Key names that are not numbers throw here and fall through. Digits pick menu
                // items: "1" through "9" select items 0 through 8, and "0" selects item 9. Only
                // ten items can be reached this way, and a digit past the end of the list falls
                // through.
                int i = Integer.parseInt(keyName);
                // The key represents a number.  Which number depends
                // on the command index, so adjust the key name to
                // give the correct command index.
                if (i == 0) {
                    i = 9; // 0 is the last number in the menu
                }
                else {
                    --i; // relative zero for menu items
                }
                if (i < menuCommands.length) {
                    debug.println(3, "Selected command #{0} from the menu", i);
                    setIgnoreKeyRelease(key);
                    setVisible(false);
                    // Send an event for this command
                    Command cmd = menuCommands[i];
                    cmd.sendEvent();
                    return true;
                }
            } catch (NumberFormatException ex) {
                // The key doesn't represent a number.  Not an error.
            }
        }
        else if (key == keys.activate) {
            setVisible(true);
            return true;
        }
        // A key bound to a command closes the menu but returns false, so the command handler still
        // sends that command's event.
        if (mapping.isKeyMapped(key)) {
            setIgnoreKeyRelease(key);
            setVisible(false);
        }

        return false; // event not consumed
    }

    protected synchronized void setVisible(boolean visible) {
        // Only a real change takes effect. Showing the menu relabels soft buttons 0 and 1 as Back
        // and Select.
        if (visible != this.visible) {
            super.setVisible(visible);
            if (visible) {
                Screen.getInstance().setSoftButtonLabel(BACK_KEY, BACK_LABEL);
                Screen.getInstance().setSoftButtonLabel(SELECT_KEY, SELECT_LABEL);
            }
        }
    }
    
    /**
     * The soft-button labels are saved together with the screen, so restoring it brings back the
     * command labels that the menu overwrote.
     */
    protected void saveScreen() {
        super.saveScreen();
        // store the soft button labels
        for (int i = 0; i < softButtonLabels.length; i++) {
            softButtonLabels[i] = Screen.getInstance().getSoftButtonLabel(i);
        }
    }
    
    protected void restoreScreen() {
        super.restoreScreen();
        // restore the soft button labels
        for (int i = 0; i < softButtonLabels.length; i++) {
            Screen.getInstance().setSoftButtonLabel(i, softButtonLabels[i]);
        }
    }
}
