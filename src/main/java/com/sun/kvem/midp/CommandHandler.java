package com.sun.kvem.midp;

import com.sun.kvem.KeyEventHandler;

/**
 * Interface used for handling MIDP commands.
 */
public interface CommandHandler extends KeyEventHandler {
    /*
     * The system property that determines which class
     * to load.  Default is <code>DefaultCommandHandler</code>.
     */
    final public static String COMMAND_HANDLER_PROPERTY =
        "command.handler";

    /**
     * The default class to load.
     */
    final public static String DEFAULT_COMMAND_HANDLER =
        "com.sun.kvem.midp.DefaultCommandHandler";

    /**
     * Shows the menu with the Commands.
     */
    void showMenu();

    /**
     * Hides the menu with the Commands.
     */
    void hideMenu();

    /**
     * Called when new commands are set. 
     *
     * @param commands new Commands that are set.
     */
    void setCommands(Command[] commands);

    /**
     * Checks if Screen is used.
     */
    boolean isUsingScreen();

    /**
     * Grab's the Focus or Releases it.
     *
     * @param f if <code>true</code> - grab 
     *          if <code>false</code> - release.
     */
    public void grabFullScreen(boolean f);

    /**
     * Called whenever the command listener of Canvas is set. 
     * Used to adjust the internal state of the handler, so we
     * know, when its time to allow for TAB releasing the Focus (only in a 
     * canvas that listens for the Command events is TAB allowed to 
     * release the Focus).
     *
     * @param f set it a Canvas has a command listener
     */
    public void canvasCommandListenerSet(boolean f);
}
