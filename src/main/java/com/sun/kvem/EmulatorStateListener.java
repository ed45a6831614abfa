/*
 * Callback given the device state object when that state changes.
 */
package com.sun.kvem;

public interface EmulatorStateListener {
    
    void notifyStateChanged(DeviceStateSpi state);
    
}
