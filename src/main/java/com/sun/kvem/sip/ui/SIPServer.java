/*
 * Runs a desktop window that hosts a SIP proxy. main reads flags and a configuration path, then
 * builds the frame on the event thread, and the frame's constructor creates the proxy and its
 * static wrapper on a background thread. Start, stop and exit run on worker threads and only mark
 * serverStatus. The wrapper's property-change events then drive the real changes: enabling
 * actions, resetting the cursor, starting a logging thread, or disposing the window when exiting.
 * Requests and responses from the wrapper pass through the Front queue to that logging thread, and
 * the options dialog edits the live Configuration and writes it back to disk.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.environment.FileManager;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.sip.IPAddress;
import com.sun.kvem.sip.ProxyWrapper;
import com.sun.kvem.sip.ServerListeningPoint;
import com.sun.kvem.sip.UserRegistration;
import com.sun.kvem.util.ToolkitResources;

import gov.nist.sip.proxy.Association;
import gov.nist.sip.proxy.Configuration;
import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.ProxyConfigurationHandler;
import gov.nist.sip.proxy.registrar.RegistrationsTable;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Listens for the wrapper's property changes and, while running, for its registration changes; the
 * UI state follows those events rather than the start and stop calls.
 */
public class SIPServer extends javax.swing.JFrame
implements PropertyChangeListener {
	
	// this is the only instance of the proxy server in this virtual machine
	private static ProxyWrapper proxyWrapper = null;
	/**
	 * Assigned by the init thread from the proxy, so it is null until that thread has created the
	 * proxy; saveParameters edits it in place.
	 */
	private Configuration configuration;
	private Proxy proxy;
	/**
	 * Path the options dialog writes the updated configuration back to.
	 */
	private String configurationFile;
	/**
	 * Lets the anonymous Thread subclasses reach the frame, since this inside them is the thread.
	 */
	private SIPServer theServerInstance;
	/**
	 * Queue that hands requests and responses from the property-change callback to the logging
	 * thread.
	 */
	private Front rrFront = new Front();
	private Thread loggingThread;

	/** Creates new form SIPServer */
	public SIPServer(String confFile, PrintStream out, boolean start) {

           theServerInstance = this;
           configurationFile = confFile;

           // Must run before initComponents, which binds these actions to the menu items; in the
           // other order the items would be bound to null actions.
           createGUIActions();

           initComponents ();

	   // set output stream that will receive the sip log output
	   if (out==null) {
   	      // Without a debug stream, the proxy log goes to the Unix null device, or to the Windows
   	      // one if that cannot be opened; if both fail, out stays null and null is passed to the
   	      // proxy.
   	      try {
			out = new PrintStream(new FileOutputStream("/dev/null"));
		} catch (java.io.FileNotFoundException fnfex) {
			// no /dev/null, fall back to the windows null device
			try {
				out = new PrintStream(new FileOutputStream("NUL:"));
			} catch (java.io.FileNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	   }
	   // Copied into final locals so the anonymous thread below can capture them.
	   final PrintStream output = out;

	   final boolean autostart = start;

           // The proxy is created off the event thread, so the window can appear before the proxy
           // exists; proxyWrapper and configuration are set only once this thread gets that far.
           Thread initProxy = new Thread() {

              public void run() {
                try {
	      		   proxy = new Proxy(confFile, output);
	      		   proxyWrapper = new ProxyWrapper(proxy);
	      		   configuration = proxy.getConfiguration();

	      		   // Registered before any autostart so that the frame hears the first running
	      		   // event.
	      		   proxyWrapper.addPropertyChangeListener(theServerInstance);

		           if (autostart)
			      performStartAction();

                } catch (Exception e) {
                   // Any exception skips the remaining steps and is only printed on the proxy's
                   // output stream.
                   Proxy.output.println(e.getMessage()) ;
                }
              }
           };

           initProxy.start();

        }

	/**
	 * Null until a frame's init thread has created the wrapper; being static, a later frame's
	 * wrapper would replace it.
	 */
	public static ProxyWrapper getProxyWrapper() {
	   return proxyWrapper;
	}

    private void initComponents() {

        mainPanel = new SIPServerPanel();
        mainMenu = new JMenuBar();
        mnuFile = new JMenu();
        mnuStart = new JMenuItem();
        mnuStop = new JMenuItem();
        jsep1 = new JSeparator();
        mnuExit = new JMenuItem();
        mnuView = new JMenu();
        mnuOptions = new JMenuItem();
        jSeparator1 = new JSeparator();
        mnuClear = new JMenuItem();

        setTitle(ToolkitResources.getString("SIP.SERVER_TITLE"));

        // Built with a slash separator, unlike IMAGE_RESOURCES, which uses File.separator.
        setIconImage(new ImageIcon(ToolkitDirs.LIB +
        "/images/startSIPServerIcon.png").getImage());

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        mainMenu.setName("mainMenu"); // NOI18N

        // The mnemonic is the first character of the resource string, so an empty string would
        // throw StringIndexOutOfBoundsException.
        mnuFile.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT").charAt(0));
        mnuFile.setText(ToolkitResources.getString("FILE"));
        mnuStart.setAction(startAction);
        mnuFile.add(mnuStart);

        mnuStop.setAction(stopAction);
        mnuFile.add(mnuStop);

        mnuFile.add(jsep1);

        mnuExit.setAction(exitAction);
        mnuFile.add(mnuExit);

        mainMenu.add(mnuFile);

        mnuView.setMnemonic(ToolkitResources.getString("VIEW_SHORTCUT").charAt(0));
        mnuView.setText(ToolkitResources.getString("VIEW"));
        mnuOptions.setAction(openOptionsAction);
        mnuView.add(mnuOptions);
        mnuView.add(jSeparator1);
        // Clear Log reuses the panel's own action, so mainPanel must be a SIPServerPanel.
        mnuClear.setAction(((SIPServerPanel)mainPanel).clearLogAction);
        mnuView.add(mnuClear);

        mainMenu.add(mnuView);

        setJMenuBar(mainMenu);

        pack();
    }

    /**
     * Marks exiting before stopping, so the later not-running event disposes the window; the join
     * below blocks the event thread for up to two seconds.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
	serverStatus = SERVER_EXITING;
	Thread shutdown = stopSIPServer();
	if (shutdown==null)
	   return;

        try {
           // give it 2 seconds to handle a proper shutdown
	   shutdown.join(2000);
        } catch (InterruptedException ex) {
	   ex.printStackTrace();
        }
    }

    /**
     * The last argument without a dash is the configuration path, -debug in any case sends the
     * proxy log to standard output, and -start starts the proxy once it is created; other dash
     * flags are ignored. For example, -start conf.xml -debug autostarts with conf.xml and logs to
     * System.out.
     */
    public static void main(String args[]) {
	boolean autostart = false;

        // use the system look and feel
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

	String defaultConfFile = null;
	String confFile = null;
	int sz = args.length;
	PrintStream out = null;

	if(sz>0)
	for(int i = 0; i < sz; i++) {
		String arg = args[i];
		if (!arg.startsWith("-"))   {
	   		defaultConfFile = args[i];
		} else {
			if (args[i].equalsIgnoreCase("-debug"))
				out = System.out;

			if (args[i].equalsIgnoreCase("-start"))
				autostart = true;
		}
   	}

	if (defaultConfFile==null) {
		// approach: start with a default sip-server configuration for this installation,
		//           then copy that config file over to a writable working directory
		defaultConfFile = FileManager.prepareWritableFile(ToolkitDirs.API +
			"/sip/configuration/configuration.xml");
	}

	// Converts slashes to the platform separator, so a/b/c.xml becomes a\b\c.xml on Windows.
	confFile = defaultConfFile.replace('/', File.separatorChar);

        final String confFile_ = confFile;
	final PrintStream out_ = out;
	final boolean start = autostart;

        // The frame is built and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new SIPServer(confFile_, out_, start).setVisible(true);
            }
        });
    }

    /**
     * The four actions are static, so every frame in the VM shares them; the key strokes are
     * Ctrl+A for start, Ctrl+T for stop, Escape for exit and Ctrl+P for options.
     */
    private void createGUIActions() {

        startAction = new UIAction(ToolkitResources.getString("SIP.SERVER_START"),
        getIcon("start.gif"),
        ToolkitResources.getString("SIP.SERVER_START_TOOLTIP"),
        ToolkitResources.getString("SIP.SERVER_START_SHORTCUT").charAt(0),
        KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK),
        true) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                performStartAction();
            }
        };

        stopAction = new UIAction(ToolkitResources.getString("SIP.SERVER_STOP"),
        getIcon("stop.gif"),
        ToolkitResources.getString("SIP.SERVER_STOP_TOOLTIP"),
        ToolkitResources.getString("SIP.SERVER_STOP_SHORTCUT").charAt(0),
        KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK),
        false) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                performStopAction();
            }
        };

        exitAction = new UIAction(ToolkitResources.getString("EXIT"),
        null,
        ToolkitResources.getString("SIP.SERVER_EXIT_TOOLTIP"),
        ToolkitResources.getString("SIP.SERVER_EXIT_SHORTCUT").charAt(0),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        true) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                performExitAction();
            }
        };

        openOptionsAction = new UIAction(ToolkitResources.getString("SIP.OPTIONS_MENU"),
        getIcon("options.gif"),
        ToolkitResources.getString("SIP.OPTIONS_TOOLTIP"),
        ToolkitResources.getString("SIP.OPTIONS_SHORTCUT").charAt(0),
        KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK),
        true) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                performOpenOptionsAction();
            }
        };

    }

    /**
     * The dialog is modal, so setVisible blocks until it closes. It reads configuration, so the
     * init thread must have finished first; on OK the edits are applied to configuration and
     * written to disk, and otherwise nothing changes.
     */
    void performOpenOptionsAction() {
        OptionsDialog optionsDialog = new OptionsDialog(this, true);
        Hashtable configValues = loadParameters(configuration);
        optionsDialog.initializeConfiguration(configValues);
	optionsDialog.setLocationRelativeTo(this);
        optionsDialog.setVisible(true);

        //	if user changes proxy info, save the information in the configuration file
        if(optionsDialog.getStatus() == OptionsDialog.OK) {
	   Hashtable newConfig = optionsDialog.getConfiguration();
	   saveParameters(newConfig, configuration);
        }
    }

    void performExitAction() {
	int option = JOptionPane.showConfirmDialog(this,
		ToolkitResources.getString("SIP.SERVER_EXIT_DLG_MESSAGE"),
		ToolkitResources.getString("SIP.SERVER_EXIT_DLG_TITLE"),
		JOptionPane.YES_NO_OPTION);

	// Zero is JOptionPane.YES_OPTION; any other answer, including closing the dialog, keeps the
	// server running.
	if (option==0) {

		// Set before stopping so that propertyChange disposes the window once the proxy reports it
		// is no longer running.
		serverStatus = SERVER_EXITING;

		Thread shutdown = stopSIPServer();
		if (shutdown==null)
		   return;

        	try {
           		// give it 2 seconds to handle a proper shutdown
			shutdown.join(2000);
        	} catch (InterruptedException ex) {
			ex.printStackTrace();
        	}
        }
    }

    /**
     * serverStarted follows the wrapper's running events, not this call, so it stays false until
     * the proxy reports that it is up.
     */
    void performStartAction() {
	if (!isSIPServerStarted()) {
		startSIPServer();
	}
    }

    void performStopAction() {
	if (isSIPServerStarted()) {
		stopSIPServer();
	}
    }

    boolean isSIPServerStarted() {
	return this.serverStarted;
    }

    /**
     * Starts the proxy on a worker thread and ORs in the startup bit, so stopped 0x20 becomes
     * 0x21; the wait cursor stays until a running event or a startup error resets it.
     */
    void startSIPServer() {
	if (!isSIPServerStarted()) {
		Thread initProxy = new Thread() {
		   public void run() {
			final SIPServer s = theServerInstance;
			s.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			proxyWrapper.startProxy();
		   }
		};
		initProxy.start();

		serverStatus |= SERVER_STARTUP;
	}
    }

    /**
     * Stops the proxy on a worker thread and returns that thread so the exit paths can join it. It
     * ORs in the shutdown bit, so running 0x10 becomes 0x12, while exiting 0x3 stays 0x3.
     */
    Thread stopSIPServer() {
	Thread shutdown = new Thread() {
	   public void run() {
		    final SIPServer s = theServerInstance;
		    s.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    proxyWrapper.stopProxy();
	   }
	};
	shutdown.start();
	serverStatus |= SERVER_SHUTDOWN;
	return shutdown;
    }

    /**
     * Only disposes the frame; propertyChange calls it once a stop made while exiting has been
     * reported.
     */
    private void exit() { dispose(); }

	/* code that manages the icons / images needed by the app */

	private static final String IMAGE_RESOURCES = ToolkitDirs.LIB +
		File.separator + "images" + File.separator;

	/**
	 * Resolves a name under the toolkit images directory, so start.gif becomes
	 * LIB/images/start.gif with the platform separator.
	 */
	static Icon getIcon(String name) {
		return new ImageIcon(IMAGE_RESOURCES + name);
	}

	/**
	 * Runs on whichever thread the wrapper or registrations table fires from. Events from
	 * ProxyWrapper update the state, the log queue and the error dialogs; events from
	 * RegistrationsTable refresh the registered list.
	 */
	public void propertyChange(java.beans.PropertyChangeEvent propertyChangeEvent) {
		Object theObject = propertyChangeEvent.getSource();

		if (theObject instanceof ProxyWrapper) {

			String propName = propertyChangeEvent.getPropertyName();
			if (propName.equals("proxy running")) {
				// Takes a Boolean new value; the actions are toggled so that only one of start and
				// stop is enabled, and options can be edited only while stopped.
				this.serverStarted = ((Boolean)propertyChangeEvent.getNewValue()).booleanValue();

				// update visibility of the start/stop buttons
		       		startAction.setEnabled(!this.serverStarted);
		       		stopAction.setEnabled(this.serverStarted);
		       		openOptionsAction.setEnabled(!this.serverStarted);
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				// Traced for exit: closing sets the status to 0x3, stopping ORs in 0x2 and leaves
				// 0x3, and 0x3 & 0x3 equals 0x3, so the window is disposed. A normal stop gives
				// 0x12, and 0x12 & 0x3 is 0x2, so it is not. Because SERVER_EXITING equals STARTUP
				// | SHUTDOWN, any status holding both bits also passes.
				if ((serverStatus & SERVER_EXITING)==SERVER_EXITING  /*is exiting?*/
					|| (serverStatus==SERVER_STOPPED)) {
					proxyWrapper.removeRegistrationsListener(this);
					 // window exiting... get out...
					this.exit();
				}

				// is sip server running?
				if (this.serverStarted) {
					// Overwrites the status, which clears the startup bit so that later proxy
					// errors no longer open dialogs.
					serverStatus = SERVER_RUNNING;
					proxyWrapper.addRegistrationsListener(this);
					// Each running event starts a new consumer; it blocks in pop while the queue
					// is empty and checks serverStatus only after each pop returns.
					loggingThread = new Thread() {
						public void run() {
							while (serverStatus != SERVER_STOPPED) {
							     Object rr = rrFront.pop();
							     if(rr != null)
							     	updateLogWindow(rr);
							}
						}
					};
					// A daemon thread, so a consumer left waiting in pop does not keep the JVM
					// alive.
					loggingThread.setDaemon(true);
					loggingThread.start();
					updateRegistrationsWindow(proxyWrapper.getRegisteredUsers());
					updateDetailsWindow();

				} else {
					serverStatus = SERVER_STOPPED;
					updateRegistrationsWindow(null);
					updateDetailsWindow();
				}
			}else if (propName.equals("request sent")) {

			   // ignored

			} else if (propName.equals("proxy error")) {

			   // Dialogs appear only while the startup bit is set. After a start the status is
			   // 0x21, and 0x21 & 0x1 is 0x1, but once running it is 0x10 and errors are ignored.
			   if ((serverStatus & SERVER_STARTUP)==SERVER_STARTUP) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				JOptionPane.showMessageDialog(this,
					(String)propertyChangeEvent.getNewValue(),
					ToolkitResources.getString("SIP.ERROR_PROXY"),
					JOptionPane.ERROR_MESSAGE);
			   }
			} else if (propName.equals( "request" )) {
				// Queued rather than written here, so the notifying thread only performs an
				// append.
				Request req = (Request)propertyChangeEvent.getNewValue();
				rrFront.push(req);
			} else if (propName.equals( "response")) {
				Response resp = (Response)propertyChangeEvent.getNewValue();
				rrFront.push(resp);
			}
		} else if (theObject instanceof RegistrationsTable) {
		   	if (propertyChangeEvent.getPropertyName().equalsIgnoreCase("registrations" )) {
			   try {
			   	// Pauses the notifying thread for half a second before reading the registered
			   	// users; an interruption only ends the pause early.
			   	Thread.currentThread().sleep(500);
			   } catch (Exception ex) {
			   	;
			   }
			   updateRegistrationsWindow(proxyWrapper.getRegisteredUsers());
			   updateDetailsWindow();
			}
		}
	}

	/**
	 * Builds the map the options dialog shows, under the keys authentication, address, ports,
	 * domains and registrations, the same keys that saveParameters reads back.
	 */
	private Hashtable loadParameters(Configuration config) {
		Hashtable ht = new Hashtable();

		// load authentication and call routing configuration
		ht.put("authentication", config.enableAuthentication);

		// load ip address
		ht.put("address", new IPAddress(config.stackIPAddress));

		// load port configurations
		Hashtable ipp = config.listeningPoints;
		// One entry per configured listening point, in the Hashtable's iteration order, which need
		// not match the order of its keys.
		ServerListeningPoint[] slpDialog = new
			ServerListeningPoint[ipp.size()];

		int counter = 0;
		for (Object next : ipp.values()) {
			Association z = (Association)next;
			slpDialog[counter++] = new ServerListeningPoint(z.port, z.transport);
		}
		ht.put("ports", slpDialog);

		// load legal domains
		Vector domainList = config.domainList;
		// When domainList is null, the domains key is never added.
		String UIdomainList[] = null;
		if (domainList != null) {
		   counter = 0;
		   Vector v = new Vector();
		   // Keeps the first occurrence of each domain, so [a, b, a] gives [a, b].
		   for (Object next : domainList) {
			if (!v.contains(next ))
			  	v.add(next);
		   }

	           try {
	           	if (v.size() > 0) {
		   		UIdomainList = new String[v.size()];

				for (Object next: v) {
					UIdomainList[counter++] = (String)next;
				}
			} else {
			 	// no domains configured, use the local host name
			 	try
			 	{
				 	// With no domains, the local host name becomes the only domain; if the lookup
				 	// throws, UIdomainList stays null.
				 	InetAddress home = InetAddress.getLocalHost();

				 	home.getAddress();

				 	String addrstr = home.getHostName();

				 	if (addrstr != null)
				 		UIdomainList = new String[] {addrstr};
				 	else
				 		UIdomainList = new String[] {};
			 	} catch (Exception exx)	{
				    // host name lookup failed, leave domains unset
			 	}
			}

		   	ht.put("domains", UIdomainList );

		   } finally  {
		   }
		}

		// load user registrations
		ht.put("registrations",
			UserRegistration.parseRegistrations(config.registrationsFile,
			config.passwordsFile));

		return ht;
	}

	/**
	 * Writes the dialog's values into current in place, then writes three files one after another;
	 * a failure to open one file only prints a message and the later files are still attempted.
	 * The map must hold every key that loadParameters puts, with the same types, or the casts and
	 * array reads throw.
	 */
	private Configuration saveParameters(Hashtable newConfig, Configuration current) {
		/* New configuration file is generated when user changes something
		   in the proxy option dialog. Write failures are reported on
		   standard output.
		*/
		//  1. update authentication
		current.enableAuthentication = ((Boolean)newConfig.get("authentication")).booleanValue();

		//    2. update address
		current.stackIPAddress= ((IPAddress)newConfig.get("address")).toString();

		//    3. update ports
		ServerListeningPoint[] slpDialog = (ServerListeningPoint[])
		   newConfig.get("ports");

		// Listening points are renumbered from zero, so two points become ListeningPoint0 and
		// ListeningPoint1, replacing the old table.
		Hashtable ht = new Hashtable();

		for(int i = 0; i < slpDialog.length; i++) {
			Association n = new Association(Integer.toString(slpDialog[i].getPort()), slpDialog[i].getTransport());
			ht.put("ListeningPoint" + i, n);
		}
		current.listeningPoints = ht;

		//    4. update domains, dropping duplicates
		String[] domains = (String[])newConfig.get("domains");
		Vector v = new Vector();
		for(int i = 0; i < domains.length; i++) {
			if (!v.contains(domains[i])) v.add(domains[i]);
		}
		current.domainList = v;

		//    5. get registrations
		String registrationsFile = current.registrationsFile;
		String passwordsFile = current.passwordsFile;
		UserRegistration[] urs = (UserRegistration[])newConfig.get("registrations");

		//    6. write registrations to registrations file
		try {
			// FileOutputStream truncates an existing file, so the file is rewritten in full from
			// urs.
			PrintWriter pw = new PrintWriter(new FileOutputStream(registrationsFile));
			UserRegistration.writeUserRegistrations(pw, urs);
			pw.close();
		} catch(FileNotFoundException fnfe) {
			System.out.println(ToolkitResources.getString("SIP.ERRORMSG_SAVE_REGISTRATIONS") + fnfe.getMessage());
		}

		//    7. write authorizations to password file
		try {
			PrintWriter pw2 = new PrintWriter(new FileOutputStream(passwordsFile));
			UserRegistration.writeUserAuthorizations(pw2, urs);
			pw2.close();
		} catch(FileNotFoundException fnfe) {
		   	System.out.println(ToolkitResources.getString("SIP.ERRORMSG_SAVE_PASSWORDS") + fnfe.getMessage());
		}

		//    8. output configuration changes to conf file
		try {
			// Writes the whole updated Configuration to the path the frame was started with; any
			// exception is printed rather than thrown.
			ProxyConfigurationHandler.writeFile(configurationFile,
					ProxyConfigurationHandler.createTags(current));
		}  catch(Exception fnfe) {
			System.out.println(ToolkitResources.getString("SIP.ERRORMSG_SAVE_CONFIG") + fnfe.getMessage());
		}

		// The caller ignores the return value, since the changes already live in current.
		return current;
	}

	/* Updates the call "log" window in the main panel */
	private synchronized void updateLogWindow(Object rr) {
		// Called from the logging thread; requests and responses get their own styles, and any
		// other object is dropped.
		SIPServerPanel mp = (SIPServerPanel)mainPanel;
		mp.getTextLogPane();
		String rrText = "";

		if (rr instanceof Request) {
			rrText = ((Request)rr).toString();
			mp.writeStyledRequest(rrText + "\n");
		} else if (rr instanceof Response) {
			rrText = ((Response)rr).toString();
			mp.writeStyledResponse(rrText + "\n");
		}

	}

	/* Updates the registration window with the latest entries */
	private synchronized void updateRegistrationsWindow(Collection newEntries) {

		// Rebuilds the model from scratch and then restores the selection by index, not by entry;
		// a null collection just empties the list.
		JList lstRegistered = getJListOfRegistered();
		int selIndex = lstRegistered.getSelectedIndex();
		DefaultListModel dlm = (DefaultListModel)lstRegistered.getModel();

		dlm.removeAllElements();
		if (newEntries != null) {
		   Object lastUser = null;
		   for (Object theRegistration: newEntries)
		   {
		   	dlm.addElement(theRegistration);
		   }
		}

		// Keeps the old index while it is still valid and otherwise selects the last row, so index
		// 4 with 3 entries selects 2; an empty list gives -1, which clears the selection.
		if (selIndex < dlm.getSize())
			lstRegistered.setSelectedIndex(selIndex);
		else
			lstRegistered.setSelectedIndex(dlm.getSize()-1);
	}

	/* Update details window based on the user selection */
	private void updateDetailsWindow() {
		SIPServerPanel mp = (SIPServerPanel)mainPanel;
		mp.updateDetailsWindow();
	}

	/* get reference to the window that displays list of registered callers */

	private JList getJListOfRegistered() {
		SIPServerPanel mp = (SIPServerPanel)mainPanel;
		return mp.lstRegistered;
	}

	/* blocking queue of requests and responses waiting to be logged */
	class Front extends Vector {
	   /**
	    * First in, first out: it waits while the queue is empty, and a swallowed interrupt resumes
	    * the wait, so a caller only gets null if null was pushed.
	    */
	   public synchronized Object pop() {
		while (this.size() == 0) {
		   try {
			wait();
		   } catch (InterruptedException ex) {
			;
		   } // end try
		}
		return remove(0);
	   }

	   public synchronized void push(Object obj) {
		addElement(obj);
		// Wakes one waiting consumer for each pushed item.
		notify();
	   }
	}

	/**
	 * Mirrors the last proxy running value from the wrapper; only propertyChange writes it.
	 */
	private boolean serverStarted = false;
	/**
	 * Holds either a whole state, running or stopped, or one of those with the startup or shutdown
	 * bits ORed in, or the exiting value.
	 */
	private int serverStatus = SERVER_STOPPED;

	static Action startAction;
	static Action stopAction;
	static Action exitAction;
	static Action openOptionsAction;

	private static final int SERVER_RUNNING = 0x10;
	private static final int SERVER_STOPPED = 0x20;
	private static final int SERVER_STARTUP = 0x1;
	private static final int SERVER_SHUTDOWN = 0x2;
	/**
	 * Equal to SERVER_STARTUP | SERVER_SHUTDOWN; it is assigned outright when exiting and tested
	 * as a mask in propertyChange.
	 */
	private static final int SERVER_EXITING = 0x3;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jsep1;
    private javax.swing.JMenuBar mainMenu;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuItem mnuClear;
    private javax.swing.JMenuItem mnuExit;
    private javax.swing.JMenu mnuFile;
    private javax.swing.JMenuItem mnuOptions;
    private javax.swing.JMenuItem mnuStart;
    private javax.swing.JMenuItem mnuStop;
    private javax.swing.JMenu mnuView;
    // End of variables declaration//GEN-END:variables

}
