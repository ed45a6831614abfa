package com.sun.kvem;

/**
 * Receives notification of VM rotation.
 */
public interface VMRotationListener {
    
    /**
     * Like EmulatorRotationListener, but also receives the source of the change.
     */
    void notifyRotationChanged(Object source, Orientation orientation);
    
}
