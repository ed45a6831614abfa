package com.sun.kvem.mma;

import com.sun.kvem.Screen;
import com.sun.media.content.video.mpeg.MpxPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Player;

/**
 * Plays the Java logo animation video. The animation is only played
 * the first time that startup is called.
 */
public class JavaLogo {
    /** Single instance of this class */
    private static JavaLogo instance;
    /** Lock used to coordinate JavaLogo animation */
    private static Object playLock = new Object();
    /** Play lock condition variable */
    private static boolean donePlaying = false;
    /** Timeout (in ms) on the whole wait for the animation */
    private static final int timeout = 20000;
    /** Single use of this object */
    private static boolean runFirst = true;
    
    /**
     * Play the java logo once.
     */
    public int startup(Screen s, String logoFile) {
	// If already run, ignore call
	if (!runFirst) {
	    // Only the first call plays. Later calls return 1 without doing anything.
	    return 1;
	}

	runFirst = false;
	
	// Now we can set up our video stuff
	File javalogo = new File(logoFile);
	DataSource ds;
	
	try {
	    InputStream is = new FileInputStream(javalogo);
	    // available() serves as the content length, and chunks are copied 64000 bytes at a time.
	    ds = new com.sun.kvem.mma.DataSource(is, "video/mpeg",
				    is.available(), 64000, "mpeg");
	} 
	catch (Exception e) {
	    return 0;
	}
	    
	// The whole file is copied to the temp file before the player is given its name.
	ds.waitUntilDataAvailable();
	
	// Set the LCDUIComponent to the display config
	LCDUIRenderer.setLCDUIComponent(s.getComponent());
	LCDUIRenderer u = new LCDUIRenderer();
	// The player reads from the temp file path, not from the original file.
	Player p = new MpxPlayer(ds.getFileName(), u);
	u.setPlayer(p);
	
	u.setEnabled(true, true);
	u.setVisible(true, true);
	u.setBounds(s.getFaceBoundsInComponent());

	try {
	    p.setSource(ds);  
	} 
	catch (Exception e) {
	    return 0;
	}
	
	p.realize(); // No error handling.

	addEOMListener(p);

	p.start();

	// Returns after EndOfMediaEvent, after the timeout, or when interrupted.
	waitForAnimationEnd();
	
	return 1;
    }


    private void waitForAnimationEnd() {
	// Wait for the end of the media
	synchronized (playLock) {
	    // donePlaying is never reset, which matches the single play.
	    long deadline = System.currentTimeMillis() + timeout;
	    while (!donePlaying) {
		long left = deadline - System.currentTimeMillis();
		if (left <= 0) {
		    break;
		}
		try {
		    playLock.wait(left);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    break;
		}
	    }
	}
    }

    private void addEOMListener(Player p) {
	p.addControllerListener(new ControllerListener() {
		public void controllerUpdate(ControllerEvent ce) {
		    if (ce instanceof EndOfMediaEvent) {
			synchronized (playLock) { 
			    donePlaying = true;
			    playLock.notify();
			}
		    }
		}
	    });
    }
}
