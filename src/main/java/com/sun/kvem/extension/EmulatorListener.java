package com.sun.kvem.extension;

/**
 * Interface for listener that reacts to emulator events.
 */
public interface EmulatorListener {

    /**
     * Method is invoked when an emulator session started.
     */
    void sessionStarted(EmulatorEvent evt);

    /**
     * Method is invoked when an emulator session ended.
     */
    void sessionEnded(EmulatorEvent evt);

    /**
     * Method is invoked when emulation execution started.
     */
    void executionStarted(EmulatorEvent evt);

    /**
     * Method is invoked when emulation execution ended.
     */
    void executionEnded(EmulatorEvent evt);

    /**
     * Method is invoked when a midlet started.
     */
    void midletStarted(EmulatorEvent evt);

    /**
     * Method is invoked when a midlet ended.
     */
    void midletEnded(EmulatorEvent evt);
}
