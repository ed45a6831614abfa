package com.sun.kvem;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Screen update policy that collects dirty areas and repaints them
 * periodically at the configured refresh rate.
 */
public class PeriodicFaceUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {

    protected static transient Logger LOGGER = Logger.getLogger(PeriodicFaceUpdatePolicy.class);

    /** The refresh rate within the range of {@link #faceRefreshRateRange}. */
    private int faceRefreshRate;
    /**
     * Element 0 is the minimum rate and element 1 the maximum, both in Hz; start() fills them and
     * setFaceRefreshRate checks against them.
     */
    private int[] faceRefreshRateRange = new int[2];
    /**
     * Milliseconds between update attempts, derived as 1000 / faceRefreshRate; at 30 Hz this is 33
     * ms, at 1 Hz it is 1000 ms.
     */
    private int sleepTime;

    /** A dirty clip that is accumulated until the next 'refresh'. */
    private final Rectangle updateClip = new Rectangle();
	private Screen screen;

    public static final String DISPLAY_REFRESH_RATE = "screen.refresh.rate";
    public static final String DISPLAY_REFRESH_RATE_RANGE = "screen.refresh.rateRange";

    /** Creates a new instance of PeriodicFaceUpdatePolicy */
    public PeriodicFaceUpdatePolicy(Screen screen) {
    	this.screen = screen;
    	start();
    }
    
    /**
     * Creates a policy without a screen and without starting the updater.
     */
    public PeriodicFaceUpdatePolicy() {
    }
    
    public void setScreen(Screen screen) {
    	this.screen = screen;
    }

    /**
     * Requires a non-null screen. Each call starts another updater thread that loops forever and
     * is never stopped.
     */
    private void start() {
        /* Pixel scale of the screen */
        final Dimension pixelSize = screen.getPixelSize();

        /**
         * The runnable responsible for updating the face with the right dirty
         * rectangle (updateClip).
         */
        final Runnable updater = new Runnable() {
            public void run() {
                /*
                 * Scale the dirty clip to component pixels, repaint it and
                 * reset the clip.
                 */
            	synchronized(updateClip) {
            		// The clip is kept in screen pixels and scaled to component pixels here; with
            		// a pixel size of 2x3, a clip of (1,1,4,4) becomes (2,3,8,12).
            		screen.updateComponent(updateClip.x * pixelSize.width,
            				updateClip.y * pixelSize.height, 
            				updateClip.width * pixelSize.width,
            				updateClip.height * pixelSize.height);
            		// Resetting to an empty rectangle inside the lock makes the next updateFace
            		// call replace the clip instead of merging with an area already painted.
            		updateClip.setBounds(0,0,0,0);
            	}
            }
        };

        // The value is expected as "min,max"; without a comma, indexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException, which is not caught here.
        String faceRefreshRateRangeStr = Device.getProperty(DISPLAY_REFRESH_RATE_RANGE, "1,30");
            
        try {
            faceRefreshRateRange[0] = Integer.parseInt(faceRefreshRateRangeStr.substring(0, faceRefreshRateRangeStr.indexOf(',')).trim());
        } catch (NumberFormatException nfe) {
            // Only a non-numeric minimum falls back to 1; the maximum is parsed separately and can
            // still succeed.
            faceRefreshRateRange[0] = 1;
        }
        
        try {
            faceRefreshRateRange[1] = Integer.parseInt(faceRefreshRateRangeStr.substring(faceRefreshRateRangeStr.indexOf(',') + 1,
                                                                                         faceRefreshRateRangeStr.length()).trim());
        } catch (NumberFormatException nfe) {
            faceRefreshRateRange[1] = 30;
        }
        
        // The range must be filled first, because the rate is accepted only inside it and the
        // configured rate defaults to the maximum. A configured rate outside the range leaves
        // faceRefreshRate at 0 and sleepTime at 0, so the loop runs without pausing.
        setFaceRefreshRate(Device.getIntegerProperty(DISPLAY_REFRESH_RATE, faceRefreshRateRange[1]));
        
        /*
         * Start a thread that waits sleepTime ms before attempting to update
         * the face graphics.
         */
        new Thread(new Runnable() {
            public void run() {
                // The loop has no exit; an interrupt is logged and the loop continues.
                while (true) {
                    try {
                        /*
                         * Sleep before updating so the face is not updated
                         * faster than the configured refresh rate.
                         */
                        Thread.sleep(sleepTime);

                        /*
                         * Only update when there is a dirty area. The update
                         * itself runs outside the lock, since the updater
                         * acquires it on the event thread.
                         */
                        boolean dirty;
                        synchronized(updateClip) {
                            // An empty or zero-sized clip means nothing is pending, so no
                            // event-thread work is queued.
                            dirty = updateClip.width > 0 && updateClip.height > 0;
                    	}
                        if (dirty) {
                            // Blocking until the repaint finishes keeps this thread from queuing a
                            // new update before the previous one has cleared the clip.
                            SwingUtilities.invokeAndWait(updater);
                        }
                    } catch (InterruptedException ie) {
                    	LOGGER.warn(ie, ie);
                    } catch (InvocationTargetException ite) {
                    	LOGGER.warn(ite, ite);
                    }
                }
            }
        }, "Periodic Display Updater").start();
    }

    /**
     * This method adds the given area to the dirty clip that will be
     * repainted on the next refresh.
     * 
     * @param x
     *            The image's x-coordinate of the portion of the image that has
     *            changed.
     * @param y
     *            The image's y-coordinate of the portion of the image that has
     *            changed.
     * @param width
     *            The changed image's width.
     * @param height
     *            The changed image's height.
     */
    public void updateFace(int x, int y, int width, int height) {
        synchronized (updateClip) {
            // A zero width or height is treated as "no pending area", so the new area replaces it
            // instead of being merged with stale coordinates.
            if (updateClip.width != 0 && updateClip.height != 0) {
                final int x1 = Math.min(updateClip.x, x);
                final int y1 = Math.min(updateClip.y, y);
                // The union is computed from far edges, e.g. a clip (0,0,10,10) plus (5,5,10,10)
                // gives (0,0,15,15).
                final int x2 = Math.max(updateClip.x + updateClip.width, x + width);
                final int y2 = Math.max(updateClip.y + updateClip.height, y + height);
    
                updateClip.x = x1;
                updateClip.y = y1;
                updateClip.width = x2 - x1;
                updateClip.height = y2 - y1;    
            } else {
                updateClip.setBounds(x,y,width,height);
            }
        }
    }

    /**
     * Marks the whole face as dirty.
     */
    public void updateFace() {
    	// Uses the face pixel size, not the display pixel size; the area is scaled again by the
    	// pixel size when repainted.
    	Dimension dim = screen.getFacePixelSize();
    	
        updateFace(0, 0, dim.width, dim.height);
    }

    /**
     * Observer callback: every change drawn into observed graphics only grows the dirty clip;
     * painting happens on the next periodic tick.
     */
    public void update(ObservableGraphics changedImage, int x, int y, int width, int height) {
    	updateFace(x, y, width, height);
    }

    /**
     * This method returns the entire range of refresh rates, in Hz, that the
     * locally defined Face supports. The minimum refresh rate is element 0. The
     * maximum refresh rate is element 1.
     * 
     * @return The entire range of supported refresh rates in Hz.
     */
    public int[] getFaceRefreshRateRange() {
        // Returns the internal array itself, so a caller writing to it changes the bounds used by
        // setFaceRefreshRate.
        return faceRefreshRateRange;
    }

    /**
     * This method sets the current refresh rate to 'faceRefreshRate', within
     * the range of {@link #faceRefreshRateRange}. The call will return the
     * current refresh rate if the rate is outside the acceptable range.
     * 
     * @param faceRefreshRate
     *            Sets the refresh rate of the face in Hz.
     * @return The current refresh rate in Hz.
     */
    public int setFaceRefreshRate(int faceRefreshRate) {
        // A rate of 0 is accepted only if the minimum is 0 or below, and would then divide by zero
        // in the next lines.
        if (faceRefreshRate >= faceRefreshRateRange[0] &&
            faceRefreshRate <= faceRefreshRateRange[1]) {
                
                // Rate and sleep time are changed together under the clip lock so
                // getFaceRefreshRate never sees one without the other.
                synchronized (updateClip) {
                    this.faceRefreshRate = faceRefreshRate;                
                    this.sleepTime = 1000 / faceRefreshRate;
                }
        }

        // An out-of-range request leaves the previous rate untouched and returns it.
        return this.faceRefreshRate;
    }
    
    /**
     * Return the refresh rate.
     * 
     * @return Returns the refresh rate.
     */
    public int getFaceRefreshRate() {
        synchronized (updateClip) {
            return faceRefreshRate; 
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Reads the rate without the lock, so the value may be slightly stale.
        return "[PeriodicFaceUpdatePolicy, refresh rate = "
                + faceRefreshRate + "rateRange = (" + faceRefreshRateRange[0]
                + " - " + faceRefreshRateRange[1] + ")]";
    }
}
