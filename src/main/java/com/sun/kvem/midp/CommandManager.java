package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.KeyEventHandler;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The CommandManager class is used to delegate all the Command and
 * Menu handling to the CommandHandler implementation provided
 * by the actual rendering environment.
 * <p>
 * The CommandManager class implements KeyEventHandler such that
 * it can intercept the Key assigned to the menu.
 *
 */
public class CommandManager implements KeyEventHandler {
    private static final Debug debug = Debug.create(CommandManager.class);

    /**
     * Must stay above the static initializer below, which calls getInstance(); declared after it,
     * the handler would be set on a null reference.
     */
    private static CommandManager instance = new CommandManager();

    // These are commands used to signal MIDP
    private static final Command invokeCommand
            = new Command("INVOKE", null, 0, 0, -1, false);
    private static final Command dismissCommand
            = new Command("DISMISS", null, 0, 0, -2, false);
    /**
     * Shared by closeCommandSet_ as the empty result and as the toArray type template. With length
     * 0, toArray always allocates a new array, so this one is never written.
     */
    private static final Command emptyCommandArray[] = new Command[0];

    /**
     * You don't need to instantiate CommandManagers.  Use
     * {@link #getInstance}.
     */
    protected CommandManager() {
    }

    /**
     * Returns the command manager.
     *
     * @return the singleton CommandManager
     */
    public static CommandManager getInstance() {
        return instance;
    }

    /**
     * Method to allow direct access from VideoScreenBridge. Yetto determine
     * if this is the best way or not.
     *
     * @param labels labels of the command to add
     * @param type command type
     * @param priority command priority
     * @param index command index
     */
    public static void addCommand(String labels, String longLabels,
            int type, int priority, int index, boolean enable) {
        // The level check skips building the concatenated message when level 3 is off.
        if (debug.level(3)) {
            debug.println(3, "addCommand: labels=({0}), type={1}, priority=" +
                priority + ", id=" + index, labels + ", " + longLabels, type);
        }
        
        if (instance != null) {
            Command command = new Command(labels, longLabels,
                                          type, priority, index, enable);
            // Commands are only buffered here and reach the handler on the next closeCommandSet.
            instance.addCommand(command);
        }
    }

    /**
     * Method to allow direct access from VideoScreenBridge. Yetto determine
     * if this is the best way or not.
     */
    public static void closeCommandSet() {
        debug.trace(3);
        if (instance != null) {
            instance.closeCommandSet_();
        }
    }

    /**
     * Show the command menu.
     */
    public static void showMenu() {
        // The media hook runs first. Any Throwable from it, including one wrapped in
        // InvocationTargetException, is logged so the handler's menu is still shown.
        if (instance != null && instance.commandHandler != null) {
            try {
                if (showMenuMethod != null) {
                    // Null target because the reflected method is static.
                    showMenuMethod.invoke(null, zeroLengthArray);
                }
            } catch (Throwable ex) {
                debug.exception(1, ex);
            }
            instance.commandHandler.showMenu();
        }
    }

    /**
     * Hide the command menu.
     */
    public static void hideMenu() {
        if (instance != null && instance.commandHandler != null) {
            instance.commandHandler.hideMenu();
        }
    }

    /**
     * Show incoming call, yetto gracefully ignore if the capability is not
     * implemented.
     */
    public static void showInComingCall() {
        // Needs a command handler even though only the media hook is called.
        if (instance != null && instance.commandHandler != null) {
            try {
                if (showInComingCallMethod != null) {
                    showInComingCallMethod.invoke(null, zeroLengthArray);
                }
            } catch (Throwable ex) {
                debug.exception(1, ex);
            }
        }
    }

    /**
     * Determine if the command handler is busy rendering or drawing;
     * otherwise repaint() may lead to unpredicted result, actually crash
     * KVEM.
     */
    public static boolean canUseScreen() {
        // Without a handler nothing can be drawing, so the screen counts as free.
        if (instance != null && instance.commandHandler != null) {
            return !instance.commandHandler.isUsingScreen();
        }
        return true;
    }

    /**
     * These initializers run in textual order before the static block below. Moved after it, they
     * would reset the loaded methods to null.
     */
    private static Method showMenuMethod = null;
    private static Method showInComingCallMethod = null;
    private static Object zeroLengthArray [] = new Object[0];

    static {
        // Load VideoScreenBridge class, and invoke the appropriate
        // showMenu()
        try {
            // Reflection lets this class load when the media class is absent. Then both methods
            // stay null and the hooks are skipped. If only the second lookup fails, showMenuMethod
            // is still kept.
            Class cls = Class.forName("com.sun.kvem.mma.VideoScreenBridge");
            showMenuMethod = cls.getMethod("showMenu", new Class[0]);
            debug.println(1, "Loaded MMA method {0}", showMenuMethod);

            showInComingCallMethod = cls.getMethod("showInComingCall", new Class[0]);
            debug.println(1, "Loaded MMA method {0}", showInComingCallMethod);

        } catch (Exception ignore) {
            debug.exception(1, ignore);
        }

        String handlerClassName = Device.getProperty("command.handler",
            "com.sun.kvem.midp.DefaultCommandHandler");

        try {
            debug.println(1, "Loading command handler\n  {0}",
                handlerClassName);
            // Requires an accessible no-argument constructor. On any caught failure commandHandler
            // stays null, so the static helpers do nothing and key methods return false.
            CommandHandler commandHandler = (CommandHandler)
                Class.forName(handlerClassName).newInstance();
            CommandManager.getInstance().setCommandHandler(commandHandler);
        } catch (ClassNotFoundException ex) {
            System.err.println("Command handler class '" +
                handlerClassName + "' not found");
        } catch (IllegalAccessException ex) {
            System.err.println("Cannot access no-argument constructor" +
                "for command handler class '" + handlerClassName + "'");
        } catch (InstantiationException ex) {
            System.err.println("Cannot instantiate command handler class '" +
                handlerClassName + "'");
        } catch (ClassCastException ex) {
            System.err.println("Class '" + handlerClassName +
                "' does not implement " + CommandHandler.class);
        }
    }

    /**
     * The command handler that is used to delegate the actual
     * command handling to.
     */
    private CommandHandler commandHandler;

    public void setCommandHandler(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    public CommandHandler getCommandHandler() {
        return commandHandler;
    }

    /**
     * keyPressed
     *
     * The CommandManager ignores key code -32768 and
     * delegates all others to the command handler ( if any )
     *
     * @param        keyCode int
     * @param        e InputEvent
     * @return       boolean
     */
    public boolean keyPressed(int keyCode, InputEvent e) {
        debug.println(3, "Key {0} pressed", keyCode);
        boolean result = false;
        // Key code -32768 never reaches the handler. False means the key was not consumed,
        // including when there is no handler.
        if (commandHandler != null && keyCode != -32768) {
            result = commandHandler.keyPressed(keyCode, e);
            if (result) {
                debug.println(3, "Key {0} was handled by the command handler",
                    keyCode);
            }
        } // if
        return result;
    }

    public boolean keyReleased(int keyCode, InputEvent e) {
        boolean result = false;
        if (commandHandler != null && keyCode != -32768) {
            result = commandHandler.keyReleased(keyCode, e);
            if (result) {
                debug.println(3, "Key {0} was handled by the command handler",
                    keyCode);
            }
        } // if
        return result;
    }

    public boolean keyRepeated(int keyCode, InputEvent e) {
        boolean result = false;
        if (commandHandler != null && keyCode != -32768) {
            result = commandHandler.keyRepeated(keyCode, e);
        } // if
        return result;
    }

    /**
     * No -32768 filter here because the argument is a char.
     */
    public boolean keyTyped(char keyChar, InputEvent e) {
        boolean result = false;
        if (commandHandler != null) {
            result = commandHandler.keyTyped(keyChar, e);
            if (result) {
                debug.println(3, "KeyTyped {0} was handled by the command "
                    + "handler", (Character) keyChar);
            }
        } // if
        return result;
    }

    /**
     *  The list of commands for adding - calling closeCommandSet will
     *  add these to the command handler.
     */
    private List commandList = new ArrayList();

    private void addCommand(Command command) {
        commandList.add(command);
    }

    private void closeCommandSet_() {
        if (commandHandler != null) {
            Command[] commands;
            // An empty set still reaches the handler, clearing its commands.
            if (commandList.size() == 0) {
                commands = emptyCommandArray;
            } else {
                // A new array is handed over, so the handler keeps valid contents after the list
                // is cleared below.
                commands = (Command[]) commandList
                        .toArray(emptyCommandArray);
            }
            commandHandler.setCommands(commands);
            // Without a handler the list is not cleared, and commands keep accumulating across
            // calls.
            commandList.clear();
        }
    }

    public void grabFullScreen(boolean flag) {
        // Requires a command handler; unlike the static helpers there is no null check.
        commandHandler.grabFullScreen(flag);
    }

    public void signalInvoke() {
        debug.println(3, "Signal MIDP");
        invokeCommand.sendEvent();
    }

    public void signalDismiss() {
        debug.println(3, "Signal MIDP");
        dismissCommand.sendEvent();
    }

    /**
     * Tells MIDP that the handler's own menu was shown (invoke) or hidden (dismiss).
     */
    public void signal() {
        if (commandHandler != null && commandHandler.isUsingScreen()) {
            signalInvoke();
        } else {
            signalDismiss();
        }
    }

    /**
     * A Canvas has installed (or removed) a Listener;
     * passes this on to the command handler.
     */
    public static void canvasCommandListenerSet(boolean canvasThisListener) {
        if (instance != null && instance.commandHandler != null) {
            instance.commandHandler.canvasCommandListenerSet(canvasThisListener);
        }
    }

    /**
     * Task we run when the show/hide menu code has to be run within
     * the context of the AWT event handling thread.
     */
    private static class ShowHideMenuTask implements Runnable {
        private boolean show;

        /**
         * Shares the task's lock with run, so a parameter write and a run never overlap.
         */
        public synchronized void setParams(boolean show) {
            this.show = show;
        }

        public synchronized void run() {
            if (show) {
                CommandManager.showMenu();
            } else {
                CommandManager.hideMenu();
            }
        }
    }

    private static ShowHideMenuTask showHideMenuTask;

    /**
     * Blocks until the menu is shown or hidden on the event dispatch thread. Must not be called
     * from that thread, where invokeAndWait throws an Error. Interruption and exceptions from the
     * task are dropped, and the call returns normally.
     */
    public static void synShowHideMenu(boolean show) {
        if (showHideMenuTask == null) {
            showHideMenuTask = new ShowHideMenuTask();
        }
        showHideMenuTask.setParams(show);
        try {
            SwingUtilities.invokeAndWait(showHideMenuTask);
        } catch (InterruptedException ex) {
        } catch (InvocationTargetException ex) {
        }
    }
}
