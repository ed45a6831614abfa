package com.sun.kvem.midp;

import com.sun.kvem.KeyEventHandler;

import java.awt.event.InputEvent;

/**
 * A command menu is a transient window that temporarily intercepts keypad
 * and repaint events. It is used to display the menu when the menu key is
 * pressed, and when HIRLs are highlighted.
 */
public interface CommandMenu extends KeyEventHandler {
    
    boolean keyPressed(int keyCode, InputEvent event);

    boolean keyReleased(int keyCode, InputEvent event);

    boolean isVisible();

    /**
     * Draws the command menu.
     */
    void draw();

    /**
     * Returns a command menu that does nothing. This menu is returned
     * when there is no command for a HIRL or soft button
     */
    public static final CommandMenu NULL_MENU = new CommandMenu() {
        // This menu returns false for every key event and for isVisible, and draw does nothing.
        // Callers can use it where no real menu exists instead of null.
        public boolean keyPressed(int keyCode, InputEvent event) {
            return false;
        }

        public boolean keyReleased(int keyCode, InputEvent event) {
            return false;
        }

        public boolean keyRepeated(int keyCode, InputEvent event) {
            return false;
        }

        public boolean keyTyped(char ch, InputEvent event) {
            return false;
        }

        public boolean isVisible() {
            return false;
        }

        public void draw() {}
    };
}
