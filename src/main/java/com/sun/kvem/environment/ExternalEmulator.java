package com.sun.kvem.environment;

/**
 * An emulator that can be stopped from outside while it runs
 * (see EmulatorInvoker.terminateEmulator).
 */
public interface ExternalEmulator extends Emulator {

    /**
     * Stops the running emulator.
     */
    public void terminate();
}
