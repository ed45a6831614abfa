/*
 * Combines the network indicator and backlight operations into one management interface.
 */
package com.sun.kvem;

public interface EMDeviceMBean extends NetworkIndicatorSupport, BacklightSupport {

}
