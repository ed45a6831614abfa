package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.ErrorMessages;
import com.sonyericsson.sdkme.common.LogViewer;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SwingAboutDialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Provides a GUI for the SDK IDE/Command-line plugin
 */
public final class GuiToolWindow extends JFrame {

	//*******************************************************************************************
	// FIELDS
	//*******************************************************************************************

	/** Explorer that manages the content shown in this window */
	DeviceExplorer explorer = null;

	/** Dialog for showing the device's real-time log */
	LogViewer logViewer = null;

	/** Menu item to enable KVM tracing */
	JCheckBoxMenuItem kvmTraceItem = null;

	/** Menu item to enable the serial network */
	JCheckBoxMenuItem networkItem = null;

	/** Menu item to show About dialog */
	JMenuItem aboutItem = null;

	/** Menu item to show documentation */
	JMenuItem helpItem = null;

	/** Menu item to show debug log */
	JMenuItem logItem = null;

	//*******************************************************************************************
	// METHODS : Actions
	//*******************************************************************************************

	/**
	 * Saves the log viewer's layout to the settings and exits on close
	 * @param aWindowEvent Triggering event
	 */
	private final void saveLayoutOnClose(WindowEvent aWindowEvent) {
		// Save the log viewer's location and size
		if(logViewer != null) {
			try {
				// getLocationOnScreen throws if the window is not showing, so layout saving is
				// skipped silently in that case.
				SdkUtil.setSettingPoint("setting.guitool.log.location",
					logViewer.getLocationOnScreen());
				SdkUtil.setSettingDimension("setting.guitool.log.size", logViewer.getSize());
			} catch(Exception e) {
				// Layout is not saved if it can't be read
			}
		}

		// Exit runs whether or not the layout could be saved.
		explorer.exit();
	}

	/**
	 * Displays documentation in the default browser
	 * @param aActionEvent Triggering actionevent
	 */
	private final void showDocs(ActionEvent aActionEvent) {
		// The path uses backslashes, so it resolves as intended only on Windows style file
		// systems.
		SdkUtil.openInBrowser(SdkUtil.getSdkHome() + "\\..\\docs\\index.html");
	}

	/**
	 * Displays the SDK About dialog
	 * @param aActionEvent Triggering actionevent
	 */
	private final void showAbout(ActionEvent aActionEvent) {
		JDialog dialog = new SwingAboutDialog(this);
		dialog.pack();
		// show() is the older Swing call; for a modal dialog it blocks until the dialog closes.
		dialog.show();
	}

	/**
	 * Displays a real-time log viewer
	 * @param aActionEvent Triggering actionevent
	 */
	private final void showLogViewer(ActionEvent aActionEvent) {
		// Once created, the viewer is kept and reused, so the stored layout is read only on the
		// first open.
		if(logViewer == null) {
			// Show entire log if logviewer isn't already open
			try {
				Point pos = SdkUtil.getSettingPoint("setting.guitool.log.location");
				Dimension size = SdkUtil.getSettingDimension("setting.guitool.log.size");
				logViewer =
					new LogViewer(explorer.getLogger(), explorer.localize("guitool.logviewer.name"),
						this, pos, size);
			} catch(FileNotFoundException ex) {
				showError(explorer.localize("logviewer.error.filenotfound"));
			}
		} else {
			if(!logViewer.isVisible()) {
				// A hidden viewer reloads the log instead of showing stale content; a visible one
				// just takes focus.
				logViewer.reopenLog();
			} else {
				logViewer.requestFocus();
			}
		}
	}

	/**
	 * Enables/disables tracing
	 * @param aActionEvent Triggering actionevent
	 */
	private final void toggleKvmTrace(ActionEvent aActionEvent) {
		if(kvmTraceItem.isSelected()) {
			explorer.setTraceEnabled(true);
		} else {
			explorer.setTraceEnabled(false);
		}
	}

	/**
	 * Enables/disables the serial network
	 * @param aActionEvent Triggering actionevent
	 */
	private final void toggleNetwork(ActionEvent aActionEvent) {
		if(networkItem.isSelected()) {
			explorer.setSerialNetworkEnabled(true);
		} else {
			explorer.setSerialNetworkEnabled(false);
		}
	}

	//*******************************************************************************************
	// METHODS : Constructor
	//*******************************************************************************************

	/**
	 * Constructs the Swing instance.
	 * @param aExplorer DeviceExplorer that manages the content to be shown in the GUI
	 */
	public GuiToolWindow(DeviceExplorer aExplorer) {
		super(aExplorer.localize("guitool.window.name"));
		explorer = aExplorer;

		// Set Icon
		URL iconUrl =
			ClassLoader.getSystemResource(explorer.getDescription("window.cornericon"));
		// getSystemResource gives null for an unknown name, and the icon is then built from a null
		// URL.
		setIconImage(new ImageIcon(iconUrl).getImage());

		// Window behavior
		this.addWindowListener(new WindowAdapter() {
			// Each listener keeps an explicit reference to the window and forwards to its private
			// handlers.
			private final GuiToolWindow owner;

			{
				owner = GuiToolWindow.this;
			}

			public void windowClosing(WindowEvent aWindowEvent) {
				owner.saveLayoutOnClose(aWindowEvent);
			}
		});

		JMenuBar menubar = new JMenuBar();
		this.setJMenuBar(menubar);

		JMenu installmenu = new JMenu(explorer.localize("guitool.filemenu.name"));
		// Each mnemonic is the first character of its localized string, so an empty string throws
		// StringIndexOutOfBoundsException while the window is built.
		installmenu.setMnemonic((explorer.localize("guitool.filemenu.mnemonic")).charAt(0));
		menubar.add(installmenu);

		installmenu.add(explorer.getInstallAction());
		installmenu.addSeparator();
		installmenu.add(explorer.getStartAction());
		installmenu.add(explorer.getStopAction());
		installmenu.add(explorer.getPauseAction());
		installmenu.add(explorer.getResumeAction());
		installmenu.addSeparator();
		installmenu.add(explorer.getRemoveAction());
		installmenu.add(explorer.getRmsDeleteAction());
		installmenu.add(explorer.getPropertiesAction());
		installmenu.addSeparator();

		JMenu startOptionsMenu = new JMenu(explorer.localize("guitool.filemenu.startoptions.name"));
		startOptionsMenu.setMnemonic((explorer.localize("guitool.filemenu.startoptions.mnemonic"))
			.charAt(0));

		kvmTraceItem = new JCheckBoxMenuItem(explorer.localize("guitool.filemenu.kvmtrace.name"));
		char kvmMnemo =
			(explorer.localize("guitool.filemenu.kvmtrace.mnemonic")).charAt(0);
		kvmTraceItem.setMnemonic(kvmMnemo);
		// The check boxes start from the explorer's current state so the menu matches the real
		// setting.
		kvmTraceItem.setState(explorer.isTraceEnabled());
		kvmTraceItem.addActionListener(new ActionListener() {
			private final GuiToolWindow owner;

			{
				owner = GuiToolWindow.this;
			}

			public void actionPerformed(ActionEvent aActionEvent) {
				owner.toggleKvmTrace(aActionEvent);
			}
		});
		// The start options submenu is built but never added; the trace and network items go
		// straight into the file menu.
		installmenu.add(kvmTraceItem);
		
		networkItem = new JCheckBoxMenuItem(explorer.localize("guitool.filemenu.sntwk.name"));
		char networkMnemo =
			(explorer.localize("guitool.filemenu.sntwk.mnemonic")).charAt(0);
		networkItem.setMnemonic(networkMnemo);
		networkItem.setState(explorer.isSerialNetworkEnabled());
		networkItem.addActionListener(new ActionListener() {
			private final GuiToolWindow owner;
			{
				owner = GuiToolWindow.this;
			}
			public void actionPerformed(ActionEvent aActionEvent) {
				owner.toggleNetwork(aActionEvent);
			}
		});
		installmenu.add(networkItem);
		
		installmenu.addSeparator();
		installmenu.add(explorer.getExitAction());

		JMenu viewmenu = new JMenu(explorer.localize("guitool.viewmenu.name"));
		viewmenu.setMnemonic((explorer.localize("guitool.viewmenu.mnemonic")).charAt(0));
		menubar.add(viewmenu);

		viewmenu.add(explorer.getRefreshAction());
		viewmenu.add(explorer.getClearAction());

		logItem = new JMenuItem(explorer.localize("guitool.viewmenu.log.name"));
		char logViewerMnemo = (explorer.localize("guitool.viewmenu.log.mnemonic")).charAt(0);
		logItem.setMnemonic(logViewerMnemo);
		viewmenu.add(logItem);

		logItem.addActionListener(new ActionListener() {
			private final GuiToolWindow owner;

			{
				owner = GuiToolWindow.this;
			}

			public void actionPerformed(ActionEvent aActionEvent) {
				owner.showLogViewer(aActionEvent);
			}
		});

		JMenu commands = new JMenu(explorer.localize("guitool.commandmenu.name"));
		commands.setMnemonic((explorer.localize("guitool.commandmenu.mnemonic")).charAt(0));
		menubar.add(commands);

		commands.add(explorer.getMemoryAction());
		commands.add(explorer.getStorageAction());
		commands.add(explorer.getGcAction());

		JMenu helpmenu = new JMenu(explorer.localize("guitool.helpmenu.name"));
		helpmenu.setMnemonic((explorer.localize("guitool.helpmenu.mnemonic")).charAt(0));
		menubar.add(helpmenu);

		helpItem = new JMenuItem(explorer.localize("guitool.helpmenu.help.name"));
		char helpMnemo = (explorer.localize("guitool.helpmenu.help.mnemonic")).charAt(0);
		helpItem.setMnemonic(helpMnemo);
		helpmenu.add(helpItem);

		helpItem.addActionListener(new ActionListener() {
			private final GuiToolWindow owner;

			{
				owner = GuiToolWindow.this;
			}

			public void actionPerformed(ActionEvent aActionEvent) {
				owner.showDocs(aActionEvent);
			}
		});

		helpmenu.addSeparator();
		aboutItem = new JMenuItem(explorer.localize("guitool.helpmenu.about.name"));
		char aboutMnemo = (explorer.localize("guitool.helpmenu.about.mnemonic")).charAt(0);
		aboutItem.setMnemonic(aboutMnemo);
		helpmenu.add(aboutItem);

		aboutItem.addActionListener(new ActionListener() {
			private final GuiToolWindow owner;

			{
				owner = GuiToolWindow.this;
			}

			public void actionPerformed(ActionEvent aActionEvent) {
				owner.showAbout(aActionEvent);
			}
		});
	}

	//*******************************************************************************************
	// METHODS : Error handlers
	//*******************************************************************************************

	/**
	 * Logs an error and displays it as a dialog box
	 * @param aErrorState String representing the type of error encountered
	 */
	protected final void showError(String aErrorState) {
		showError(aErrorState, null);
	}

	/**
	 * Logs an error and displays it as a dialog box
	 * @param aErrorState String representing the type of error encountered
	 * @param aErrorDetails Additional information about the error, if available
	 */
	protected final void showError(String aErrorState, String aErrorDetails) {
		String errMsg = explorer.translateResponse(aErrorState);
		explorer.log("Error: " + errMsg, 3);
		// An empty or missing translation falls back to the general default message; the raw
		// translation is logged first.
		if(errMsg == null || errMsg.equals("")) {
			errMsg = explorer.translateResponse("common.error.general.default");
		}

		if(null != aErrorDetails) {
			ErrorMessages tool = new ErrorMessages();

			// The details, then the two ErrorMessages lookups, are each added on a new line, in
			// that order.
			errMsg += "\n" + aErrorDetails;
			explorer.log("Error message: '" + aErrorDetails + "'", 3);
			errMsg += "\n" + tool.getOafMessage(aErrorDetails);
			errMsg += "\n" + tool.getExeMessage(aErrorDetails);
		}

		JOptionPane.showMessageDialog(this, errMsg,
			explorer.localize("guitool.error.name"), JOptionPane.ERROR_MESSAGE);
	}
}
