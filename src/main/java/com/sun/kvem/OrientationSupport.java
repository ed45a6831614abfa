/*
 * Records a requested and an active orientation and logs each assignment at debug level. The
 * active orientation starts at NORMAL and the requested one starts at null.
 */
package com.sun.kvem;

import org.apache.log4j.Logger;

public class OrientationSupport {
    
    private static final Logger LOGGER = Logger.getLogger(OrientationSupport.class);
    private Orientation requestedOrientation;
    private Orientation activeOrientation = Orientation.NORMAL;
    
    public OrientationSupport() {
        
    }
    
    public void setRequestedOrientation(final Orientation orientation) {
        LOGGER.debug("requested orientation " + orientation);
        this.requestedOrientation = orientation;
    }
    
    public void setActiveOrientation(final Orientation orientation) {
        LOGGER.debug("active orientation " + orientation);
        this.activeOrientation = orientation;
    }
    
    /**
     * Returns true whatever orientations have been recorded.
     */
    public boolean isOrientationChangeCompleted() {
        return true;
    }
    
}
