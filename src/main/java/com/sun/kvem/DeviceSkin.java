package com.sun.kvem;

import java.awt.image.BufferedImage;

/**
 * Access to the device skin images.
 */
public interface DeviceSkin {
    
    /** Get the highlighted skin image. */
    BufferedImage getHighlightedImage();
    
    /** Get the pressed skin image. */
    BufferedImage getPressedImage();
    
    /** Get the default device image. */
    BufferedImage getDefaultSkin();
    
}
