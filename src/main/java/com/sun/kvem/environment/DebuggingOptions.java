package com.sun.kvem.environment;

import com.sun.kvem.util.ToolkitResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all the information about the debugging mode.
 */
public class DebuggingOptions {
    private boolean debugMode; // Enable debugging mode
    /**
     * Server mode is on by default. The other flags start false, the ports 0 and the host null.
     */
    private boolean serverMode = true; // Message connection mode
    private boolean suspendMode; // Suspend mode
    private int debuggingPort; // Port to use for debugging and status
    private String debuggingHost; // Host running debugger
    /**
     * Set by Debugger.start from a free-port search. It is separate from debuggingPort, which is
     * used for KDP client connections.
     */
    private int kvmPort; // Port to use for the actual debugging session

    /**
     * Sets the debugging mode. If true then the KVM will startup in a
     * mode that allows the attachment of a debugger.
     *
     * @param debug  new debugging mode
     */
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    /**
     * Determine whether debugMode is on.
     *
     * @return <code>true</code> if is debug mode is <code>on</code>, else
     *         <code>false</code>
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sets the message connection mode.
     *
     * @param mode  server mode
     */
    public void setServerMode(boolean mode) {
        this.serverMode = mode;
    }

    /**
     * Gets the message connection mode.
     *
     * @return <code>true</code> if server mode is <code>on</code>, else
     *         <code>false</code>
     */
    public boolean isServerMode() {
        return serverMode;
    }

    /**
     * Suspend mode is enabled.
     *
     * @param mode  suspend mode
     */
    public void setSuspendMode(boolean mode) {
        this.suspendMode = mode;
    }

    /**
     * Determine whether suspendMode is on.
     *
     * @return <code>true</code> if suspend mode is <code>on</code>, else
     *         <code>false</code>
     */
    public boolean isSuspendMode() {
        return suspendMode;
    }

    /**
     * Sets the port number used to communicate with KDP server.
     *
     * @param port  debugging port
     */
    public void setDebuggingPort(int port) {
        // Accepts 1024..65535, so 80 and 65536 both throw. On rejection the stored port is left
        // unchanged.
        if (port < 1024 || port >= 65536) {
            String msg = ToolkitResources.format("UEI_DEBUG_PORT_RANGE", port);
            throw new IllegalArgumentException(msg);
        }

        this.debuggingPort = port;
    }

    /**
     * Gets the port number used to listen for KDP client connections.
     *
     * @return debugging port
     */
    public int getDebuggingPort() {
        return debuggingPort;
    }

    /**
     * Sets the host running debugger.
     *
     * @param host  debugging host
     */
    public void setDebuggingHost(String host) {
        this.debuggingHost = host;
    }

    /**
     * Gets the host running debugger.
     *
     * @return debugging host
     */
    public String getDebuggingHost() {
        return debuggingHost;
    }

    /**
     * Sets the KVM port number used by KDP server instance.
     *
     * @param port  KVM port number to this debugging configuration
     */
    public void setKvmPort(int port) {
        this.kvmPort = port;
    }

    /**
     * Gets the KVM port number.
     *
     * @return KVM port number
     */
    public int getKvmPort() {
        return kvmPort;
    }

    /**
     * Return arguments to be passed to emulator.
     *
     * @return arguments to be passed to emulator
     */
    public String[] getEmulatorArguments() {
        // kvmPort must already be set. With kvmPort 2800 the result is {"-debugger", "-port",
        // "2800"}. Outside debug mode the result is an empty array, never null.
        if (debugMode) {
            List args = new ArrayList();

            args.add("-debugger");

            args.add("-port");
            args.add(String.valueOf(kvmPort));

            return (String[]) args.toArray(new String[0]);
        }

        return new String[0];
    }
}
