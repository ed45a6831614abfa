package com.sun.kvem.environment;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Used to check whether the specific port can be used and find the first
 * available (free) port if requested port is already used.
 */
public class SocketLocator {
    private static final Debug debug = Debug.create(SocketLocator.class);

    public boolean isPortAvailable(int port)
    {
        try {
            // Binding and closing at once only shows that the port was free at that moment. Port 0
            // always binds, and a port outside 0-65535 throws an uncaught
            // IllegalArgumentException.
            final ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return true;
        } catch( IOException ioe ) {
            debug.println(2, "Exception {0} when trying to use port {1}", ioe, port);
            return false;
        }
    }
    
    /** 
     * Finds spare (free) port starting from the specified "requested port".
     *
     * @param requestedPort the port to start searching from.
     * @return the first free port number starting from <code>requestedPort</code>.
     */
    public int findFreePort(int requestedPort) {
        int     allocatedPort = requestedPort;

        // There is no upper bound, so past 65535 the bind throws out of this method.
        for (; !isPortAvailable(allocatedPort); allocatedPort++) {
        }
        debug.println(1, "Port {0} is available ({1} was requested)", allocatedPort, requestedPort);
        
        return allocatedPort;
    }

}
