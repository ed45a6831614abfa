/*
 * Lets a device state's indicator and backlight be set through one interface.
 */
package com.sun.kvem;

public interface EMDeviceStateMBean {
    void setNetworkIndicatorVisibility(boolean visible);
    void setBacklight(boolean state);
}
