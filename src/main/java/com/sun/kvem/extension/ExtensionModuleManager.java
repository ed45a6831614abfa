package com.sun.kvem.extension;

/**
 *  Interface which extensons can use to communicate with Emulator.
 */

public interface ExtensionModuleManager extends EmulatorEventGenerator
{
    /**
     * Adds the EmulatorListener to receive events
     * @param el listener to add
     */
    public void addEmulatorListener(EmulatorListener el);


    /**
     * Removes the EmulatorListener from the listeners list
     * @param el  listener to remove
     */
    public void removeEmulatorListener(EmulatorListener el);

}
