package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** Controls the SdkMe proxy instance over TCP/IP */
public final class InstanceControl {

	//*******************************************************************************************
	// FIELDS
	//*******************************************************************************************

	/** Port number that the control server listens to */
	private int port = 0;

	//*******************************************************************************************
	// METHODS : Constructor
	//*******************************************************************************************

	/**
	 * Creates new instance using the port from the configuration
	 * @exception IllegalArgumentException Thrown if number format problem
	 */
	public static final InstanceControl fromConfig() {
		// A missing property gives null, which parseInt rejects with NumberFormatException, so
		// both absent and non-numeric values end up as IllegalArgumentException here.
		String contStringPort = SdkUtil.loadConfig().getProperty("port.instancecontrol");
		int contPort = 0;
		try {
			contPort = Integer.parseInt(contStringPort);
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Configuration error: Property "
				+ "port.instancecontrol" + " not set or not numeric.\n (See file "
				+ SdkUtil.getSdkPropertiesPath() + ", a typical value could be "
				+ "6079" + ".");
		}
		// No range check is made, so a value that parses but lies outside the valid port range
		// only fails later, when a socket is opened.
		return new InstanceControl(contPort);
	}

	/**
	 * Creates new instance
	 * @param aPort Port number
	 */
	public InstanceControl(int aPort) {
		port = aPort;
	}

	//*******************************************************************************************
	// METHODS : Get connection and send commands
	//*******************************************************************************************

	/**
	 * Get connection to instance control port
	 * @return The socket
	 */
	private final Socket openSocket() throws IOException, UnknownHostException {
		Socket s = new Socket();
		// The one second read timeout bounds every command reply, so an unresponsive server
		// surfaces as an IOException instead of a hang.
		s.setSoTimeout(1000);
		// Connects to the loopback address, the one the control server is bound to.
		s.connect(new InetSocketAddress(InetAddress.getByName(null), port));
		return s;
	}

	/**
	 * Send command to instance control port
	 * @param aCommand command
	 * @return The reply as string
	 */
	private final String sendCommand(String aCommand) throws IOException, UnknownHostException {
		Socket s = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			s = openSocket();
			os = s.getOutputStream();
			is = s.getInputStream();

			InputStreamReader isr = new InputStreamReader(is);
			OutputStreamWriter osw = new OutputStreamWriter(os);

			// Commands are terminated with CR LF and written in the platform default charset.
			osw.write(aCommand + "\r\n");
			osw.flush();

			StringBuffer buff = new StringBuffer();
			// The reply is read until the server closes the connection, so the server must close
			// after answering, otherwise the read times out.
			int b = isr.read();
			while(b != -1) {
				buff.append((char) b);
				b = isr.read();
			}
			return buff.toString();
		} finally {
			// Closing the socket first also closes its streams, so the later closes act on already
			// closed streams.
			if(s != null) {
				s.close();
			}
			if(is != null) {
				is.close();
			}
			if(os != null) {
				os.close();
			}
		}
	}

	//*******************************************************************************************
	// METHODS : Commands
	//*******************************************************************************************

	/**
	 * Gets the status string
	 * @return Status string reply
	 */
	public final String getStatus() throws IOException, UnknownHostException {
		return sendCommand(ProxyController.statusCommand);
	}

	/**
	 * Is control port available?
	 * @return True if the status could be read, else false.
	 */
	public final boolean isReachable() {
		// Unknown host is an IOException subclass, so it also yields false here.
		try {
			getStatus();
			return true;
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Sends the connect command
	 */
	public final void disconnect() throws IOException, UnknownHostException {
		// Despite its name this sends the connect command; callers rely on this mapping.
		sendCommand(ProxyController.connectCommand);
	}

	/**
	 * Sends the shutdown command
	 */
	public final void connect() throws IOException, UnknownHostException {
		// Despite its name this sends the shutdown command.
		sendCommand(ProxyController.shutdownCommand);
	}

	/**
	 * Connect to device and waits connection
	 * @exception IOException IOException thrown if no connection in given time.
	 */
	public final void connectAndWait(int connectTimeout, int readyTimeout) throws IOException,
		UnknownHostException {
		// Convert milliseconds to number of tries
		int maxConnectTries = (connectTimeout / 500) + 1;
		// One try per 500 ms poll plus one, e.g. a 2000 ms timeout gives 5 tries, so even a zero
		// timeout allows a single status check.
		int maxReadyTries = (readyTimeout / 500) + 1;

		// Init
		disconnect();
		// Starts as a placeholder, so the first real status always counts as a state change and is
		// logged.
		String prevState = "?";
		String status = getStatus();
		boolean connectIssued = false;
		boolean ready = false;

		// Loop until connected or timed out
		while(!ready) {
			if(!"CONNECTED".equalsIgnoreCase(status)) {
				if(!prevState.equals(status)) {
					SdkLogger.getInstance().log("Changed state: {" + prevState + "} -> {" + status
						+ "}", 2);
				}

				// Recomputed on every poll, so it reflects only the latest status and does not
				// stay set once seen.
				connectIssued =
					"CONNECTING".equalsIgnoreCase(status) || "CONNECTED".equalsIgnoreCase(status);

				// The connect budget only fails the wait while no connect is in progress; once
				// connecting, only the ready budget applies.
				if(maxConnectTries <= 0 && !connectIssued) {
					throw new IOException("Connection to handset timed out, "
						+ "could not start connecting");
				} else if(maxReadyTries <= 0) {
					throw new IOException("Connection to handset timed out.");
				} else {
					--maxReadyTries;
					--maxConnectTries;
					prevState = status;
					try {
						Thread.sleep(500);
					} catch(Exception e) {
						// The interrupt is turned into an IOException and the thread's interrupt
						// flag is not restored.
						throw new IOException("Connect-and-wait was interrupted.");
					}
					status = getStatus();
				}
			} else {
				ready = true;
			}
		}
	}
}
