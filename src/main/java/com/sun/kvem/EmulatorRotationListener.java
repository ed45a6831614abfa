/*
 * Callback given the new orientation when the device rotation changes.
 */
package com.sun.kvem;

public interface EmulatorRotationListener {
    
    void notifyRotationChanged(Orientation orientation);
    
}
