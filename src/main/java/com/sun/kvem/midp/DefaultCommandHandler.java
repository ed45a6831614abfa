/*
 * Maps a screen's commands onto device keys, soft buttons and a pop-up command menu, and routes
 * key events to them. setCommands clears the previous mapping, sorts the commands with a
 * type-and-priority comparator, and hands them to a fresh CommandAllocator. The allocator fills
 * softButtonCommands, keyCommands, menuSoftButtonIndex and menuCommands in a fixed order:
 * dedicated keys, then the menu activation key, then free soft buttons, then the menu. The key
 * callbacks read that shared state, so a key opens or drives the menu or fires the command bound
 * to it. The inner Menu class keeps visibility, selection and scrolling, and draws the menu
 * through GraphicsBridge.
 */
package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.InputEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Default CommandHandler
 */
public class DefaultCommandHandler implements CommandHandler {

    private static final Debug debug = Debug.create(DefaultCommandHandler.class);
    /**
     * Short label shown on the soft button reserved for opening the menu; assignLabels gives that
     * button no long label.
     */
    private static final String MENU_LABEL = ToolkitResources.getString(
        "EMULATOR_MENU_LABEL");

    /**
     * The commands assigned to the soft buttons.
     * A null entry means the corresponding soft button is free for use by
     * the application (e.g., for scrolling the display).
     */
    /* package */ final Command[] softButtonCommands;

    /**
     * The index in softButtonCommands of the reserved soft button
     * used to activate the Command Menu.  If set to -1, there is
     * no reserved menu activation soft button.
     */
    int menuSoftButtonIndex;

    /**
     * Commands that got no key or soft button, in sorted order; null when there is no menu, which
     * keyPressed and showMenu check first. A full-screen allocation can leave it empty rather than
     * null.
     */
    Command[] menuCommands;
    /**
     * Parallel to menuCommands: pixel width of each long label in the plain system font, or
     * Integer.MAX_VALUE when a command has none, so draw never picks it.
     */
    private int[] menuCommandsLLWidth;

    /**
     * Integer key code to Command, filled by allocateToKey and read by commandForKey; holds soft
     * button key codes as well as dedicated keys.
     */
    Map keyCommands = new HashMap();

    private Menu menu = new Menu();

    /**
     * Holds the activate, up, down, select and end key codes the menu reacts to; activate is
     * rewritten by each allocation.
     */
    MenuKeys menuKeys = new MenuKeys();

    /**
     * True while the screen is full screen; then the allocator gives commands no soft buttons, and
     * soft buttons reach commands or the menu only when a canvas command listener is set.
     */
    private boolean fullScreenMode;
    /**
     * Full-screen state saved by showMenu, so hideMenu can restore it after the menu forced normal
     * mode.
     */
    private boolean lastScreenMode;
    private boolean isCanvasCommandListenerSet = false;

    /**
     * Set when a digit key picks a menu command, so the character typed by that same key is
     * swallowed once by keyTyped instead of reaching the application.
     */
    boolean ignoreNextKeyTyped;

    /**
     * One command slot per soft button the screen reports.
     */
    DefaultCommandHandler() {
        softButtonCommands = 
            new Command[Screen.getInstance().getSoftButtonCount()];
    }

    /**
     * Sorts ascending by a precedence number, so lower numbers come first and claim soft buttons
     * first. Commands of the same type compare by priority alone, the smaller value first;
     * otherwise their type precedences decide.
     */
    private static Comparator commandComparator = new Comparator() {

	    // Indexed by command type; item commands get 100 subtracted
	    private int[] typePrecedences = new int[] {
		127,
		102,
		105,
		107,
		103,
		104,
		108,
		106, 
		101
	    };

            // Looks up the precedence by command type and subtracts 100 for item commands, which
            // puts an item command ahead of a non-item command of a different type: a non-item
            // command of type 1 gets 102, an item of type 1 gets 2. A type outside the table falls
            // back to entry 0 with no item offset.
            private int typePrecedence(Command c) {
                int itemOffset = c.isitem ? 100 : 0;
                try {
                    return typePrecedences[c.type] - itemOffset;
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    return typePrecedences[0];
                }
            }
        
            public int compare(Object oa, Object ob) {
                Command a = (Command) oa;
                Command b = (Command) ob;

                if (a.type == b.type) {
                    return a.priority - b.priority;
                }
                return typePrecedence(a) - typePrecedence(b);
            }
        };

    /**
     * Only records the mode: keyPressed reads it on the next key, but soft button layout changes
     * only when setCommands runs again, since createAllocator reads it.
     */
    public synchronized void grabFullScreen(boolean full) {
        this.fullScreenMode = full;
        if (debug.level(3)) {
            debug.println(3, "Change menu screen mode to {0}", Boolean.valueOf(full));
        }
    }

    /**
     * Runs one allocation pass over a sorted command array; a new instance is made per setCommands
     * call, so allocatedKeys and the counters start fresh. Subclasses decide only how many soft
     * buttons are free for commands.
     */
    abstract class CommandAllocator {

	static final String COMMAND_EXCLUSIVE_PREFIX = "command.exclusive.";
	static final String COMMAND_KEYS_PREFIX = "command.keys.";

	/**
	 * Boxed key codes already taken in this pass; passed to later preferred-key lookups and
	 * checked before a soft button is chosen.
	 */
	final Set allocatedKeys = new HashSet();
	private Command[] commands;

	/**
	 * Per-command flag parallel to commands; unallocatedCommands counts the entries still false.
	 */
	boolean[] commandAllocated;
	int unallocatedCommands;
	/**
	 * Starts at the soft button count and drops each time reserveKey takes a soft button key.
	 */
	int unallocatedSoftButtons;

        {
            unallocatedSoftButtons = softButtonCommands.length;
        }

        /**
         * Must run before allocate, which indexes both commands and commandAllocated.
         */
        void setCommands(Command[] commands) {
            this.commands = commands;
            commandAllocated = new boolean[commands.length];
	    unallocatedCommands = commands.length;
        }

	/**
	 * The order matters: dedicated keys are reserved first so the menu key search skips them, the
	 * menu key is reserved before soft buttons are handed out so commands cannot take it, and the
	 * menu gets only what is left.
	 */
	void allocate() {
	    allocateDedicated();
	    reserveMenuActivateKey();
	    allocateCommandsToSoftbuttons();
	    allocateMenu();
	}

	/**
	 * Allocate commands having dedicated keys.  These can be any
	 * command type, and do not need to be limited to empty soft buttons.
	 */
	void allocateDedicated() {

	    // Commands preferring a soft button are skipped here; they wait for the soft button pass
	    // in sorted order.
	    for (int i = 0; i < commands.length; i++) {
		int key = getPreferredCommandKey(i, -1);

		if (key == -1) continue;

		if (!MenuKeys.isSoftButton(key)) {
		    allocateToKey(i, key);
		}
	    }
	}

	/**
	 * Stores the chosen key in menuKeys.activate and, when it is a soft button, records its slot
	 * in menuSoftButtonIndex so assignLabels shows the menu label there. allocateMenu may later
	 * clear that index when no menu is needed.
	 */
	private void reserveMenuActivateKey() {
	    int menuActivate = findMenuActivateKey();

	    if (MenuKeys.isSoftButton(menuActivate)) {
		menuSoftButtonIndex = 
		    MenuKeys.getSoftButtonIndexFromKeyCode(menuActivate);
                debug.println(3, "Reserving soft button {0} (key {1}) " +
                              "for the menu", 
                              menuSoftButtonIndex+1,
                              menuActivate);
	    } else {
		debug.println(3, "Using key {0} for the menu", menuActivate);
	    }

	    reserveKey(menuActivate);
	    menuKeys.activate = menuActivate;
	}

	/**
	 * Find a key to activate the command menu.  It tries to use
	 * an unallocated dedicated key first, and if none are available
	 * will reserve the next available (empty) soft button instead.
	 */
	int findMenuActivateKey() {
	    int menuActivate = MenuKeys.getPreferredActivateKey(allocatedKeys);

	    if (menuActivate != -1) {
		return menuActivate;

	    } else {
		// No unallocated menu activation key; reserve an empty soft button.
		return nextSoftButtonKeyCode(null);
	    }
	}

	/**
	 * Allocate remaining commands to empty soft buttons, assigning
	 * highest precedence commands first.
	 */
	void allocateCommandsToSoftbuttons() {
	    // Stops as soon as no free soft buttons remain; in full-screen mode freeSoftButtonCount
	    // returns 0, so no command gets one. Commands are visited in sorted order, so higher
	    // precedence ones claim buttons first.
	    for (int i = 0;
		 i < commands.length && freeSoftButtonCount() > 0;
		 i++) {

		if (isCommandAllocated(i)) continue;

		// A result of -1 leaves this command for the menu, while later commands of other types may
		// still fit a remaining button.
		int softButton = nextSoftButtonKeyCode(commands[i].getTypeAsString());

		if (softButton != -1) {
		    // The command's configured key is used if the lookup allows it, otherwise the soft
		    // button just found.
		    allocateToKey(i, getPreferredCommandKey(i, softButton));
		}
	    }
	}

	/**
	 * Allocate remaining commands to the menu, creating an artificial commandMenu
	 */
	private void allocateMenu() {
	    // Snapshot of the count, because allocateToKey decrements the field while the
	    // single-command loop below runs.
	    int unallocatedCommands = this.unallocatedCommands;

	    // A menu is built for two or more leftover commands, or in full-screen mode with a canvas
	    // command listener even for one or zero, in which case menuCommands can be empty.
	    if (unallocatedCommands > 1 || fullScreenMode && isCanvasCommandListenerSet) {
		createMenuCommands(unallocatedCommands);

	    } else {
		// A single leftover command takes the menu activation key directly, so no menu appears and
		// the reserved button loses its menu label. Example: three commands, two bound to keys,
		// one left: it is bound to menuKeys.activate.
		if (unallocatedCommands == 1) {
		    for (int i = 0; i < commands.length; i++) {
			if (isCommandAllocated(i)) continue;

			allocateToKey(i, menuKeys.activate);
		    }
		    menuSoftButtonIndex = -1;

		} else {
		    // Nothing left over: no menu, and menuCommands stays null from clearCommands, so the
		    // activation key does nothing in keyPressed.
		    menuSoftButtonIndex = -1;
		}
	    }
	}

        /**
         * Binds one command: a soft button key also fills the matching softButtonCommands slot;
         * any key is reserved, mapped in keyCommands and counted off unallocatedCommands.
         */
        private void allocateToKey(int commandIndex, int key) {
            if (MenuKeys.isSoftButton(key)) {
                int buttonIndex = 
                    MenuKeys.getSoftButtonIndexFromKeyCode(key);
                softButtonCommands[buttonIndex] = commands[commandIndex];
                debug.println(3, "  {0} assigned to soft button {1}  (key " + key + ")",
                              commands[commandIndex], buttonIndex+1);
            } else {
                debug.println(3, "  {0} assigned to key {1}",
                              commands[commandIndex], key);
            }
            Integer keyKey = new Integer(key);
            reserveKey(keyKey);
            keyCommands.put(keyKey, commands[commandIndex]);
            commandAllocated[commandIndex] = true;
            unallocatedCommands--;
        }

        /**
         * Copies the unallocated commands in their sorted order, so the menu lists them by
         * precedence.
         */
        private void createMenuCommands(int numMenuCommands) {
	    menuCommands = new Command[numMenuCommands];
	    menuCommandsLLWidth = new int[numMenuCommands];
            int menuIndex = 0;            
            for (int i = 0; i < commands.length; i++) {
                if (isCommandAllocated(i)) continue;

                Command cmd = commands[i];
                menuCommands[menuIndex] = cmd;
                if (cmd.longLabel != null) {
                    // Measured in the plain system font; draw compares it with the room beside the
                    // number column to choose the long or short label.
                    menuCommandsLLWidth[menuIndex] = GraphicsBridge.getCharsWidth(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_PLAIN, GraphicsBridge._SIZE_MEDIUM, 
                            cmd.longLabel.toCharArray());
                } else {
                    menuCommandsLLWidth[menuIndex] = Integer.MAX_VALUE; // no long label, never show it
                }
                menuIndex++;
            }
        }

        abstract int freeSoftButtonCount();

	/**
	 * Get the preferred key of the command at the given index,
	 * defaulting to defaultKey.
	 */
	private int getPreferredCommandKey(int cmd, int defaultKey) {
	    return getPreferredCommandKey(commands[cmd], defaultKey);
	}

        /**
         * Get the command's preferred key from the command key properties,
         * checked against the set of allocated keys, defaulting to defaultKey.
         */
        /* package */ int getPreferredCommandKey(Command cmd, int defaultKey) {
	    if (!cmd.validType()) {
		return defaultKey;
	    }

	    String propname = 
		COMMAND_KEYS_PREFIX + cmd.getTypeAsString();
	    return KeyboardManager.getPreferredKey(propname, allocatedKeys, defaultKey);
	}

	/**
	 * Scans soft buttons by index and returns the key code of the first empty, unreserved one
	 * whose exclusive list permits cmdType; a null cmdType skips the type check, as used for the
	 * menu key. Returns -1 when none qualifies.
	 */
	int nextSoftButtonKeyCode(String cmdType) {
            
            for (int i = 0; i < softButtonCommands.length; i++) {
                if (softButtonCommands[i] == null) {
		    int keyCode = MenuKeys.getSoftButtonKeyCodeFromIndex(i);

		    if ((cmdType == null || 
			 !commandTypeForbidenForKey(keyCode, cmdType))
			&& !keyReserved(keyCode)) {
			return keyCode;
		    }
		}
	    }
	    return -1;
	}

	/**
	 * A soft button with no exclusive property accepts any command type. If the property exists, a
	 * type is allowed only when it appears among the tokens split on space, tab, comma, semicolon
	 * or colon. Example: value "A;B" allows type B but forbids type C.
	 */
	boolean commandTypeForbidenForKey(int keyCode, String cmdType) {
	    String propname = 
		COMMAND_EXCLUSIVE_PREFIX + MenuKeys.softKeyName(keyCode);
	    String exclusiveTypes = Device.getProperty(propname);

	    if (exclusiveTypes == null) {
		return false;
	    }
	    StringTokenizer tokens = 
		new StringTokenizer(exclusiveTypes, " \t,;:");
	    while (tokens.hasMoreTokens()) {
		String type = tokens.nextToken();
                if (cmdType.equals(type)) {
		    return false;
		}
	    }
	    return true;
	}

	private boolean keyReserved(int key) {
	    return allocatedKeys.contains(new Integer(key));
	}

	private void reserveKey(int key) {
	    reserveKey(new Integer(key));
	}

	/**
	 * Soft button keys also reduce unallocatedSoftButtons, which is what freeSoftButtonCount
	 * reports outside full-screen mode.
	 */
	private void reserveKey(Integer key) {
	    allocatedKeys.add(key);
	    if (MenuKeys.isSoftButton(key)) {
		unallocatedSoftButtons--;
	    }
	}

	private boolean isCommandAllocated(int commandIndex) {
            return commandAllocated[commandIndex];
        }
    }

    /**
     * Assign the given commands to keys and soft buttons according to
     * their precedence.
     *
     * @param commands commands to assign
     */
    public synchronized void setCommands(Command[] commands) {
        debug.println(2, "Set commands to: {0}", commands);
        // Previous soft buttons, menu and key map are dropped first, so bindings from the last
        // command set never carry over.
        clearCommands();

	// Sorts the caller's array in place; the allocator relies on this order for soft button and
	// menu placement.
	Arrays.sort(commands, commandComparator);
	assignCommands(commands);
        // Labels are pushed only after allocation, when menuSoftButtonIndex and the soft button
        // slots are final.
        assignLabels();
    }

    /**
     * Resets all state an allocation writes, leaving no menu; menuKeys.activate keeps its old
     * value but does nothing while menuCommands is null.
     */
    void clearCommands() {
        for (int i = 0; i < softButtonCommands.length; i++) {
            softButtonCommands[i] = null;
        }
	menuSoftButtonIndex = -1;
        menuCommands = null;
        menuCommandsLLWidth = null;
	
        keyCommands.clear();
    }

    void assignCommands(Command[] commands) {
	// An empty array skips allocation, leaving every soft button blank and no menu.
	if (commands.length > 0) {
	    CommandAllocator allocator = createAllocator();
	    allocator.setCommands(commands);
	    allocator.allocate();
	}
    }

    /**
     * In fullScreenMode no soft buttons are given to commands; otherwise
     * the unallocated soft buttons are used.
     */
    CommandAllocator createAllocator() {
	return (fullScreenMode
		? (new CommandAllocator() {		
			int freeSoftButtonCount() {
			    return 0;
			}
		    })
		: (new CommandAllocator() {		
			int freeSoftButtonCount() {
			    // Reads the allocator's own counter, which shrinks as soft buttons are reserved
			    // during the pass.
			    return unallocatedSoftButtons;
			}
		    }));
    }

    /**
     * Pushes a short and long label for each soft button: the menu button gets the menu label with
     * no long label, an empty slot gets an empty string, and a command slot gets that command's
     * labels.
     */
    private void assignLabels() {
        for (int i = 0; i < softButtonCommands.length; i++) {
            String shortlab, longlab;
            longlab = null;
            Command cmd = softButtonCommands[i];
            if (i == menuSoftButtonIndex) {
                shortlab = MENU_LABEL;
            } else {
                if (cmd == null) {
                    shortlab = "";
                } else {
                    shortlab = cmd.label;
                    longlab  = cmd.longLabel;
                }
            }
            Screen.getInstance().setSoftButtonLabel(i, shortlab, longlab);
        }
    }

    /**
     * Boxes the code to match the Integer keys stored by allocateToKey; null when the key has no
     * command.
     */
    private Command commandForKey(int keyCode) {
        Integer key = new Integer(keyCode);
        return (Command) keyCommands.get(key);
    }

    public synchronized boolean keyPressed(int keyCode, InputEvent event) {
	debug.println(3, "Key pressed: {0}", keyCode);

	debug.println(3, "Menu commands are: {0}", menuCommands);
	// Menu and soft button commands are cut off only when full screen is on without a canvas
	// command listener.
	final boolean menuAllowed = !(fullScreenMode && !isCanvasCommandListenerSet);
	boolean used;

	// Opening the menu takes priority: the activation key, or in full screen any soft button when
	// the menu has two or more commands. Example: full screen, listener set, three menu commands:
	// any soft button opens it.
	if (menuAllowed && menuCommands != null
	    && (keyCode == menuKeys.activate
                ||
                // In fullScreenMode, all soft buttons open the menu, if there are at least two cmds.
                (fullScreenMode && MenuKeys.isSoftButton(keyCode) && menuCommands.length > 1))) {
	    menu.activateKeyPressed();
	    used = true;
	} else if (menu.isVisible() && menu.keyPressed(keyCode)) {
	    used = true;
	} else {
	    // With the menu disallowed, soft buttons fire nothing; other keys still look up their
	    // command, and firing one hides any open menu.
	    Command command = MenuKeys.isSoftButton(keyCode) && !menuAllowed ? 
                null : commandForKey(keyCode);
	    if (command != null) {
		menu.setVisible(false);
		command.sendEvent();
		used = true;
	    } else {
		used = false;
	    }
	}
	
	return used;
    }

    public synchronized boolean keyReleased(int keyCode, InputEvent event) {
	debug.println(3, "Key released: {0}", keyCode);
	
	// Consumes a release only through Menu.keyReleased: the end key handling or the one release
	// recorded by setIgnoreKeyRelease.
	return menu.keyReleased(keyCode);
    }

    public boolean keyRepeated(int keyCode, InputEvent event) {
	// Swallows repeats while a key release or a typed character from a menu action is still
	// waiting to be ignored.
	return menu.ignoreKeyRelease || ignoreNextKeyTyped;
    }

    public synchronized boolean keyTyped(char keyChar, InputEvent event) {
	// An open menu consumes every typed character.
	if (menu.isVisible()) {
	    return true;
	}
	// Otherwise consumes exactly one character after a digit selection, then resets the flag.
	boolean used = ignoreNextKeyTyped;
	ignoreNextKeyTyped = false;
	return used;
    }

    /**
     * @return true if the menu is being shown and is using the screen
     */
    public synchronized boolean isUsingScreen() {
	if (menu.isVisible()) {
	    // A menu left visible after setCommands removed all menu commands is hidden here instead
	    // of drawn.
	    if (menuCommands == null) {
		menu.setVisible(false);
		return false;
	    } else {
		debug.println(3, "Menu is using the screen");
		return true;
	    }

	} else {
	    return false;
	}
    }

    public synchronized void showMenu() {
	if (!menu.isVisible() && menuCommands != null) {
	    debug.println(3, "Showing the menu");
	    menu.setVisible(true);
	    // Full-screen mode is saved and dropped while the menu is shown; hideMenu restores it.
	    lastScreenMode = fullScreenMode;

	    if (lastScreenMode) {
		GraphicsBridge.grabFullScreen(false);
	    }

	    // Each opening starts at the first command, scrolled to the top.
	    menu.scrollPosition = 0;
	    menu.menuCurrent    = 0;
	    menu.draw();
	}
    }

    public void hideMenu() {
	if (menu.isVisible()) {
	    debug.println(3, "Hiding the menu");
	    menu.setVisible(false);

	    if (lastScreenMode) {
		GraphicsBridge.grabFullScreen(true);
	    }
	}
    }

    public void canvasCommandListenerSet(boolean isCanvasCommandListenerSet)
    {
        this.isCanvasCommandListenerSet = isCanvasCommandListenerSet;
    }

    /**
     * Pop-up menu state and drawing; it reads menuCommands and menuCommandsLLWidth from the
     * enclosing handler, so those arrays must not change shape while it is visible.
     */
    private class Menu {

	private char[] MENU_SCREEN_TITLE = 
	    ToolkitResources.getString("EMULATOR_MENU_TITLE").toCharArray();

	/**
	 * Number prefix per row: index 0 shows 1, index 8 shows 9, and index 9 shows 0, matching the
	 * digit selection in keyPressed.
	 */
	char[] digits = "1234567890".toCharArray();

	boolean visible;
	/**
	 * Index of the first visible row; up and down keep menuCurrent within the listSpace rows
	 * starting here.
	 */
	int scrollPosition;
	int menuCurrent;  // index into menuCommands for currently-selected command
	int menuWidth;
	int menuHeight;
	/**
	 * Layout values filled lazily by calculateOffset; a lineHeight of 0 means not yet computed.
	 */
	int lineHeight;
	int lineStart;
	int listSpace;

        /**
         * Set when a key press acts on the menu, so the matching release is consumed once and not
         * passed on.
         */
        boolean ignoreKeyRelease;
        int ignoredReleasedKey;

	boolean keyReleased(int keyCode) {
	    // The end key hides the menu and signals dismissal but returns false, leaving the release
	    // itself unconsumed.
	    if (isVisible() && keyCode == menuKeys.end) {
                setVisible(false);
                CommandManager.getInstance().signalDismiss();
                return false;
	    }

	    return shouldIgnoreKeyRelease(keyCode);
	}

	void activateKeyPressed() {
	    debug.println(3, "Menu activation key pressed");
            
            if (menuCommands == null) {
                // We should simply never get here when menuCommands == null
                return;
            }
            
	    // Pressing activate on an open menu closes it and swallows its release; on a closed menu
	    // it only signals the command manager.
	    if (isVisible()) {
                setVisible(false);
                setIgnoreKeyRelease(menuKeys.activate);
                CommandManager.getInstance().signalDismiss();
	    } else {
                CommandManager.getInstance().signalInvoke();
	    }
	}

	/**
	 * Handle a keypress, looking for numbers which select commands,
         * as well as keys used for navigation.
	 */
	boolean keyPressed(int keyCode) {
	    debug.println(3, "Key pressed in menu: {0}", keyCode);

	    if (keyCode == menuKeys.up) {
		up();
		return true;
	    } else if (keyCode == menuKeys.down) {
		down();
		return true;
	    } else if (keyCode == menuKeys.select) {
		// Hidden before the command's event is sent, and the select key's release is swallowed.
		setVisible(false);
                setIgnoreKeyRelease(keyCode);
		// This runs only while the menu is visible, but a full-screen menu can be empty, so
		// getCommand is used only when there is an entry at menuCurrent.
		if (menuCurrent < menuCommands.length) {
		    getCommand().sendEvent();
		}
		return true;
	    }

	    // Digit keys are recognised by key name: a name that parses as an integer picks a row, 0
	    // meaning the tenth. Example: name "3" gives index 2. Names that do not parse fall through
	    // to the not-used result.
	    String digitString = 
		KeyboardManager.getInstance().getKeyboardHandler().getKeyName(keyCode);
	    try {
		int digit = Integer.parseInt(digitString);
		int cmdIndex = (digit == 0) ? 9 : digit-1;

		if (cmdIndex < menuCommands.length) {
		    debug.println(3, "Selected command #{0} from the menu", cmdIndex);
		    ignoreNextKeyTyped = true;
		    setVisible(false);
                    setIgnoreKeyRelease(keyCode);
		    menuCommands[cmdIndex].sendEvent();
		    return true;
		}
	    } catch (NumberFormatException nfe) {
	    }

	    debug.println(3, "Key press not used by the command menu");
	    return false;
	}

	/**
	 * One-shot: clears the flag when it consumes the recorded release.
	 */
	boolean shouldIgnoreKeyRelease(int keyCode) {
	    if (ignoreKeyRelease && keyCode == ignoredReleasedKey) {
		ignoreKeyRelease = false;
		debug.println(3, "Ignoring key release {0}", keyCode);
		return true;
	    }
	    return false;
	}

	void setIgnoreKeyRelease(int keyCode) {
	    ignoreKeyRelease  = true;
	    ignoredReleasedKey = keyCode;
	}

	/**
	 * Synchronized on the Menu object, separately from the handler's own lock.
	 */
	synchronized boolean isVisible() {
	    return visible;
	}

	synchronized void setVisible(boolean visible) {
	    debug.println(3, "menu.visible = {0}", String.valueOf(visible));
	    this.visible = visible;
	}

	Command getCommand() {
	    return menuCommands[menuCurrent];
	}

	void down() {
	    debug.println(3, "Move down in menu");

            calculateOffset();

	    // Stops at the last command; moving past the last visible row scrolls by one. Example:
	    // listSpace 6, scrollPosition 0, menuCurrent going from 5 to 6 gives scrollPosition 1.
	    if (menuCurrent < menuCommands.length - 1) {
		menuCurrent++;
		if (menuCurrent >= scrollPosition + listSpace) {
		    scrollPosition++;
		}
		draw();
	    }
	}

	void up() {
	    debug.println(3, "Move up in menu");

            calculateOffset();

	    // Stops at the first command; moving above the first visible row scrolls up by one.
	    if (menuCurrent > 0) {
		menuCurrent--;
		if (menuCurrent < scrollPosition) {
		    scrollPosition--;
		}
		draw();
	    }
	}

        /**
         * Takes the row height from the bold system font's ascent, descent and leading, and counts
         * how many rows fit below the title. Done once, on the first call with lineHeight zero,
         * and needs menuHeight set by draw first. Example: menuHeight 120, lineHeight 15 gives
         * (120-15-3)/15 = 6 rows.
         */
        private void calculateOffset() {
            if (lineHeight == 0) {
                lineHeight = GraphicsBridge.getAscent(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM) +
		    GraphicsBridge.getDescent(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM) +
		    GraphicsBridge.getLeading(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM);

                // Rows start 8 pixels plus the width of one digit to the right, leaving room for
                // the number.
                lineStart = 8 + GraphicsBridge.getCharsWidth(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM, new char[] {'1'});

                listSpace = (menuHeight - lineHeight - 3)/lineHeight;
            }
        }

        void draw() {
	    short[] viewport = new short[4];
            int shadowOffset = 2;

	    // The menu takes at most 150 by 120 pixels and sits in the bottom right corner of the
	    // screen area.
	    menuWidth  = (GraphicsBridge.screenWidth < 150 ?
			  GraphicsBridge.screenWidth : 150);
	    menuHeight = (GraphicsBridge.adornedHeight < 120 ?
			  GraphicsBridge.adornedHeight : 120);

	    viewport[0] = (short) (GraphicsBridge.screenWidth - menuWidth);
	    viewport[1] = (short) (GraphicsBridge.adornedHeight - menuHeight);
	    viewport[2] = (short) menuWidth;
	    viewport[3] = (short) menuHeight;
	    // Top edge of the menu, from which the title and separator are placed.
	    short maxLenc = viewport[1];

            int anchorLeft = 20;

            int anchorHCenter = 17;            

            // Compute scrolling parameters first
	    calculateOffset();

	    // Draw dark edges
	    GraphicsBridge.drawLine(6974058, 0, viewport, 0,
	    	viewport[0], viewport[1], viewport[0], GraphicsBridge.adornedHeight);
            GraphicsBridge.drawLine(6974058, 0, viewport, 0,
	    	viewport[0], viewport[1], GraphicsBridge.screenWidth, viewport[1]);

	    // Draw highlight edges
	    GraphicsBridge.drawLine(16777215, 0, viewport, 0,
	    	viewport[0] + 1, viewport[1] + 1, viewport[0] + 1, GraphicsBridge.adornedHeight);
            GraphicsBridge.drawLine(16777215, 0, viewport, 0,
	    	viewport[0] + 1, viewport[1] + 1, GraphicsBridge.screenWidth, viewport[1] + 1);

            // Fill with background color
	    GraphicsBridge.drawRect(14408703, 0, viewport, 0,
	    	viewport[0] + shadowOffset, viewport[1] + shadowOffset, menuWidth, menuHeight, true,
		0, 0);

	    // Draw menu title
	    GraphicsBridge.drawChars(0, 0, 
		viewport, 0, GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM,
		viewport[0] + menuWidth/2, 
                viewport[1], anchorHCenter, 
		MENU_SCREEN_TITLE);
                        
            // Separator sits one line below the top, under the title; items begin 3 pixels lower.
            int currentTop = maxLenc + lineHeight;

            GraphicsBridge.drawLine(6974058, 0, viewport, 0,
                viewport[0] + shadowOffset, currentTop, GraphicsBridge.screenWidth, currentTop);
            
            GraphicsBridge.drawLine(16777215, 0, viewport, 0,
                viewport[0] + shadowOffset, currentTop + 1, GraphicsBridge.screenWidth, currentTop + 1);

	    // Draw menu items, prefixing the items with numbers
	    // so they can be selected numerically:
            currentTop += 3;
	    for (int i = scrollPosition; i < menuCommands.length; i++) {
		String label;
		Command cmd = menuCommands[i];
	     
                // Uses the long label only when its measured width is smaller than the viewport
                // width minus lineStart plus 2. Example: width 150 and lineStart 15 give 137, so a
                // long label 120 wide is shown.
                if (viewport[2] - lineStart + 2 > menuCommandsLLWidth[i]) {
                    label = cmd.longLabel;
                } else {
                    label = cmd.label;
                }

		// Numbers are drawn only when every command can be picked with a single digit.
		if (menuCommands.length <= 10) {
		    GraphicsBridge.drawChars(0, 0, 
			viewport, 0, GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM,
			viewport[0] + shadowOffset, currentTop, 
			anchorLeft, new char[] { digits[i] });
		}

		// The selected row is drawn bold on a filled bar, its text offset 2 pixels; other rows are
		// plain.
		if (i == menuCurrent) {
		    // Draw the currently-selected command
		    // with highlighted colors
		    GraphicsBridge.drawRect(0,
			0, viewport, 0,
                        viewport[0] + lineStart, currentTop, 
                        GraphicsBridge.screenWidth, lineHeight, 
			true, 0, 0);
		    GraphicsBridge.drawChars(16777215, 0, 
			viewport, 0, GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM,
			viewport[0] + lineStart + 2, currentTop, 
			anchorLeft, label.toCharArray());
		} else {
		    GraphicsBridge.drawChars(0, 0, 
			viewport, 0, GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_PLAIN, GraphicsBridge._SIZE_MEDIUM,
			viewport[0] + lineStart, currentTop, 
			anchorLeft, label.toCharArray());

		}

		currentTop += lineHeight;
	    }

	    // Update vertical scrollbar:
            int thumbPos, thumbProp;
            // Thumb values are percentages, and all rows fitting gives a full thumb. Example: 12
            // commands, 6 visible rows, scrollPosition 3 gives position 3*100/6 = 50 and
            // proportion 6*100/12 = 50.
            if (menuCommands.length <= listSpace) {
                thumbPos = 100;
                thumbProp = 100;
            } else {
                thumbPos = scrollPosition * 100 / (menuCommands.length - listSpace);
                thumbProp = listSpace * 100 / menuCommands.length;
            }
            GraphicsBridge.setVerticalScroll(thumbPos, thumbProp);

	    // Refreshes from the menu's top-left corner to the screen's right and bottom edges.
	    GraphicsBridge.refresh(viewport[0], viewport[1],
				   GraphicsBridge.screenWidth, GraphicsBridge.adornedHeight);
	    
        }
    }
}
