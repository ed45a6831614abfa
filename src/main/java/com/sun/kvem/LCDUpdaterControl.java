/*
 * Runs a thread that reads lines from standard input. It parses each line as frames per second and
 * passes it to the screen's periodic face update policy. It stops at end of input or at a line
 * that is exactly "*".
 */
package com.sun.kvem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** 
  * This class is responsible for responding to user input
  * in order to adjust the LCD refresh rate.
  */
class LCDUpdaterControl implements Runnable {

    public static void start() {
	new Thread(new LCDUpdaterControl(), "LCD Updater").start();
    }

    public void run() {
	String s = "";
	InputStream is = System.in;
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	// The screen's policy must be a PeriodicFaceUpdatePolicy; otherwise the cast throws and the
	// thread ends.
	ScreenImpl.PeriodicFaceUpdatePolicy fup =
	    (ScreenImpl.PeriodicFaceUpdatePolicy)
	    Screen.getInstance().getScreenUpdatePolicy();
	int fps;

	try { 
	    while ((s = reader.readLine()) != null && !s.equals("*")) {
		System.out.println("Read user string: " + s);
		// A line that is not a number throws NumberFormatException, which is not caught here.
		fps = Integer.parseInt(s);
		System.out.println("Setting fps = " +
		    fup.setFaceRefreshRate(fps));
	    }
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
	System.out.println("Finished LCDUpdaterControl");
    }

}
