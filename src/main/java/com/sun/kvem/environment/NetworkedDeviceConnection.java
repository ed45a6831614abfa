/*
 * Represents a device reached over the network by host name, with one port for remoting and one
 * for the debugger. Each connection request opens a new socket stream to the matching port and
 * passes it through registerConnection. initKDP starts a debugger proxy aimed at the device's
 * debugger port and blocks until that proxy's thread ends.
 */
package com.sun.kvem.environment;

import java.io.File;

public class NetworkedDeviceConnection extends DeviceConnection {
    String hostName;
    private int remotingPort;
    private int debuggerPort;
    private ProfileConfiguration config;
    
    public NetworkedDeviceConnection(ProfileConfiguration cfg, String address, int remotingPort, int debuggingPort) {
        hostName = address;
        this.remotingPort = remotingPort;
        this.debuggerPort = debuggingPort;
        this.config = cfg;
    }
    
    public StreamConnection getDebuggerConnection() {
        return registerConnection(new SocketStreamConnection(hostName, debuggerPort));
    }
    
    public StreamConnection getRemotingConnection() {
        return registerConnection(new SocketStreamConnection(hostName, remotingPort));
    }
    
    /**
     * Always reports 0, whatever the device's state.
     */
    public int getReturnCode() {
        return 0;
    }
    
    public void initKDP(String classpath, int port) {
        LaunchingOptions options = new LaunchingOptions();
        // Ports below 1024 or above 65535 throw IllegalArgumentException here, before any proxy
        // thread starts.
        options.setDebuggingPort(port);
        options.setClassPath(classpath);
        
        // The debug API classes are listed ahead of the caller's class path.
        String newCP = new ProfileEnvironment().getDebugAPIClassPath(this.config) + File.pathSeparator + classpath;
        System.out.println("KDP CP: " + newCP);
        Runnable kdpCreator = (Runnable) (new KDP(new File(KDP_CLASS_PATH)).
                create(options, debuggerPort, hostName, newCP));
        Thread t = new Thread(kdpCreator);
        
        t.start(); 
        try {
            // Blocks the caller until the proxy's Runnable returns; an interrupt ends the wait
            // early and is not retried.
            t.join();
        } catch (InterruptedException e) {
            // ignore
         }
    }
    
}
