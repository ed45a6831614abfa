package com.sun.kvem;

import java.awt.Shape;

/**
 * Implementations also supply the skin images, since this extends DeviceSkin.
 */
public interface DeviceStateSpi extends DeviceSkin {
    
    void repaintNow(Shape rectangle);
    
    /**
     * Paired with deactivateInputState; getInputState reports the result.
     */
    void activateInputState(int state);
    
    void deactivateInputState(int state);
    
    int getInputState();
    
    /**
     * A given button has been pressed and should go to a depressed state.
     * 
     * @param button the Object with UI awareness of the button pressed
     */
    void buttonPressed(Object button);
    
    /**
     * A given button is no longer pressed and should be considered released.
     * 
     * @param button the Object with UI awareness of the button released
     */
    void buttonReleased(Object button);
    
    /**
     * Get the UI-level orientation of the device in question.
     * 
     * @return the UI-level orientation of the device
     */
    Orientation getOrientation();
    
    /**
     * Get some UI-level object which may be queried for the active screen
     * in cases where multiple screens may exist or may be elided.
     * 
     * @return some Object with UI-aware functionality which can be queried for
     *      screen-specific details
     */
    Object getPrimaryScreen();
    
    /**
     * Get the current set of supported orientations.
     * 
     * @return the current set of supported orientations
     */
    SupportedOrientations getSupportedOrientations();
    
    /**
     * Get the device "autoscale" factor.
     * 
     * @return the scale factor of the device
     */
    double getAutoScale();
    
}
