/*
 * Builds the main menu and shows it at once. It offers three entries, run, statistics and exit,
 * and dispatches on the selected index. Its exit label comes from the Mobile3D instance during
 * class initialization, so that instance must exist before Menu is first used.
 */
package com.sonyericsson.javatest.mobile3d;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class Menu implements CommandListener {

    Display display = null;

    TextBox input = null;

    List menu = null;

    static final Command selectCommand = new Command("Select", Command.ITEM, 3);

    static final Command backCommand = new Command("Back", Command.BACK, 0);

    /**
     * Read once, when the class is initialized. Mobile3D.getInstance must return the running
     * MIDlet at that moment.
     */
    static final String menuLabelExit = Mobile3D.getInstance().getStringExit();

    static final String menuLabelRun = "Run Demo";
    
    static final String menuLabelStatistics = "View statistics";

    /**
     * Constructor
     */
    public Menu() {
        /*
         * Create menu */
        this.menu = new List(Mobile3D.getInstance().getStringAppName(), List.IMPLICIT);
        // Entries are appended in order. An exception from any icon load skips every entry after
        // it.
        try {
            menu.append(menuLabelRun, Image.createImage("/icons/icon9.png"));
            menu.append(menuLabelStatistics, Image.createImage("/icons/icon_info.png"));
            menu.append(menuLabelExit, Image.createImage("/icons/icon7.png"));
        } catch (Exception e) {
            System.err.println("Menu images not found!");
        }
        menu.addCommand(selectCommand);
        // Selecting an item fires selectCommand to this listener.
        menu.setSelectCommand(selectCommand);
        /*
         * default cursor */
        menu.setSelectedIndex(0, true);
        menu.setCommandListener(this);

        /*
         * Show menu on screen */
        Display.getDisplay(Mobile3D.getInstance()).setCurrent(menu);
    }

    public void commandAction(Command command, Displayable displayable) 
    {
        // Handling depends on the selected row, not on the command. Indices 0, 1 and 2 follow the
        // append order above.
        switch (menu.getSelectedIndex()) {
        case 0:
            Mobile3D.loadDemo();
            break;
        case 1:
        	viewInfo();
            break;
        case 2:
            Mobile3D.quitApp();
            break;
      }
    }

    /**
     * A new InfoPage is built each time, so it shows the average stored most recently.
     */
    public void viewInfo() {
		InfoPage infoPage = new InfoPage("Information");
		Display.getDisplay(Mobile3D.getInstance()).setCurrent(infoPage);
    }

}
