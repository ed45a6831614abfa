/*
 * Acts as both the MIDlet entry point and the hub the other screens reach through the static
 * instance. They use it for the Display, the texture, the labels and the latest average frame
 * rate. startApp loads the texture, checks that the M3G class exists, and then either shows a demo
 * or shows an alert. loadDemo creates a fresh Demo canvas on each call. quitApp ends the MIDlet
 * and clears the instance.
 */
package com.sonyericsson.javatest.mobile3d;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Mobile3D extends MIDlet {

	/**
	 * Set by the constructor and cleared by quitApp. After quitApp, getInstance returns null.
	 */
	public static Mobile3D instance = null;
	/**
	 * Written on every demo frame and read when the statistics page is built.
	 */
	private String averageFpsString;
	
	DemoBase displayable = null;

	// Static visual elements
	private String stringExit = "Exit";
	public String stringAppName = "Mobile3D Demo";
	
	private String stringNotSupported = "This device does not support Mobile 3D Graphics API.";
	private String stringErrorLoading = "Error loading images.";
	
	// definitions
	private String stringClass3D = "javax.microedition.m3g.Graphics3D";
	
	// Texture image
    private Image imageTexture;
    

    /**
     * Returns false after showing an alert, and startApp then stops.
     */
    private boolean loadImages() {
        try {
            imageTexture = Image.createImage("/textures/sonyericsson64.png");
            return true;
        } catch (Exception e) {
            new AlertClass().showAlert(stringNotSupported);
            return false;
        }
    }
    
    public static Mobile3D getInstance() {
        return instance;
    }
	/**
	 * Load demo
	 */
	public static void loadDemo() 
	{
		// Each call builds a new canvas, which sets up its scene and starts its own timer.
		Demo demo = new Demo();
		Display.getDisplay(instance).setCurrent(demo);
	}
		
	/**
	 * Quit application
	 */
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public Mobile3D() {
		instance = this;
	}
	
	public void destroyApp(boolean unconditional) {	
	}

	
	public String getAverageFpsString() {
		return averageFpsString;
	}

	public void pauseApp() {
	}

	public void setAverageFpsString(String averageFpsString) {
		this.averageFpsString = averageFpsString;
	}

	public void startApp() {
        // The texture must be loaded before any Demo exists, because Demo's applyAppearance reads
        // it.
        if (!loadImages()) return;

        if (checkSystemCompatibility()) {
            loadDemo();
        } else {
            new AlertClass().showAlert(stringNotSupported);
        }
	}
	
	/**
	 * AlertClass to be used to show error message.
	 */
	public class AlertClass implements CommandListener {
		/**
		 * An inner class, so it can use the outer label, destroyApp and notifyDestroyed.
		 */
		private Command exitCommand = new Command(stringExit, Command.EXIT, 1);
		
		public void commandAction(Command c, Displayable s) {
			if (c == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
			}
		}
		public void showAlert(String messageString) {
			Alert alert = new Alert(stringAppName);
			// With FOREVER the alert stays until its Exit command is chosen.
			alert.setTimeout(Alert.FOREVER);
			alert.setString(messageString);
			alert.addCommand(exitCommand);
			alert.setCommandListener(this);
	
			Display.getDisplay(instance).setCurrent(alert);
		}
	}
	
	/**
	 * Checks whether Mobile 3D API is supported on the device.
	 * 
	 * @return true if API is supported
	 */
	private boolean checkSystemCompatibility() {
		// forName throws when the class is missing, and the catch turns that into false.
		try {
			// try to find the M3G class
			Class.forName(stringClass3D);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Getter for texture image
	 * @return Texture Image
	 */
	public Image getImageTexture()
	{
	    return imageTexture;
	}
	

    /**
     * Getter for app title
     * @return String
     */
	public String getStringAppName() {
		return stringAppName;
	}
    public String getStringExit() {
        return stringExit;
    }
}
