package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.tools.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A listener for notifications from the {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge socket bridging machinery}.
 */
public final class SstcpBridgeManager implements BridgeManager,
        Runnable {
    /** used to get log() callback service and communicate state transitions */
    SerialProxy proxy;
    /** TCP/IP port the bridges connect to */
    int tcpPort;
    /** SSTCP port on which incoming connections are accepted */
    int sstcpPort;
    /** prefix used for all logging statements to put in context */
    String logPrefix;
    /**
     *  active bridges, each open on a separate {@code SerialSocket}.
     */
    Hashtable bridges = null;
    /** the serial server socket on which we listen for incoming connections to bridge */
    private SerialServerSocket sstcpListener;
    /** indicates that the listen loop is active, {@code false} once {@code stopListening()} has been called */
    boolean running = false;
    /** the thread my running listen loop is running in */
    Thread listenThread;

    /** size of buffer used to pump data between streams */
    int bufferSize = 1024;

    /**
     * Creates a new bridge manager, listening for incoming connections on the
     * SSTCP port and bridging them to the TCP/IP port.
     *
     * @param sstcpPort SSTCP port on which connections are accepted.
     * @param tcpPort TCP/IP port the bridges connect to.
     * @param parentProxy points to the proxy object used for coordinating port usage
     * @throws IOException rethrows {@code IOException} encountered when trying to create SerialServerSocket.
     */
    public SstcpBridgeManager(int sstcpPort, int tcpPort, SerialProxy parentProxy)
            throws IOException {
        this.proxy = parentProxy;
        this.sstcpPort = sstcpPort;
        this.tcpPort = tcpPort;
        logPrefix = "[SSTCP:" + sstcpPort + "->TCP:" + tcpPort + "]  ";

        bridges = new Hashtable();
        // Opened in the constructor, so a failure surfaces to the caller as an IOException and no
        // thread is started.
        sstcpListener = new SerialServerSocket(getSstcpStream(), this.sstcpPort);
        log("serial server socket opened on port " + this.sstcpPort, 2);
        log("new SSTCP -> TCP bridge manager created from " + this.sstcpPort + " to " + this.tcpPort, 2);
        startListening();
    }

    /** Starts the listening thread.*/
    public final void startListening() {
        log("starting listen loop", 0);
        running = true;
        // start a thread to read incoming connection requests and bridge them
        listenThread = new Thread(this, "ListeningThread");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /** Stops the listening thread.*/
    @Override
    public final void stopListening() {
        log("stopping listen loop", 0);
        // Clearing the flag first lets the loop treat the resulting accept failure as a shutdown.
        running = false;
        listenThread.interrupt();
    }

    /** Logs the disconnect notification.*/
    @Override
    public final void notifyDisconnected() {
        log("ODCLBM: notifyDisconnected", 3);
    }

    /** Closes all the active bridges.*/
    @Override
    public final synchronized void closeAllBridges() {
        log("ODCLBM: closing all bridges", 2);

        // closeBridge removes entries during this walk; Hashtable key enumerations tolerate that.
        for (Enumeration sbe = bridges.keys(); sbe.hasMoreElements();) {
            closeBridge((SstcpBridge) sbe.nextElement());
        }
        log("ODCLBM: all bridges closed", 0);
    }


    /** Closes the server socket, usually to cancel an active call to accept().*/
    @Override
    public final void closeServerSocket() {
        // Closing the listener is what unblocks accept() in the run loop.
        try {
            if (sstcpListener != null) {
                sstcpListener.close();
            }
        } catch (IOException closeError) {
            log("error closing SSTCP server socket on port " + sstcpPort, 3);
            log(closeError.toString(), 3);
        }
    }

    /**
     * The guts of the listen loop, which waits for incoming connections and opens bridges
     * to them.
     */
    @Override
    public final void run() {
        // Unlike the TCP manager, one listener serves all passes and each accepted serial socket
        // becomes a bridge.
        while (running) {
            SerialSocket conn = null;
            try {
                conn = sstcpListener.accept();
                log("SerialToSocketBridgeManager connection received from KVM."
                        + sstcpPort, 3);
                openBridge(conn);
            } catch (IOException ioe) {
                if(conn != null){
                    try {
                        conn.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                // An IOException while running is logged and the loop retries at once on the same
                // listener.
                if (running) {
                    log("IOException in SerialToSocketBridgeManager.run()", 3);
                    log(ioe.toString(), 3);
                } else {
                    log("socket closed in shutdown, exiting listen loop", 0);
                }
            }
        }
        // The listener is closed once when the loop ends, whether or not closeServerSocket()
        // already closed it.
        if (sstcpListener != null) {
            try {
                sstcpListener.close();
            } catch (IOException e1) {
            }
        }

        log("SerialToSocketBridgeManager run() done!", 0);
    }

    /** helper method to prefix proxy log messages */
    @Override
    public void log(String message, int level) {
        proxy.logMessage(logPrefix + message, level);
    }

    /**
     * Creates a bridge around the specified serial socket.
     *
     * @param socket the accepted connection
     */
    private final void openBridge(SerialSocket socket) {
        log("SerialToSocketBridgeManager openBridge() around " +
                socket.toString(), 2);
        try {
            SstcpBridge bridge = new SstcpBridge(socket, bufferSize, this);
            log("SerialToSocketBridgeManager bridge created", 0);
            // The bridge maps to its serial socket so closeBridge can close the socket from the
            // bridge alone.
            bridges.put(bridge, socket);
        } catch (BridgeCreationException bce) {
            // A bridge that failed to build is not tracked, so its socket is closed here.
            try {
                socket.close();
            } catch (IOException ignore) {
                log("error closing socket on unconstructed bridge", 3);
                log(ignore.toString(), 3);
            }
        }
    }


    /**
     * Removes the specified bridge from the active bridges, disconnecting it
     * and closing its socket.
     *
     * @param b the bridge to close
     */
    @Override
    public final void closeBridge(ProxyConnection b) {
        log("SerialToSocketBridgeManager closing bridge: " + b.hashCode(), 2);
        // Disconnect always runs; the socket is closed and removed only if the bridge is
        // registered.
        b.disconnect();
        SerialSocket socket = (SerialSocket) bridges.get(b);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log("SerialToSocketBridgeManager error closing socket on bridge " + b.hashCode(), 3);
                log(e.toString(), 3);
            }
            bridges.remove(b);
        }
    }

    /**
     * Builds a {@code XmlElement} from the status information and logs that the
     * request to send it is ignored.
     *
     * @param errorCode the error code
     * @param message information about the error
     */
    @Override
    public final void sendErrorMessage(OutputStream toClient, String errorCode, String message) {
        XmlElement client = new XmlElement("status");
        client.setAttribute("code", errorCode);
        if (message != null) {
            client.setAttribute("info", message);
        }
        // Nothing is written to toClient; the element only appears in the log.
        log("SerialToSocketBridgeManager ignoring request to send error message: " + client, 3);
    }

    /**
     * Reports the value to the proxy as sent bytes.
     *
     * @param count the value to report
     */
    @Override
    public final synchronized void addSentBytes(int count) {
        proxy.addSentBytes(count);
    }


    /**
     * Reports the value to the proxy as received bytes.
     *
     * @param count the value to report
     */
    @Override
    public final synchronized void addReceivedBytes(int count) {
        proxy.addReceivedBytes(count);
    }

    /**
     * Only refreshes the proxy GUI.
     */
    @Override
    public final void refreshGui() {
    	proxy.refreshGui();
    }

    /**
     * Only resets the proxy GUI.
     */
    @Override
    public final void resetGui() {
    	proxy.resetGui();
    }

    /**
     * Returns the port the bridges of this manager connect to.
     * @return the tcpPort
     */
    @Override
    public final int getPort() {
        // For this direction the bridges' far end is the TCP port.
        return tcpPort;
    }

    /**
     * @return the sstcpStream
     */
    @Override
    public final SerialSocketController getSstcpStream() {
        return proxy.getSstcpController();
    }
}
