package com.sun.kvem.externalevents;

/**
 * Implemented by classes that want to be notified when the system
 * generates a vmUp event.
 */
public interface VmUpEventListener {
    /**
     * No event data is passed, so implementers must look up any state they need themselves.
     */
    public void notifyVmUpEvent();
}
