package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.tools.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A listener for notifications from the {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge socket bridging machinery}.
 */
public final class TcpBridgeManager implements BridgeManager,
        Runnable {
    /** used to get log() callback service and communicate state transitions */
    SerialProxy proxy;
    /** local TCP/IP port on which incoming connections are accepted */
    int localPort;
    /** SSTCP port on which the signal from the KVM is awaited */
    int sstcpPort;
    /** prefix used for all logging statements to put in context */
    String logPrefix;
    /**
     *  active {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge socket bridges}, each
     * open on a separate {@code Socket}.
     */
    Hashtable bridges = null;
    /** the {@code ServerSocket} on which we listen for incoming connections to bridge */
    private ServerSocket serverSocket;
    /** the serial server socket on which we wait for the signal from the KVM */
    private SerialServerSocket sstcpListener;
    /** indicates that the listen loop is active, {@code false} once {@code stopListening()} has been called */
    boolean running = false;
    /** the thread my running listen loop is running in */
    Thread listenThread;

    /** size of buffer used to pump data between streams */
    int bufferSize = 1024;

    /**
     * Creates a new bridge manager, which waits for a signal on the SSTCP port and then
     * opens {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge Socket bridges}
     * to connections made to the local TCP/IP port.
     *
     * @param localPort TCP/IP port on which connections are accepted.
     * @param sstcpPort SSTCP port on which the signal is awaited.
     * @param parentProxy points to the proxy object used for coordinating port usage
     */
    public TcpBridgeManager(int localPort, int sstcpPort, SerialProxy parentProxy) {
        // Starts the listen thread before returning, so every field the run loop reads must be
        // assigned above that call.
        this.proxy = parentProxy;
        this.localPort = localPort;
        this.sstcpPort = sstcpPort;
        logPrefix = "[TCP:" + localPort + "->SSTCP:" + sstcpPort + "]  ";

        bridges = new Hashtable();
        log("new KDWP bridge manager created from " + localPort + " to " + sstcpPort, 2);
        // Starting the thread here means a subclass-free caller gets a live manager with no
        // separate start step.
        startListening();
    }

    /** Starts the listening thread.*/
    public final void startListening() {
        log("starting listen loop", 0);
        running = true;
        // start a thread to read incoming connection requests and bridge them
        listenThread = new Thread(this);
        // Daemon, so an idle listen loop never keeps the JVM alive on its own.
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /** Stops the listening thread.*/
    @Override
    public final void stopListening() {
        log("stopping listen loop", 0);
        // Clearing the flag first lets an exception caused by the close or interrupt be logged as
        // a shutdown rather than an error.
        running = false;
        listenThread.interrupt();
    }

    /** Logs the disconnect notification.*/
    @Override
    public final void notifyDisconnected() {
        log("KDWPBM: notifyDisconnected", 3);
    }

    /** Closes all the active bridges.*/
    @Override
    public final synchronized void closeAllBridges() {
        log("KDWPBM: closing all bridges", 2);
        // Closing a bridge removes it from the table while the keys are enumerated; this holds
        // because Hashtable enumerations are not fail-fast.
        for (Enumeration sbe = bridges.keys(); sbe.hasMoreElements();) {
            closeBridge((SocketBridge) sbe.nextElement());
        }
        log("KDWPBM: all bridges closed", 2);
    }


    /** Closes the serverSocket, usually to cancel an active call to accept().*/
    @Override
    public final void closeServerSocket() {
        // Closing the server socket makes a blocked accept() throw, which is how the listen loop
        // is unblocked from another thread.
        try {
            if (serverSocket != null) {
                log("KdwpBridgeManager close of TCP/IP server socket on port " + localPort, 3);
                serverSocket.close();
            }
        } catch (IOException closeError) {
            log("error closing TCP/IP server socket on port " + localPort, 3);
            log(closeError.toString(), 3);
        }
    }

    /**
     * The guts of the listen loop, which waits for incoming connections and opens bridges
     * to them.
     */
    @Override
    public final void run() {
        // Each pass waits for one SSTCP signal, then accepts exactly one TCP connection; the
        // signal socket itself carries no data and is closed straight away.
        while (running) {
			sstcpListener = null;
			SerialSocket socket = null;
			try {
				log("KdwpBridgeManager waiting for signal from KVM on port "
						+ sstcpPort + " ...", 3);
				// A failure to open or accept on the SSTCP port ends the loop for good, unlike a
				// TCP failure, which retries.
				sstcpListener = new SerialServerSocket(getSstcpStream(), sstcpPort);
                socket = sstcpListener.accept();
				log("KdwpBridgeManager signal received from KVM."
						+ sstcpPort, 3);
			} catch (IOException ioe) {
				log("KdwpBridgeManager[1] caught exception: " + ioe,
						3);
				log("KdwpBridgeManager failed to open SSTCP port: "
						+ sstcpPort + ". Exiting run loop.", 3);
				return;
			} finally {
				if(socket != null){
					try {
						socket.close();
					} catch (IOException e) {
						// ignored
					}
				}
				if(sstcpListener != null){
					try {
						sstcpListener.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
            Socket connection = null;
            // A fresh server socket is opened for every connection and closed in the finally
            // block, so the TCP port is only bound while a signal is pending.
            serverSocket = null;

            try {
                log("KdwpBridgeManager creating TCP/IP server socket on port " + localPort + " ...", 0);
                serverSocket = new ServerSocket(localPort);
                log("KdwpBridgeManager TCP/IP server socket opened on port " + serverSocket.getLocalPort(), 3);
            } catch (IOException ioe) {
                log("KdwpBridgeManager[2] caught exception: " + ioe, 3);
                // Binding failures, such as the port already in use, loop back and wait for the
                // next SSTCP signal.
                continue;
            }

            try {
                connection = serverSocket.accept();
                InetAddress remoteAddress = connection.getInetAddress();

                // open connections up for localhost only
				if(!(remoteAddress.equals(InetAddress.getLocalHost())
						|| remoteAddress.equals(InetAddress.getByName("127.0.0.1")))){
					connection.close();
					serverSocket.close();
					log("external connection from "
							+ remoteAddress + " rejected", 3);
					continue;
				}

                // proxy state 0 or 3: not connected
                if ((proxy.getConnectionState() == 0)
                        || (proxy.getConnectionState() == 3)) {
                    connection.close();
                    serverSocket.close();
                    log("KdwpBridgeManager closing connection from " +
                            remoteAddress + ", proxy state = DISCONNECTED.", 3);
                    continue;
                } else if (proxy.getConnectionState() == 1) {
                    // wait until the connection is ready or the proxy drops back to state 0 or 3
                    while (!proxy.isConnectionReady() && (proxy.getConnectionState() != 0)
                            && (proxy.getConnectionState() != 3)) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            log("Interrupted while waiting for startup connection", 3);
                        }
                    }
                    // A drop back to state 0 or 3 while waiting aborts here.
                    if ((proxy.getConnectionState() == 0)
                            || (proxy.getConnectionState() == 3)) {
                        connection.close();
                        serverSocket.close();
                        log("KdwpBridgeManager closing connection from " +
                                remoteAddress + ", proxy state = DISCONNECTED.", 3);
                        continue;
                    }
                }

                log("KdwpBridgeManager new bridge created around " +
                        connection.toString(), 2);
                // The bridge owns the accepted socket from here; the finally block closes only the
                // server socket.
                openBridge(connection);
            } catch (IOException ioe) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                // An IOException after stopListening() is the expected result of
                // closeServerSocket() and is logged quietly.
                if (running) {
                    log("IOException in KdwpBridgeManager.run()", 3);
                    log(ioe.toString(), 3);
                } else {
                    log("socket closed in shutdown, exiting listen loop", 0);
                }
            } finally {
            	if(serverSocket != null){
	                try {
	                    serverSocket.close();
	                } catch (IOException e) {
	                    // ignored
	                }
            	}
            }
        }
        log("KdwpBridgeManager run() done!", 0);
    }

    /** helper method to prefix proxy log messages */
    @Override
    public void log(String message, int level) {
        // Every message carries the port pair prefix so logs from several managers can be told
        // apart.
        proxy.logMessage(logPrefix + message, level);
    }

    /**
     * Creates a {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge SocketBridge} to the specified Socket.
     *
     * @param socket the accepted connection
     */
    private final void openBridge(Socket socket) {
        log("KdwpBridgeManager openBridge() around " +
                socket.toString(), 3);
        try {
            SocketBridge bridge = new SocketBridge(socket, bufferSize, this);
            log("KdwpBridgeManager bridge created", 0);
            // The bridge is the key and its socket the value, so closeBridge can find the socket
            // from the bridge alone.
            bridges.put(bridge, socket);
        } catch (BridgeCreationException bce) {
            // A bridge that failed to build is never stored, so its socket must be closed here or
            // it would stay open.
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
        log("KdwpBridgeManager closing bridge: " + b.hashCode(), 3);
        // Disconnects the bridge even when it is not in the table, but the socket is closed and
        // removed only when it is.
        b.disconnect();
        Socket socket = (Socket) bridges.get(b);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log("KdwpBridgeManager error closing socket on bridge " + b.hashCode(), 3);
                log(e.toString(), 3);
            }
            bridges.remove(b);
        }
    }

    /**
     * Builds a {@code XmlElement} from the status information and logs that the
     * request to send it is ignored.
     *
     * @param toClient the direction of communication required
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
        // No bytes are written to toClient; the element is built only to show the message in the
        // log.
        log("KdwpBridgeManager ignoring request to send error message: " + client, 1);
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
     * Triggers a GUI refresh on the proxy; no SSTCP state is touched here.
     */
    @Override
    public final void refreshGui() {
    	proxy.refreshGui();
    }

    /**
     * Resets the proxy GUI; no SSTCP resource is closed here.
     */
    @Override
    public final void resetGui() {
    	proxy.resetGui();
    }

    /**
     * Returns the port the bridges of this manager connect to.
	 * 
     * @return the sstcpPort
     */
    @Override
    public final int getPort() {
        // For this direction the bridges' far end is the SSTCP port.
        return sstcpPort;
    }

    /**
     * @return the sstcpStream
     */
    @Override
    public final SerialSocketController getSstcpStream() {
        return proxy.getSstcpController();
    }
}
