package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * This interface abstracts notion of Screen, it is for internal usage.
 * 
 */
public interface ScreenImage {
    /**
     * The Emulator screen size.
     * 
     * @return The Emulator screen size.
     */
    public Dimension getDimension();
    
    /**
     * Return the filter to apply to this screen's image.
     */
    public Filter getFilter();
    
    /**
     * Returns image which can be painted directly on platform Display.
     * 
     * @return image which can be painted directly on platform Display.
     */
    public BufferedImage getFaceImage();
    
    /**
     * This method updates the specified area in this image, their width is specified by width and height variables.
     * See screen size documents to definitions of 'screen image' and 'display' sizes.
     *
     * @param x the X coordinate of the upper-left corner of the area to be updated
     * @param y the Y coordinate of the upper-left corner of the area to be updated
     * @param width the width of the area
     * @param height the height of the area
     */
    public void update(int x, int y, int width, int height);
    
    /**
     * The platform's method for drawing to the display's image.
     * 
     * @return Graphics that can be drawn into the display image.
     */
    public ObservableGraphics getGraphics();
    
    /**
     * Called by the View after it's finished rotating the screen.
     */
    public void notifyScreenRotated(Orientation o);
    
    /**
     * Switch Screen into the full screen mode.
     * 
     * @param fullScreenMode <code>true</code> if the Screen is in the full screen mode
     */
    public void setFullScreenMode(boolean fullScreenMode);

    /**
     * This method repaints all image. 
     */
    public void updateFace();
    
    /**
     * Check if the platform supports touch screen events.
     * @return true if touch events are supported
     */
    public boolean isTouch();
    
    /**
     * Check if this screen supports reporting of mouse moved events in full screen mode.
     * 
     * @return true if the screen supports reporting of mouse moved events, false otherwise.
     */
    public boolean isEventOnMouseMove();

    /**
     * Checks if platform supports color.
     * @return true if color is supported
     */
    public boolean isColor();
    
    /**
     * Returns screen state.
     * @return screen state
     */
    public ScreenState getScreenState();
    
    /**
     * Set the id for this screen.
     */
    public void setScreenId(int i);
}
