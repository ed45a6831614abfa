package com.sun.kvem;

import java.awt.event.InputEvent;
import java.util.StringTokenizer;

public abstract class AbstractButton extends Button {
    protected KeyEventHandler keyEventHandler;

    public void setKeyEventHandler(KeyEventHandler handler) {
        this.keyEventHandler = handler;
    }

    /**
     * Sets the triggers for the button. This method can be called multiple
     * times to add more triggers to the button.
     *
     * @param triggerListAsString a string containing a list of triggers, separated by
     *                            spaces, tabs, commas or semicolons
     */
    public void setActivators(String triggerListAsString) {
        // Any run of spaces, tabs, commas or semicolons separates entries, so "A, B;C" yields
        // three triggers. Each call adds to the existing triggers rather than replacing them.
        StringTokenizer st = new StringTokenizer(triggerListAsString, " \t,;");
        while (st.hasMoreTokens()) {
            addKeyCodeTrigger(parseActivatorKeyCode(st.nextToken()));
        }
    }

    @Override
    protected void handleKeyPressed(InputEvent event) {
        // Without a handler, presses and releases are dropped. The handler gets this button's own
        // code and character, not data from the AWT event.
        if (keyEventHandler != null)
            keyEventHandler.keyPressed(isDeviceKey(), vmKeyCode(),
                    keyChar());
    }

    @Override
    protected void handleKeyReleased(InputEvent event) {
        if (keyEventHandler != null)
            keyEventHandler.keyReleased(isDeviceKey(), vmKeyCode(),
                    keyChar());
    }

    /**
     * @return the character that is represented by this button
     */
    protected abstract char keyChar();

    /**
     * @return the virtual machine key code that is represented by this button
     */
    protected abstract int vmKeyCode();

    /**
     * @return true if this button is a device key
     */
    protected abstract boolean isDeviceKey();
}
