package com.sun.kvem.extension;

/**
 * An adapter class for receiving emulator events.
 * The methods in this class are empty. This class exists as
 * convenience for creating listener objects.
 */
public class EmulatorAdapter implements EmulatorListener {

    /**
     * Method is invoked when an emulator session started.
     */
    public void sessionStarted(EmulatorEvent evt) {
    }

    /**
     * Method is invoked when an emulator session ended.
     */
    public void sessionEnded(EmulatorEvent evt) {
    }

    /**
     * Method is invoked when emulation execution started.
     */
    public void executionStarted(EmulatorEvent evt) {
    }

    /**
     * Method is invoked when emulation execution ended.
     */
    public void executionEnded(EmulatorEvent evt) {
    }

    /**
     * Method is invoked when a midlet started.
     */
    public void midletStarted(EmulatorEvent evt) {
    }

    /**
     * Method is invoked when a midlet ended.
     */
    public void midletEnded(EmulatorEvent evt) {
    }
}
