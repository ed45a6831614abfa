package com.sun.kvem.environment;

import java.util.Properties;

/**
 * Emulator interface. An implementation of this class must provide a
 * default (no argument) constructor. The object returned by such 
 * constructor is registered as an event listener with an event generation
 * UI.
 */
public interface Emulator {
    /**
     * Emulator is started by calling its <code>run</code> method with
     * the specified properties and command line arguments.
     *
     * @param properties global properties. An application is run
     * by this method as a part of its normal lifecycle.
     */
    public int run(Properties properties, String[] argv);

}
