package com.sonyericsson.javatest.mobile3d;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.Graphics3D;

public class InfoPage extends Form implements CommandListener {
	private Command exitCommand = new Command("Return", Command.EXIT, 1);

	/**
	 * Constructor, catalog all system / graphics capabilities here.
	 * @param title Title of the info screen
	 */
	public InfoPage(String title) {
		super(title);
		// The average is stored by each painted frame; before any demo frame it is null and shows
		// as "null".
		append("Average FPS: " + Mobile3D.getInstance().getAverageFpsString() + "\r\n");
		append("\r\n3D device capabilities: \r\n");
		Hashtable systemInformation = getSystemInformation();
		Enumeration keys = systemInformation.keys();
		// Hashtable key order is not defined, so the capability lines can appear in any order.
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			append(key.toString() + ": "
					+ systemInformation.get(key).toString() + "\r\n");
		}
		// Add exit command
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * Returns to the main menu on the exit command.
	 */
	public void commandAction(Command c, Displayable s) {
		// Only the Return command leads back; the menu is rebuilt and shown from scratch.
		if (c == exitCommand) {
			DemoBase.displayMenu();
		}
	}


	/**
	 * Just a small helper class function to catalog all graphics capabilities
	 * of the machine, just to have a hand when needed.
	 * 
	 * @return Hashtable containing all the different values
	 */
	public Hashtable getSystemInformation() {
		return Graphics3D.getProperties();
	}

}
