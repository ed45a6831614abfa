package com.sun.kvem;

/**
 * Lets the bridge set up and tear down the platform window views around the KVM run.
 */
public interface KVMDeviceInterface {

    /**
     * Initializes the interface to the system specific  window views.
     *
     */
    public void initializeWindowSystem();

    /**
     * Finalizes the interface to the system specific window views.
     *
     */
    public void finalizeWindowSystem();

}
