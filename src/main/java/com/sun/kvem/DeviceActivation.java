/*
 * Single method taking a boolean to set activation with a lock.
 */
package com.sun.kvem;

public interface DeviceActivation {
 
    void setActiveWithLock(boolean value);
    
}
