package com.sun.kvem.environment;

import java.io.IOException;

/**
 * Provides actions for emulator.
 */
public interface EmulatorAction {

    /**
     * Returns the display name for this action.  Will be used as 
     * the label for GUI components that invoke this action.  Since
     * this is part of the API, the string should not internalized.
     * Instead, the caller should perform any localization necessary. 
     */
    public String getDisplayName();

    /**
     * Run method. 
     */
    public void run() throws IOException;
}
