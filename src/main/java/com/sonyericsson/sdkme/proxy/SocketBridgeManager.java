package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.tools.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class manages a set of connections between TCP/IP sockets opened over a port on
 * the local host and a remote (device) order.  To create a bridge
 * from a tool running locally (on the same PC) to the remote socket, contact the port given
 * from the tool with a TCP socket.  This manager will spawn a bridge
 * object and create a socket for one-to-one communication with the remote order.
 */
public final class SocketBridgeManager
	implements BridgeManager, Runnable {

	//*******************************************************************************************
	// FIELDS
	//*******************************************************************************************

	/** Reference to the main SdkMe controller */
	SerialProxy serialProxy = null;

	/** TCP/IP port number on which this class listens for incoming connect requests */
	int tcpPort = 0;

	/** SSTCP port number to which connections will be bridged */
	int sstcpPort = 0;

	/** Prefix for this object's log messages */
	String logPrefix = null;

	/** Set of current bridges between a TCP/IP socket and the remote order */
	Hashtable bridges = null;

	/** Listener for connect requests from tools */
	private ServerSocket serverSocket;

	/** For signalling the listener thread that it's OK to shut down */
	boolean listening = false;

	/** Current listener thread */
	Thread listenThread = null;

	/** Map of port locks */
	Map portLocks = null;

	/** Byte buffer size */
	int bufferSize = 1024;

	//*******************************************************************************************
	// METHODS : Constructor
	//*******************************************************************************************

	/**
	 * Constructs a bridge manager and connects it to the given port
	 * @param aTcpPort Port number to listen for connection requests on
	 * @param aSstcpPort Port number to bridge connections to
	 * @param aSerialProxy Main controller of all current connections and bridges
	 * @exception IOException Thrown if server socket could not be opened
	 */
	public SocketBridgeManager(final int aTcpPort, final int aSstcpPort,
		final SerialProxy aSerialProxy) throws IOException {
		serialProxy = aSerialProxy;
		tcpPort = aTcpPort;
		sstcpPort = aSstcpPort;
		// Used as a prefix on every log line so messages from several managers can be told apart.
		logPrefix = "[TCP:" + tcpPort + "->SSTCP:" + aSstcpPort + "]  ";

		bridges = new Hashtable();
		portLocks = new HashMap();

		// Open the connect request socket
		try {
			// The constructor fails if the TCP port is already bound, and the message then names
			// the port.
			serverSocket = new ServerSocket(tcpPort);
		} catch(IOException e) {
			throw new IOException("Port " + aTcpPort + " " + e.getMessage());
		}
		itf_log("server socket opened on port " + serverSocket.getLocalPort(), 2);
		itf_log("new TCP -> SSTCP bridge manager created from " + tcpPort + " to " + aSstcpPort,
			2);
		// The listener thread starts before the constructor returns, so the object must be fully
		// set up before this call.
		startListening();
	}

	//*******************************************************************************************
	// METHODS : Accessors
	//*******************************************************************************************

	/**
	 * Start the listening loop
	 */
	public final void startListening() {
		itf_log("starting listen loop", 0);
		listening = true;
		listenThread = new Thread(this, "SocketToSerialBridgeManagerListener");
		listenThread.start();
	}

	/**
	 * Stop the listening loop
	 */
	public final void stopListening() {
		itf_log("stopping listen loop", 0);
		listening = false;
		// Interrupting does not unblock accept(); the loop ends only when the server socket is
		// closed or another connection arrives.
		listenThread.interrupt();
	}

	//*******************************************************************************************
	// METHODS : Close connections
	//*******************************************************************************************

	public final void notifyDisconnected() {
		// Do nothing
	}

	/**
	 * Closes all the bridges that this manager knows about, and empties its own data structures
	 * for keeping track of all the bridges.
	 */
	public final synchronized void closeAllBridges() {
		itf_log("closing all bridges", 2);
		// Closing a bridge removes it from the table while this enumeration is running.
		Enumeration en = bridges.keys();
		while(en.hasMoreElements()) {
			closeBridge((SocketBridge) en.nextElement());
		}
		itf_log("all bridges closed", 0);
	}

	/**
	 * Closes the socket on which this manager listens for connection requests.
	 */
	public final void closeServerSocket() {
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch(IOException e) {
				itf_log("error closing TCP/IP server socket on port " + tcpPort, 3);
				itf_log(e.toString(), 3);
			}
		}
	}

	//*******************************************************************************************
	// METHODS : Thread behavior
	//*******************************************************************************************

	/**
	 * Accept connection requests
	 */
	public final void run() {
		// listening is read without synchronization, so a stop may not be seen at once.
		while(listening) {
			try {
				// Accept connection from tool socket
				Socket socket = serverSocket.accept();
				InetAddress ia = socket.getInetAddress();
				// Only connections from the local host address or the loopback address are
				// accepted; all others are closed immediately.
				if(!(ia.equals(InetAddress.getLocalHost()) || ia.equals(InetAddress
					.getByName("127.0.0.1")))) {
					socket.close();
					itf_log("external connection from " + ia + " rejected", 3);
					continue;
				}
				// States 0 and 3 are answered with status code 6 at once, and no bridge is made.
				if(serialProxy.getConnectionState() == 0 ||
					serialProxy.getConnectionState() == 3) {
					itf_log("Returning error b/c not connected", 3);
					// The socket is closed after the error is written.
					sendErrorToTool(socket, "6", null);
					socket.close();
					continue;
				} else if(serialProxy.getConnectionState() == 1) {
					// Wait for connect signal if socket is connected already
					while(!serialProxy.isConnectionReady()) {
						if(serialProxy.getConnectionState() == 0) {
							break;
						} else {
							try {
								Thread.sleep(50);
							} catch(InterruptedException e) {
								itf_log("Interrupted while waiting for startup connection",
									3);
							}
						}
					}
					if(serialProxy.getConnectionState() == 0) {
						itf_log("Returning error b/c not connected", 0);
						sendErrorToTool(socket, "6", null);
						socket.close();
					} else {
						// Connection is ready, connect bridge
						itf_log("new bridge created around " + socket.toString(), 2);
						openBridge(socket);
					}
				} else {
					openBridge(socket);
				}
			} catch(IOException e) {
				// After stopListening, closing the server socket makes accept throw; that case is
				// logged as a normal shutdown.
				if(listening) {
					itf_log("IOException in SerialProxy.run()", 3);
					itf_log(e.toString(), 3);
				} else {
					itf_log("SocketToSerialBridgeManager socket closed in shutdown, "
						+ "exiting listen loop", 2);
				}
			}
		}
	}

	/**
	 * Log message to current logger
	 * @param aMessage Message to log
	 * @param aLogLevel Priority of the message
	 */
	public final void itf_log(String aMessage, int aLogLevel) {
		serialProxy.logMessage(logPrefix + aMessage, aLogLevel);
	}

	public final void log(String aMessage, int aLogLevel) {
		itf_log(aMessage, aLogLevel);
	}

	//*******************************************************************************************
	// METHODS : Bridge handling
	//*******************************************************************************************

	/**
	 * Creates a new SocketBridge instance and ties the given socket to it.  This bridge then
	 * pulls data from the socket and pushes it to the single remote service.  From that point, it
	 * handles itself to maintain the connection.
	 * @param aSocket TCP/IP socket connected to a local tool
	 */
	private final void openBridge(Socket aSocket) {
		itf_log("openBridge() around " + aSocket.toString(), 3);
		// Bridges are keyed by the tool's remote port, so a new socket from the same client port
		// waits until the earlier bridge on that port is closed.
		Integer port = new Integer(aSocket.getPort());
		synchronized(portLocks) {
			Object lock = portLocks.get(port);
			if(lock != null) {
				do {
					synchronized(portLocks) {
						try {
							itf_log("openBridge() locking, port busy " + port, 3);
							// The wait is bounded to one second and re-checked, because the lock
							// can be removed before this thread waits on it.
							portLocks.wait(1000);
						} catch(InterruptedException e) {
							/* whatever */
						}
					}
					// Waiting releases the portLocks monitor, so closeBridge can remove the lock;
					// the loop only ends once the lock is gone.
					lock = portLocks.get(port);
				} while(lock != null);
				itf_log("openBridge() unlocked, grabbing port " + port, 3);
			}
			try {
				SocketBridge tcpSocket = new SocketBridge(aSocket, bufferSize, this);
				itf_log("bridge created", 3);
				bridges.put(tcpSocket, aSocket);
				// A fresh lock object is registered for this port; it stays until closeBridge
				// removes it and wakes any waiters.
				portLocks.put(port, new Object());
			} catch(BridgeCreationException e) {
				// There was an error creating the stream, so just close the socket
				try {
					// On a failed bridge no port lock is registered, so later connections on this
					// port do not wait.
					aSocket.close();
				} catch(IOException e2) {
					itf_log("error closing socket on unconstructed bridge", 1);
					itf_log(e2.toString(), 1);
				}
			}
		}
	}

	/**
	 * Disconnects the given bridge and removes it from the set kept by this manager.
	 * @param aBridge Bridge instance to be closed
	 */
	public final void closeBridge(ProxyConnection aBridge) {
		synchronized(portLocks) {
			itf_log("SocketToSerialBridgeManager closing bridge: " + aBridge.hashCode(),
				2);

			// The bridge is disconnected even when it is not in the table, so an unknown bridge is
			// still shut down.
			aBridge.disconnect();
			Socket socket = (Socket) bridges.get(aBridge);

			if(socket != null) {
				Integer port = new Integer(socket.getPort());
				Object lock = portLocks.get(port);
				if(lock != null) {
					itf_log("closeBridge() port " + port + " closed, notifying lock", 2);
					// The lock is removed before notifyAll, so waiters that wake up see the port
					// as free.
					portLocks.remove(port);
					synchronized(lock) {
						lock.notifyAll();
					}
					portLocks.notifyAll();
				}
				try {
					socket.close();
				} catch(IOException e) {
					itf_log("error closing socket on bridge " + aBridge.hashCode(), 3);
					itf_log(e.toString(), 3);
				}
				bridges.remove(aBridge);
			}
		}
	}

	//*******************************************************************************************
	// METHODS : Error handling
	//*******************************************************************************************

	/**
	 * Sends an error message back to the local tool to indicate that the process socket
	 * connection is not available.
	 * @param aTcpSocket Socket connection of the local tool to which the error should be reported
	 * @param aStatusCode Status Code
	 * @param aMessage Additional message, or null if no message to send
	 */
	protected final void sendErrorToTool(Socket aTcpSocket, String aStatusCode, String aMessage) {
		OutputStream os = null;

		try {
			os = aTcpSocket.getOutputStream();
		} catch(IOException e) {
			itf_log("error getting stream to tool for proxy error message", 3);
			itf_log("code was: " + aStatusCode, 0);
			itf_log("info was: " + aMessage, 0);
			itf_log(e.toString(), 3);
			try {
				aTcpSocket.close();
			} catch(IOException ex) {
				itf_log("error closing socket on error message", 3);
				itf_log(ex.toString(), 3);
			}
			return;
		}

		sendErrorMessage(os, aStatusCode, aMessage);
	}

	/**
	 * Creates a properly formatted error message and sends it back to the tool
	 * @param aOutputStream Output stream to use for sending error
	 * @param aStatusCode Status Code
	 * @param aMessage Additional message, or null if no message to send
	 */
	public final void sendErrorMessage(OutputStream aOutputStream, String aStatusCode,
		String aMessage) {
		XmlElement msg = new XmlElement("status");
		msg.setAttribute("code", aStatusCode);
		if(aMessage != null) {
			msg.setAttribute("info", aMessage);
		}
		itf_log("sending error message: " + msg, 3);
		try {
			// The status element is written without a terminator; the tool must parse it from the
			// raw bytes.
			aOutputStream.write(msg.toBytes());
			aOutputStream.flush();
		} catch(IOException ex) {
			itf_log("IOException returning error code to tool.", 3);
			itf_log("Error would have been: " + msg, 0);
			itf_log(ex.toString(), 3);
		}
	}

	/**
	 * Passes the given byte count on to the serial proxy
	 */
	public final synchronized void addSentBytes(int aCount) {
		serialProxy.addSentBytes(aCount);
	}
	
	
	/**
	 * Passes the given byte count on to the serial proxy
	 */
	public final synchronized void addReceivedBytes(int aCount) {
		serialProxy.addReceivedBytes(aCount);
	}

	public final void refreshGui() {
		serialProxy.refreshGui();
	}

	public final void resetGui() {
		serialProxy.resetGui();
	}

	public final int getPort() {
		return sstcpPort;
	}

	public final SerialSocketController getSstcpStream() {
		return serialProxy.getSstcpController();
	}
}
