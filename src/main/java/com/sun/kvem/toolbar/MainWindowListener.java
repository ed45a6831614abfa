/*
 * Routes a close request on the main window to the action handler's exit call, and dismisses any
 * open Swing menus when the window loses focus.
 */
package com.sun.kvem.toolbar;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.MenuSelectionManager;

class MainWindowListener extends WindowAdapter {

    private final MainWindow.WindowConstructor windowConstructor;

    MainWindowListener(final MainWindow.WindowConstructor windowConstructor) {
        this.windowConstructor = windowConstructor;
    }

    public void windowClosing(final WindowEvent e) {
        windowConstructor.mainWindow.actionHandler.exit();
    }

    public void windowDeactivated(final WindowEvent e) {
        // Clears the application-wide menu selection path, so menus open at deactivation are
        // closed.
        MenuSelectionManager.defaultManager().clearSelectedPath();
    }

}
