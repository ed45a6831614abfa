package com.sun.kvem.extension;

/**
 * Interface for classes that allow listeners to register for emulator events.
 */
public interface EmulatorEventGenerator {

    /**
     * Register a listener for emulator events.
     * @param el EmulatorListener to register.
     */
    void addEmulatorListener(EmulatorListener el);

    /**
     * Remove a listener's registration.
     * @param el EmulatorListener to remove.
     */
    void removeEmulatorListener(EmulatorListener el);
}
