package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.bsdsocket.BsdSocketServer;
import com.sonyericsson.sdkme.io.eslip.BusyPortException;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.situp.SitupCommandHandler;
import com.sonyericsson.sdkme.io.sstcp.HostListener;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.tools.AboutInfo;
import com.sonyericsson.sdkme.tools.ProxyClient;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;

/**
 * The main connection proxy. Bridges local TCP ports to the phone over a
 * serial socket connection.
 * <p>
 * The proxy is started from {@link #main(String[])}, which creates the GUI.
 */
public class SerialProxy extends Thread implements HostListener
{
	/**
	 * Configuration properties. These values are used to create a
	 * SerialParameters object.
	 */
	Properties configProperties = null;

	/**
	 * SerialParameters object that wraps a subset of the configuration settings
	 * and their defaults.
	 */
	SerialParameters serialSettings = null;

	/**
	 * Serial socket controller used by the servers and bridges for
	 * communicating with the phone.
	 */
	SerialSocketController sstcpController = null;

	/** Used for java client command manager connections */
	private BsdSocketServer bsdServer;

	/**
	 * Determines whether connecting at startup is forced: 0 uses the
	 * configuration setting, 1 always connects, 2 never connects.
	 */
	private int autoConnectMode = 0;

	/** SITUP server running on the serial socket controller */
	private SitupCommandHandler situpServer;

	/** A GUI reference to allow adjusting the screen's graphical elements */
	GUI gui = null;

	/** This is the agent for managing log files. */
	private SdkLogger logger;

	/** Set once the servers on the serial socket controller have been started */
	boolean connectionReady = false;

	/** Current state of the connection proxy. */
	volatile int connectionState = 0;

	/** Number of bytes sent from the host (PC) to the client (phone) */
	int sentBytes = 0;

	/** Number of bytes sent from the client (phone) to the host (PC) */
	int receivedBytes = 0;

	/** Registered bridges */
	List bridges = new Vector();

	/**
	 * Flag used to determine whether or not to use SLIP encoding. Set by the
	 * -nonslip command line flag.
	 */
	private boolean nonSlip = false;

	/** Flag telling whether this proxy is running in a shared mode. */
	private static boolean sharedFlag = false;

	/** Controls whether errors are shown to the GUI */
	private boolean showErrors = true;

	/** Message to display on a GUI message box */
	static String pendingMessage;

	/** Detailed message to display on a GUI message box */
	private static String pendingDetail;

	/** Phone being used by this ProxyServer */
	static String phoneInfo;

	/**
	 * Creates a new SerialProxy object and connects to the phone if autoconnect is
	 * enabled.
	 * 
	 * @param flags
	 *            Command line flags
	 * @param gui
	 *            Main window
	 * @param display
	 *            Display that contains the main window
	 * @param logger
	 *            Manages log files
	 */
	public SerialProxy(String[] flags, GUI gui, Display display, SdkLogger logger)
	{
		this.logger = logger;
		// The display parameter is not used; the default display is fetched instead.
		Display.getDefault();

		this.gui = gui;
		configProperties = SdkUtil.loadConfig();

		// Handle command line arguments
		processFlags(flags);

		logMessage("SerialProxy: Done Processing Flags", 0);

		// Handle serial settings
		serialSettings = new SerialParameters(configProperties);
		applyPortSettings();
		logMessage(serialSettings.toString(), 2);

		logMessage("SerialProxy starting", 3);

		// see if another instance is running
		int icPort = 0;
		String icPortStr = getProperty("port.instancecontrol");
		try
		{
			icPort = Integer.parseInt(icPortStr);
		}
		catch (NumberFormatException e)
		{
			logMessage("invalid instance control port: " + icPortStr, 3);
		}

		// There must be a configured instance control port
		if (icPort != 0)
		{
			ProxyController ic = new ProxyController(this, icPort, logger);
			// Failing to start the controller is taken to mean the port is already held by another
			// proxy; that instance is told to disconnect and this process exits with status 0.
			if (ic.isFailed())
			{
				// Another instance found! (failed to start ProxyController)

				logMessage("An instance of the connection proxy is already running!", 3);
				checkOtherInstance();

				logMessage("Exiting!", 3);
				System.err.println("An instance of the connection proxy is already running! Exiting.");
				System.exit(0);
			}
		}

		logMessage("Opening serial socket connection on port: " + serialSettings.getPort(),
				2);

		// This requires serialSettings to have been created.
		try
		{
			// On failure sstcpController stays null; connect() then tries to open it again in its
			// background task.
			sstcpController = SerialSocketController.open(serialSettings, false, logger);
		}
		catch (BusyPortException e1)
		{
			logMessage("error creating SerialSocketController", 3);
			logMessage(e1.toString(), 3);
			logMessage("Unable to open COM port", 3);
			logMessage("ssControl is null? " + (sstcpController == null), 0);
			showGuiMessage("common.error.proxy.portinuse", e1.getPortName() + " (" + e1.getCurrentOwner() + ")");
			setConnectionState(0);
		}
		catch (ESLIPException e2)
		{
			logMessage("error creating SerialSocketController(2)", 3);
			logMessage(e2.toString(), 3);
			logMessage("Unable to open COM port", 3);
			logMessage("ssControl is null? " + (sstcpController == null), 0);
			showGuiNotice("common.error.proxy.notconnected");
			setConnectionState(0);
		}

		// Do we auto connect
		boolean autoConnect = false;
		// autoConnectMode comes from processFlags: 0 defers to the connect.startup setting
		// (default true), 1 forces connect, 2 forbids it.
		if (autoConnectMode == 0)
		{
			autoConnect = SdkUtil.getBooleanSetting("connect.startup", true);
		}
		else
			autoConnect = autoConnectMode == 1 ? true : false;

		if (autoConnect)
		{
			if (sstcpController != null)
			{
				connect(true);
			}
			else
			{
				logMessage("SerialProxy: not connecting b/c of previous error creating SSController",
						2);
			}
		}
		else
			setConnectionState(0);

		logMessage("SerialProxy: Return from connect()", 0);

		logMessage("SerialProxy: Done w/ Constructor", 0);

	}

	private final void showGuiMessage(String message, String details)
	{
		// The message and detail are held in static fields and read later on the UI thread; a
		// second call before the first runnable runs replaces both, so the first dialog shows the
		// second text.
		pendingMessage = message;
		pendingDetail = details;
		gui.display.asyncExec(new Runnable()
		{
			public final void run()
			{
				gui.showMessage(pendingMessage, getPendingDetail());
			}
		});
	}

	private final void showGuiNotice(String message)
	{
		showGuiMessage(message, null);
	}

	/**
	 * Creates a TCP bridge manager and a TCP server socket.
	 * 
	 * @param portKeyStr
	 *            The port mapping property key; its trailing number is the local
	 *            port and its value is the port on the phone.
	 *            
	 * @throws IOException If the socket cannot be opened.
	 */
	private final void createTcpBridge(String portKeyStr) throws IOException
	{
		// A key such as port.map.tcpip.8080 with value 80 gives local port 8080 and phone port 80.
		// A -1 from either lookup is treated as a bad mapping and skipped, though loadPortMappings
		// still counts it.
		int localPort = SdkUtil.getTrailingInt(portKeyStr);
		int tcpipPort = SdkUtil.getConfigInt(portKeyStr);
		if (localPort == -1 || tcpipPort == -1)
			return;

		logMessage("SerialProxy: Creating TCP/IP Bridge from = " + localPort + " to = "
				+ tcpipPort, 3);
		SocketBridgeManager b = new SocketBridgeManager(localPort, tcpipPort, this);
		bridges.add(b);
	}

	/**
	 * Creates a bridge manager for a KDWP port on the phone.
	 * 
	 * @param portKeyStr
	 *            The port mapping property key; its trailing number is the local
	 *            port and its value is the KDWP port on the phone.
	 */
	private final void createKdwpBridge(String portKeyStr)
	{
		int localPort = SdkUtil.getTrailingInt(portKeyStr);
		int kdwpPort = SdkUtil.getConfigInt(portKeyStr);
		if (localPort == -1 || kdwpPort == -1)
			return;

		logMessage("SerialProxy: Creating KDWP Bridge from = " + localPort + " to = " + kdwpPort,
				3);
		TcpBridgeManager b = new TcpBridgeManager(localPort, kdwpPort, this);
		bridges.add(b);
	}

	/**
	 * Creates a TCP bridge manager and a TCP server socket that can send SSTCP
	 * segments to the phone.
	 * 
	 * @param portKeyStr
	 *            The port mapping property key; its trailing number is the local
	 *            port and its value is the phone listener to which data packets
	 *            will be sent.
	 * 
	 * @throws IOException If the socket cannot be opened.
	 */
	private final void createSstcpBridge(String portKeyStr) throws IOException
	{
		logMessage("port map match: " + portKeyStr, 2);
		int localPort = SdkUtil.getTrailingInt(portKeyStr);
		int sstcpPort = SdkUtil.getConfigInt(portKeyStr);
		if (localPort == -1 || sstcpPort == -1)
			return;

		logMessage("SerialProxy: Creating SSTCP Bridge from = " + localPort + " to = " + sstcpPort,
				2);
		SstcpBridgeManager b = new SstcpBridgeManager(localPort, sstcpPort, this);
		bridges.add(b);
	}

	/**
	 * Called to process any command line arguments that may be present.
	 * 
	 * @param args
	 *            Array of command line flags. Currently supported:
	 *            <p>
	 *            -nonslip (option) <br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;Use nonslip mode <br>
	 *            -autoconnect:true or -autoconnect:false (option) <br>
	 *            &nbsp;&nbsp;&nbsp;&nbsp;Force connecting at startup on or off
	 */
	private final void processFlags(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			// Flags are matched exactly and case sensitively; unknown flags are only logged.
			if (args[i].equals("-nonslip"))
				nonSlip = true;

			// -autoconnect:true or -autoconnect:false
			else if (args[i].startsWith("-autoconnect:"))
			{
				// Any value not ending in "true" counts as false, so -autoconnect:yes gives mode
				// 2.
				autoConnectMode = args[i].endsWith("true") ? 1 : 2;
			}

			logMessage("processFlags args[" + i + "] = " + args[i], 3);
		}
		logMessage("processFlags args.length = " + args.length, 0);
	}

	/**
	 * Notifies another instance of the connection proxy server to disconnect.
	 * 
	 * @return <code>true</code> if the other instance was notified
	 */
	private final boolean checkOtherInstance()
	{
		// The result of reloading the configuration is discarded; InstanceControl.fromConfig reads
		// its own settings.
		SdkUtil.loadConfig();
		int port = 0;
		InstanceControl ic = InstanceControl.fromConfig();
		try
		{
			ic.disconnect();
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Starts SSTCP mode and the BSD socket and SITUP servers on the serial
	 * socket controller. sstcpController must not be null before calling.
	 * 
	 * @throws ESLIPException
	 * 
	 * @see SerialSocketController#startSstcpMode()
	 */
	private final void startServers() throws ESLIPException
	{
		// SSTCP mode must be started before the servers are created on the controller. Registering
		// this object as the state listener means onHostReady can call disconnect from the
		// controller.
		sstcpController.startSstcpMode();
		// stateListener
		sstcpController.setStateListener(this);
		bsdServer = new BsdSocketServer(sstcpController, logger, this);
		bsdServer.start();
		situpServer = new SitupCommandHandler(sstcpController, logger, this);
		situpServer.start();
		logMessage("BSD CM server socket created ", 0);

	}

	/**
	 * Applies the COM port and baud rate settings, if configured, to the serial
	 * parameters.
	 */
	private final void applyPortSettings()
	{
		String port = SdkUtil.getSetting("setting.com.port");
		if (port != null)
			serialSettings.setPort(port);

		String s;
		s = SdkUtil.getSetting("setting.baud.rate");
		if (s != null)
			serialSettings.setBaudRate(s);
	}

	/**
	 * Attempts to connect the active connection.
	 * 
	 * @param showErrors If <code>true</code>, an error message dialog will be
	 *            spawned for every failed connect attempt.
	 */
	protected final synchronized void connect(boolean showErrors)
	{
		logMessage("SerialProxy.connect() called. State = " + getConnectionStateName(),
				3);
		// Only a DISCONNECTED (0) proxy may connect; a second call while CONNECTING or CONNECTED
		// is ignored, not queued.
		if (getConnectionState() != 0)
		{
			logMessage("connect() returning. Must be disconnected before trying to connect to phone.",
					3);
			return;
		}

		// Kept in a field because the background task reads it after this method has returned; a
		// later connect() call overwrites it.
		this.showErrors = showErrors;

		logMessage("connecting to phone", 3);
		setConnectionState(1);

		// The connect work runs on a background task, so connect() returns with the state at
		// CONNECTING (1); every exit path of doWork must move the state on, to CONNECTED (2) or
		// back to DISCONNECTED (0).
		BackgroundTask task = new BackgroundTask()
		{
			public final Object doWork()
			{
				try
				{
					if (sstcpController == null)
					{
						applyPortSettings();
						sstcpController = SerialSocketController.open(serialSettings, false,
								getLogger());
					}

					startServers();
					// Set before the port mappings are loaded and never cleared here, so it stays
					// true after a later disconnect.
					connectionReady = true;

					int total = loadPortMappings();
					// With no mappings the servers just started are torn down again by
					// disconnect(false), leaving the state at DISCONNECTED.
					if (total == 0) {
						logMessage("No port mappings in configuration file: .../lib/sdkme.properties", 3);
						logMessage("Add port mappings using the format: port.map.tcpip.XXX: YYY", 3);
						if (SerialProxy.this.showErrors) {
							showGuiNotice("common.error.proxy.noportmappings");
						}
						disconnect(false);
						return null;
					}

					// Update phone info
					phoneInfo = queryPhoneInfo();
					showPhoneInfo();
					
					// Reference comparison: only the literal "" set in queryPhoneInfo's status
					// branch would match here, if matchDevice passes it through. Any equal but
					// distinct empty string would be treated as a connected phone.
					if (phoneInfo != "")
					{
						setConnectionState(2);
						logMessage("connected", 3);
					}
					else
					{
						if (SerialProxy.this.showErrors)
						{
							showGuiNotice("common.error.proxy.jdmnotstopped");
						}
						disconnect(false);
					}
				}
				catch (BusyPortException e1)
				{
					logMessage("error creating SerialSocketController(3)", 3);
					logMessage(e1.toString(), 3);
					// Closes any half opened controller so the next connect() call opens the port
					// again from scratch.
					stopSstcp(); // Try to close previous connection
					logMessage("ssControl is null? " + (sstcpController == null), 0);
					if (SerialProxy.this.showErrors)
					{
						// Called directly from the background thread, unlike the other paths,
						// which go through showGuiMessage and the display's asyncExec.
						gui.showMessage("common.error.proxy.portinuse", e1.getPortName() + " (" + e1.getCurrentOwner()
								+ ")");
					}
					setConnectionState(0);
					return null;
				}
				catch (ESLIPException e2)
				{
					logMessage("error creating SerialSocketController(4)", 3);
					logMessage(e2.toString(), 3);
					stopSstcp(); // Try to close previous connection
					logMessage("ssControl is null? " + (sstcpController == null), 0);
					if (SerialProxy.this.showErrors)
					{
						showGuiNotice("common.error.proxy.notconnected");
					}
					setConnectionState(0);
					return null;
				}
				catch (IOException e)
				{
					logMessage("IOException opening TCP/IP Socket: " + e.toString(), 3);
					if (SerialProxy.this.showErrors)
					{
						showGuiMessage("common.error.proxy.portinuse", e.getMessage());
					}
					disconnect(false);
					return null;
				}
				return sstcpController;
			}
		};
		task.start();
	}

	/**
	 * Creates bridges for all port.map.tcpip., port.map.sstcp. and
	 * port.map.kdwp. entries in the configuration.
	 * 
	 * @return the number of port mappings found
	 * 
	 * @throws IOException If the socket cannot be opened.
	 */
	private final int loadPortMappings() throws IOException
	{
		logMessage("SerialProxy: Enumerating Config Properties", 0);
		Enumeration en = configProperties.propertyNames();
		String item = null;
		int count = 0;
		// Extract port mapping values and create socket bridges
		while (en.hasMoreElements())
		{
			item = (String) en.nextElement();
			logMessage("checking prop: " + item, 2);

			// Create TCP/IP-to-SSTCP bridge
			if (item.startsWith("port.map.tcpip."))
			{
				createTcpBridge(item);
				// Counts every matching key, including ones the create method skipped, so a total
				// above zero does not mean a bridge exists.
				++count;
			}
			// Create SSTCP bridge
			else if (item.startsWith("port.map.sstcp."))
			{
				createSstcpBridge(item);
				++count;
			}
			// Create KDWP bridge
			else if (item.startsWith("port.map.kdwp."))
			{
				createKdwpBridge(item);
				++count;
			}
		}
		
		return count;
	}

	/**
	 * Callback from the serial socket controller; disconnects the proxy.
	 * 
	 * @param controller SSController instance
	 * 
	 * @see HostListener
	 */
	public final void onHostReady(SerialSocketController controller)
	{
		disconnect(false);
	}

	/**
	 * Disconnects the SerialSocketController instance
	 * 
	 * @param exitAfter If <code>true</code>, the serial proxy server will close the
	 *            application
	 */
	protected final void disconnect(boolean exitAfter)
	{
		logMessage("disconnecting from phone", 3);
		setConnectionState(3);
		logMessage("stop listening ...", 0);
		stopListening();
		logMessage("notify disconnect ...", 0);
		notifyBridgesDisconnect();
		logMessage("close all bridges ...", 0);
		closeAllBridges();
		logMessage("close bridge managers ...", 0);
		// Server sockets are closed only after the managers have stopped listening and closed
		// their bridges, so no new connection is accepted onto a manager that is being torn down.
		for (Iterator iter = bridges.iterator(); iter.hasNext();)
		{
			BridgeManager mgr = (BridgeManager) iter.next();
			mgr.closeServerSocket();
		}
		bridges.clear();
		logMessage("stopping SSTCP ...", 0);
		// SSTCP is stopped after all bridges are closed, so no bridge is still writing to the
		// controller when it goes away.
		stopSstcp();
		logMessage("stopping SCM ...", 0);
		// stop the service command manager server socket
		bsdServer.closeServer();
		logMessage("BSD CM server socket closed ", 0);
		setConnectionState(0);
		logMessage("disconnected", 3);

		if (exitAfter)
		{
			logMessage("serial proxy shutdown", 0);
			logger.close();
			logMessage("Exiting!", 3);
			System.exit(0);
		}
	}

	/**
	 * Called by disconnect. Notifies all bridge managers of the disconnect.
	 */
	private final synchronized void notifyBridgesDisconnect()
	{
		logMessage("proxy notifying all bridges of a disconnect", 2);
		for (Iterator iter = bridges.iterator(); iter.hasNext();)
		{
			BridgeManager mgr = (BridgeManager) iter.next();

			mgr.notifyDisconnected();
		}
		logMessage("all managers notified", 0);
	}

	private final synchronized void closeAllBridges()
	{
		logMessage("proxy notifying managers to close all bridges", 2);
		for (Iterator iter = bridges.iterator(); iter.hasNext();)
		{
			BridgeManager mgr = (BridgeManager) iter.next();

			mgr.closeAllBridges();
		}
		logMessage("all managers notified to close", 2);
	}

	/**
	 * Stops SSTCP mode. In SLIP mode the controller for the port is closed
	 * and released.
	 */
	private final synchronized void stopSstcp()
	{
		logMessage("stopping sstcp mode", 3);
		if (sstcpController == null)
			return;

		// In non SLIP mode the controller object is kept and reused on the next connect; in SLIP
		// mode the port is released and the field is nulled so connect() opens it again.
		if (nonSlip)
		{
			sstcpController.stopSstcpMode();
		}
		else
		{
			SerialSocketController.close(getPortName());
			sstcpController = null;	
		}
	}

	/**
	 * Tells all bridge managers to stop listening.
	 */
	public final synchronized void stopListening()
	{
		for (Iterator iter = bridges.iterator(); iter.hasNext();)
		{
			BridgeManager mgr = (BridgeManager) iter.next();

			mgr.stopListening();
		}
	}

	/**
	 * Shuts the proxy down. If the proxy is not disconnected, a watchdog thread
	 * terminates the process after a short delay.
	 */
	protected final synchronized void shutdown()
	{
		// The watchdog is started before the disconnect is tried, so a disconnect that hangs still
		// ends the process about 750 ms later with status -1. It is only started when not
		// DISCONNECTED, and it is never cancelled, so it exits even after a clean disconnect.
		if (getConnectionState() != 0)
		{
			(new Thread(new Runnable()
			{
				public final void run()
				{
					Thread.yield();
					try
					{
						Thread.sleep(750);
					}
					catch (InterruptedException e)
					{
					}
					logMessage("Rude termination of proxy", 2);
					System.exit(-1);
				}
			})).start();
		}
		// Only CONNECTED runs a full disconnect; in CONNECTING or DISCONNECTING the logger is just
		// closed and the watchdog ends the process.
		if (getConnectionState() == 2)
		{
			disconnect(false);
		}
		else
		{
			logMessage("serial proxy shutdown", 3);
			logger.close();
		}
	}

	/**
	 * These are just the amounts in this session.
	 * 
	 * @param amt
	 *            Incremental byte count
	 */
	public final void addSentBytes(int amt)
	{
		// Not synchronized; counts are per session and int, so they wrap after about 2 GB.
		sentBytes += amt;
		gui.setSentBytes(sentBytes);
	}

	/**
	 * These are just the amounts in this session.
	 * 
	 * @param amt
	 *            Incremental byte count
	 */
	public final void addReceivedBytes(int amt)
	{
		receivedBytes += amt;
		gui.setReceivedBytes(receivedBytes);
	}

	/**
	 * Redraws the state monitor with the current values. 
	 */
	public final void refreshGui()
	{
		gui.refresh();
	}

	/**
	 * Resets the state monitor. 
	 */
	public final void resetGui()
	{
		gui.reset();
	}

	/** 
	 * Writes a message to the log at the given level. 
	 */
	protected final synchronized void logMessage(String str, int level)
	{
		logger.log(str, level);
	}

	/**
	 * Provides access to the serial socket controller.
	 * 
	 * @return controller for external use.
	 */
	public final SerialSocketController getSstcpController()
	{
		return sstcpController;
	}

	protected final SdkLogger getLogger()
	{
		return logger;
	}

	protected final int getConnectionState()
	{
		return connectionState;
	}

	/** 
	 * Update the UI when the state changes. 
	 */
	protected final void setConnectionState(int state)
	{
		logMessage("Setting connection state to: " + stateName(state), 3);
		connectionState = state;

		// syncExec blocks the caller until the UI thread has run the update; the disposed check
		// keeps it from being used after the window closes.
		if (gui != null && !gui.display.isDisposed())
		{
			gui.display.syncExec(new Runnable()
			{
				public final void run()
				{
					gui.showConnectionState(connectionState);
				}
			});
		}
	}

	/** 
	 * Shows the phone information on the UI. 
	 */
	protected final void showPhoneInfo()
	{
		if (gui != null && !gui.display.isDisposed())
		{
			gui.display.syncExec(new Runnable()
			{
				public final void run()
				{
					gui.setPhoneInfo(phoneInfo);
				}
			});
		}
	}

	protected final String getConnectionStateName()
	{
		return stateName(connectionState);
	}
	
	protected final static String stateName(int state)
	{
		switch (state) {
		case 0:
			return "DISCONNECTED";
		case 1:
			return "CONNECTING";
		case 2:
			return "CONNECTED";
		case 3:
			return "DISCONNECTING";
		case 4:
			return "SENDING";
		case 5:
			return "RECEIVING";
		default:
			return "unknown state " + state;
		}
	}

	/**
	 * @return the configured port name
	 */
	protected final String getPortName()
	{
		return serialSettings.getPort();
	}

	/**
	 * Gets the named setting from the configuration properties.
	 */
	protected final String getProperty(String key)
	{
		return configProperties.getProperty(key);
	}

	/**
	 * @return <code>true</code> once the servers on the serial socket
	 *         controller have been started
	 */
	protected final boolean isConnectionReady()
	{
		return connectionReady;
	}

	private final String queryPhoneInfo()
	{
		String curPhone = "Unknown";
		ToolAssistant proxy = new ToolAssistant(logger);

		// create an about info command to query
		XmlElement about = null;
		try
		{
			// If building the command fails, about stays null and is still sent to the phone.
			about = proxy.executeForResponse(Collections.singletonList("about"));
		}
		catch (CommandFormatException ex)
		{
			proxy.log("command exception querying for about: " + ex.toString(), 3);
		}
		// send the command to the phone and read its about data
		ProxyClient client = new ProxyClient(proxy);
		XmlElement info = client.sendCommand(about, false);
		AboutInfo i = null;
		// A status reply yields the empty string, while a failed parse or any other reply leaves
		// "Unknown"; both values are then passed to matchDevice.
		if (info.getName().equalsIgnoreCase("about"))
		{
			try
			{
				i = SdkUtil.parseAboutInfo(info);
			}
			catch (Exception e)
			{
				System.err.println("error parsing phone");
			}
			if (i != null)
				curPhone = i.getPhone();
		}
		else if (info.getName().equalsIgnoreCase("status"))
		{
			info.getAttribute("code");

			curPhone = "";
		}
		return SdkUtil.matchDevice(curPhone);

	}

	/**
	 * Tells whether this proxy is running in a shared mode.
	 * 
	 * @return the shared flag
	 * 
	 * @see SerialProxy#setSharedFlag(boolean)
	 */
	public static final boolean isSharedFlag()
	{
		return sharedFlag;
	}

	/**
	 * Sets the shared flag.
	 * 
	 * @see SerialProxy#isSharedFlag()
	 */
	public static final void setSharedFlag(boolean b)
	{
		SerialProxy.sharedFlag = b;
	}

	static final String getPendingDetail() {
		return pendingDetail;
	}

	static final void reloadPortSettingsOf(SerialProxy proxy) {
		proxy.applyPortSettings();
	}

	static final SdkLogger peekLogger(SerialProxy proxy) {
		return proxy.logger;
	}

	static final void startServersFor(SerialProxy proxy) throws ESLIPException {
		proxy.startServers();
	}

	static final int loadPortMappingsFor(SerialProxy proxy) throws IOException {
		return proxy.loadPortMappings();
	}

	static final boolean isShowErrors(SerialProxy proxy) {
		return proxy.showErrors;
	}

	static final void showGuiNoticeFor(SerialProxy proxy, String message) {
		proxy.showGuiNotice(message);
	}

	static final String queryPhoneInfoFor(SerialProxy proxy) {
		return proxy.queryPhoneInfo();
	}

	static final void stopSstcpFor(SerialProxy proxy) {
		proxy.stopSstcp();
	}

	static final void showGuiMessageFor(SerialProxy proxy,
		String message, String details) {
		proxy.showGuiMessage(message, details);
	}

	public static void main(String[] args) {
		new GUI(args);
	}

}
