package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import com.sun.kvem.SoftButtonManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * @see com.sun.kvem.midp.CommandHandler
 */
public class MotorolaCommandHandler implements CommandHandler {

    private static final Debug debug = Debug.create(MotorolaCommandHandler.class);
    private static final String COMMAND_KEY_PREFIX = "command.keys.";
    private static final String COMMAND_MENU_PREFIX = "command.menu.";
    private static final String MENU_LABEL_DEFAULT = "Menu";
    private static final String MENU_LABEL = Device.getProperty("menu.text.activate", MENU_LABEL_DEFAULT);

    private CommandMapping mapping = new CommandMapping();
    private CommandMenu menu = CommandMenu.NULL_MENU;
    private final SoftButtonManager softButtons = SoftButtonManager.getInstance();

    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_SELECT = -5;

    /**
     * Allocate keys to commands and build a command menu.
     *
     * Commands first get their preferred keys (other than soft buttons).
     * If more commands remain than free soft buttons, a key is reserved
     * for activating the menu.  Remaining commands are then assigned to
     * free soft buttons, and whatever is still unassigned goes into the
     * command menu.
     */
    public synchronized void setCommands(Command[] commands) {
        debug.println(2, "Set commands to: {0}", commands);
        // Each call starts from an empty mapping and no menu, so bindings and menu entries from
        // the previous command set never carry over.
        mapping = new CommandMapping();
        menu = CommandMenu.NULL_MENU;
        // Object sorts in Arrays.sort are stable, so sorting by priority and then by precedence
        // leaves the commands in precedence order, with ties kept in priority order. Swapping the
        // two calls changes which command wins a contested key. The caller's array is reordered in
        // place.
        Arrays.sort(commands, Command.getPriorityComparator());
        Arrays.sort(commands, Command.getPrecedenceComparator());

        CommandMenuKeys keys = new CommandMenuKeys();
        if (commands.length > 0) {

            // Bookkeeping for one allocation pass. Both counters must move in step with the
            // mapping and the reserved set, because the menu decision and the size of the menu
            // array are derived from them.
            class CommandAllocator {

                // Keeps track of which keys have already been assigned.
                // This is useful so that keys reserved for other functions
                // are not reassigned to a command.  This is different from
                // mapping.isKeyMapped, which returns true only if that key
                // has been assigned to a command.
                Set reservedKeys = new HashSet();

                // Keeps track of how many commands have not yet been allocated to keys
                // and how many soft buttons are not yet allocated to commands.
                int unallocatedCommands = commands.length;
                /**
                 * Decremented when a soft key is either reserved or given to a command.
                 */
                int unallocatedSoftButtons = Screen.getInstance().getSoftButtonCount();

                /**
                 * Precondition: the command is not yet mapped and the key is free. Otherwise the
                 * counters no longer match the mapping.
                 */
                void allocateToKey(int index, int key) {
                    mapping.setCommandForKey(key, commands[index]);
                    if (softButtons.isSoftKey(key)) {
                        --unallocatedSoftButtons;
                    }
                    --unallocatedCommands;
                }
                boolean isCommandAllocated(int index) {
                    return mapping.isCommandMapped(commands[index]);
                }

                void reserveKey(int key) {
                    reservedKeys.add(new Integer(key));
                    if (softButtons.isSoftKey(key)) {
                        --unallocatedSoftButtons;
                    }
                }
                int findCommandKey(int index, int defaultKey) {
                    return getCommandKey(commands[index], reservedKeys, defaultKey);
                }
                int findMenuKey(String keyName, int defaultKey) {
                    return getMenuKey(keyName, reservedKeys, defaultKey);
                }

                /**
                 * Returns the first soft button, in index order, that is neither reserved nor
                 * mapped, or -1 if every one is taken.
                 */
                int nextSoftButtonKeyCode() {
                    int n = Screen.getInstance().getSoftButtonCount();
                    for (int i = 0; i < n; ++i) {
                        int softKey = softButtons.getKeyForIndex(i);
                        if (!keyAllocated(softKey)) {
                            return softKey;
                        }
                    }
                    return -1;
                }
                int freeSoftButtonCount() { return unallocatedSoftButtons; }
                int unallocatedCommandCount() { return unallocatedCommands; }

                boolean keyAllocated(int code) {
                    Integer key = new Integer(code);
                    return reservedKeys.contains(key) || mapping.isKeyMapped(code);
                }
            }


            CommandAllocator allocator = new CommandAllocator();

            // First, assign the preferred keys to commands
            for (int i = 0; i < commands.length; ++i) {
                // Preferred soft keys are skipped in this pass so that every soft button stays
                // free for the menu decision. A command that prefers a soft key can still get it
                // in the soft-button pass below.
                int code = allocator.findCommandKey(i, -1);
                if (code != -1 && !softButtons.isSoftKey(code)) {
                    allocator.allocateToKey(i, code);
                }
            }

            // Now make space for commands without keys.
            // Reserve a key for them only if there are more unallocated commands
            // than unallocated soft buttons.  This includes keys not already taken
            // by those with preferred keys specified.
            boolean needsMenu = allocator.freeSoftButtonCount() < allocator.unallocatedCommandCount();
            debug.println(3, (needsMenu) ? "Use a menu key" : "Do not use a menu key");
            if (needsMenu) {
                // A configured "command.menu.activate" key wins. Otherwise the first free soft
                // button is used.
                int code = allocator.findMenuKey("activate", -1);
                if (code == -1) {
                    code = allocator.nextSoftButtonKeyCode();
                }
                if (debug.level(3)) {
                    String keyName = KeyboardManager.getInstance().getKeyboardHandler().getKeyName(code);
                    debug.println(3, "Using key {0} for the menu", keyName);
                }

                // Reserving a soft key lowers the free soft-button count, so the next loop will
                // not hand it to a command.
                allocator.reserveKey(code);
                keys.activate = code;
            }

            // Now assign the remaining commands to soft buttons, walking
            // through the command array in its sorted order.
            for (int i = 0; (i < commands.length) && (allocator.freeSoftButtonCount() > 0); ++i) {
                if (!allocator.isCommandAllocated(i)) {
                    int softButtonKey = allocator.nextSoftButtonKeyCode();
                    // The free soft button is only the default. A configured preferred key still
                    // wins here, including a soft key that the first pass skipped.
                    int code = allocator.findCommandKey(i, softButtonKey);
                    allocator.allocateToKey(i, code);
                }
            }

            // If there is a menu, configure it with the commands which
            // couldn't be assigned to keys.
            if (needsMenu) {
                // Build an array of those commands which are still unbound
                Command[] menuCommands = new Command[allocator.unallocatedCommandCount()];
                int m = 0;
                for (int i = 0; i < commands.length; ++i) {
                    if (!allocator.isCommandAllocated(i)) {
                        menuCommands[m++] = commands[i];
                    }
                }
                mapping.setMenuCommands(menuCommands);

                // getPreferredKey still skips keys already bound to commands even with an empty
                // reserved set. If every configured key is taken, the default key name is used.
                keys.up = getMenuKey("up", Collections.EMPTY_SET, "UP");
                keys.down = getMenuKey("down", Collections.EMPTY_SET, "DOWN");
                keys.select = getMenuKey("select", Collections.EMPTY_SET, "SELECT");
                debug.println(3, "{0}", keys);

                menu = new MotorolaCommandMenu(mapping, keys);
            }
        }

        // Update the soft-button labels
        for (int i = 0; i < 2; ++i) {
            Command c = mapping.getCommandForSoftButton(i);
            String label;
            if (c == null) {
                label = (menu != CommandMenu.NULL_MENU
                         && softButtons.getKeyForIndex(i) == keys.activate) ? MENU_LABEL : "";
            }
            else {
                label = c.label;
            }
            Screen.getInstance().setSoftButtonLabel(i, label);
        }
    }

    /** Returns a previously-selected key code, if any, or the given default */
    private int getCommandKey(Command command, Set reservedKeys,
                              int defaultKey) {
        int code = defaultKey;
        // Only a command with a valid, non-negative type consults "command.keys.<type>". Any other
        // command gets the default.
        if ((command.type >= 0) && (command.isValidType())) {
            String typeName = command.getTypeAsString();
            if (typeName != null) {
                String key = COMMAND_KEY_PREFIX + typeName;
                code = getPreferredKey(key, reservedKeys, defaultKey);
            }
        }
        return code;
    }

    /** Returns a previously-selected navigation key, or the given default */
    private int getMenuKey(String name, Set reservedKeys, String defaultName) {
        int defaultKey = KeyboardManager.getInstance().getKeyboardHandler().getKeyCode(defaultName);
        return getMenuKey(name, reservedKeys, defaultKey);
    }

    private int getMenuKey(String name, Set reservedKeys, int defaultKey) {
        String key = COMMAND_MENU_PREFIX + name;
        return getPreferredKey(key, reservedKeys, defaultKey);
    }

    /**
     * The property lists candidate key names in order of preference. For example, "SOFT1, SEND"
     * yields SOFT1 unless it is reserved or mapped, and SEND after that. If the property is
     * missing or every candidate is taken, the default is returned.
     */
    private int getPreferredKey(String propertyKey, Set reservedKeys,
                                int defaultKey) {
        String keys = Device.getProperty(propertyKey);
        if (keys != null) {
            // Key names may be delimited by whitespace, commas, semicolons,
            // or colons.
            StringTokenizer st = new StringTokenizer(keys, " \t,;:");
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                int code = KeyboardManager.getInstance().getKeyboardHandler().getKeyCode(name);
                if (!(reservedKeys.contains(new Integer(code)) ||
                      mapping.isKeyMapped(code))) {
                    return code;
                }
            }
        }
        return defaultKey;
    }

    public synchronized boolean keyPressed(int key, InputEvent e) {
        if (debug.level(3)) {
            String keyName = KeyboardManager.getInstance().getKeyboardHandler().getKeyName(key);
            debug.println(3, "Key pressed: {0} ({1})", keyName, key);
        }

        // If the menu is consuming the input, pass it on to the menu.
        // Otherwise look for any mapped menu commands.
        if (menu.keyPressed(key, e)) {
            debug.println(3, "Menu processed key press {0}", key);
            return true;
        }
        else if (mapping.isKeyMapped(key)) {
            Command cmd = mapping.getCommandForKey(key);
            cmd.sendEvent();
            return true;
        }

        return false; // event not consumed
    }

    public synchronized boolean keyReleased(int key, InputEvent e) {
        debug.println(3, "Key released: {0}", key);

        // If the menu is consuming the input, pass it on to the menu
        if (menu.keyReleased(key, e)) {
            debug.println(3, "Menu processed key release {0}", key);
            return true;
        }

        return false; // event not consumed
    }

    public synchronized boolean keyRepeated(int key, InputEvent e) {
        return menu.keyRepeated(key, e);
    }

    public synchronized boolean keyTyped(char ch, InputEvent e) {
        return menu.keyTyped(ch, e);
    }

    /**
     * The menu opens on its activate key; when MIDP asks for it, an open menu is drawn again.
     */
    public synchronized void showMenu() {
        if (menu.isVisible()) {
            menu.draw();
        }
    }

    /**
     * The menu closes itself on its keys and puts the screen back.
     */
    public void hideMenu() {
    }

    /**
     * Commands keep their keys in full screen mode.
     */
    public void grabFullScreen(boolean full) {
    }

    public void canvasCommandListenerSet(boolean set) {
    }

    /**
     * Has a side effect: the menu is redrawn every time this is asked while the menu is visible.
     */
    public synchronized boolean isUsingScreen() {
        if (menu.isVisible()) {
            debug.println(3, "Menu is using the screen");
            menu.draw();
            return true;
        }
        return false;
    }
    
}
