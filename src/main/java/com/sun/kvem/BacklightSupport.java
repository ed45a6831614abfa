/*
 * Turns a device backlight on or off and exposes a default timeout constant.
 */
package com.sun.kvem;

public interface BacklightSupport {
    int DEFAULT_BACKLIGHT_TIMEOUT = 2000;

    void setBacklight(boolean on);
}
