package com.sun.midp.odd;

/**
 * Defines constants used in ODT
 */
public class ODTConstants {

    /**
     * Disable instances creation
     */
    private ODTConstants() {
    }
    
    /**
     * Name of system property containing port number used by debugger
     * (actually, debugger proxy) to connect to per session debugger host
     * (emulator).
     */
    public static final String PROP_DEBUGGER_PORT =
        "com.sun.midp.debugger.port";

    /**
     * Name of system property containing port number used for remoting (re-routing)
     * communications between ODD and ODT host.
     */
    public static final String PROP_REMOTING_PORT =
        "com.sun.midp.remoting.port";

}
