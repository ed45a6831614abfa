/*
 * Builds the keystore and certificate tool window: a menu bar, a toolbar and two tabs, each a
 * split pane showing one keystore view's key list and key details. Menu and toolbar actions go
 * through small listeners to currentKS, the view of the selected tab. Export is the exception: it
 * always imports from the SE keystore into the ME view. Jar signing is the other exception: it
 * hands this frame to a new jar signer. TabChangeListener swaps currentKS and recomputes which
 * actions are enabled. Closing the window or choosing Exit disposes the frame only when both views
 * pass checkBeforeExit.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keystore/Certificate management tool.
 */

public class SecurityToolbar extends SecurityUI implements Runnable {

    private static Debug debug = Debug.create(SecurityToolbar.class);

    /**
     * Tab indexes follow the order createUI adds the tabs, SE first at 0 and ME second at 1, and
     * TabChangeListener compares getSelectedIndex against them.
     */
    private static final int SE_TAB_FOCUSED = 0;

    private static final int ME_TAB_FOCUSED = 1;

    private JMenuBar menubar = new JMenuBar();

    private JToolBar toolbar = new JToolBar();

    SEKeystoreView seKeystoreView = new SEKeystoreView(this);

    MEKeystoreView meKeystoreView = new MEKeystoreView(this);

    /**
     * View that the file, key and save actions act on; starts as the SE view to match tab 0 being
     * selected first, and only TabChangeListener reassigns it.
     */
    KeystoreView currentKS = seKeystoreView;

    private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

    /**
     * Each action gets its label, a mnemonic taken from the first character of the shortcut
     * resource, and a tooltip.
     */
    ActionImpl newAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.NEW"),
	    ToolkitResources.getString("SECTOOL.NEW_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.NEW_TOOLTIP"));

    ActionImpl openAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.OPEN"),
	    ToolkitResources.getString("SECTOOL.OPEN_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.OPEN_TOOLTIP"));

    ActionImpl saveAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.SAVE"),
	    ToolkitResources.getString("SECTOOL.SAVE_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.SAVE_TOOLTIP"));

    ActionImpl saveAsAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.SAVE_AS"),
	    ToolkitResources.getString("SECTOOL.SAVE_AS_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.SAVE_AS_TOOLTIP"));

    ActionImpl importCertAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.IMPORT_CERT"),
	    ToolkitResources.getString("SECTOOL.IMPORT_CERT_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.IMPORT_CERT_TOOLTIP"));

    ActionImpl exportCertAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.EXPORT_CERT"),
	    ToolkitResources.getString("SECTOOL.EXPORT_CERT_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.EXPORT_CERT_TOOLTIP"));

    ActionImpl signJarAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.SIGN_JAR"),
	    ToolkitResources.getString("SECTOOL.SIGN_JAR_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.SIGN_JAR_TOOLTIP"));

    ActionImpl deleteAction = new ActionImpl(ToolkitResources
	    .getString("SECTOOL.DELETE"),
	    ToolkitResources.getString("SECTOOL.DELETE_SHORTCUT").charAt(0),
	    ToolkitResources.getString("SECTOOL.DELETE_TOOLTIP"));

    ActionImpl exitAction = new ActionImpl(ToolkitResources
	    .getString("EXIT"), ToolkitResources.getString("EXIT_SHORTCUT")
	    .charAt(0), ToolkitResources.getString("EXIT_TOOLTIP"));

    class DeleteAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    currentKS.ConfirmAndDeleteKey();
	}
    }

    class NewAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    // createKeystore runs on a fresh thread instead of the event thread, so this listener
	    // returns at once and nothing here waits for it or refreshes the title afterwards.
	    Thread thread = new Thread(new Runnable() {
		public void run() {
		    currentKS.createKeystore();
		}
	    });
	    thread.start();
	}
    }

    class OpenAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    currentKS.openKeystoreFile();
	    // Refreshed after opening so the title shows the newly opened file's name.
	    setTitle();
	}
    }

    class SaveAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    currentKS.saveKeystore();
	}
    }

    class SaveAsAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    currentKS.saveAsKeystore();

	}
    }

    class ImportCertAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    currentKS.importCertificate();
	}
    }

    class exportCertAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    // Ignores the selected tab and asks the ME view to import from the SE keystore.
	    meKeystoreView.importCertFromSeKeystore();
	}
    }

    class signJarAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    // A new signer is built on every click and given this frame.
	    SUNJavaKeystoreJarSigner jarSigner = new SUNJavaKeystoreJarSigner(
		    SecurityToolbar.this);
	    jarSigner.signJarAction();
	}
    }

    class ExitAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent e) {
	    // Short-circuit: if the user cancels for the SE view, the ME view is never asked about.
	    if (checkBeforeExit(seKeystoreView)
		    && checkBeforeExit(meKeystoreView)) {
		dispose();
	    }
	}
    }

    /** Creates a new instance of SecurityToolbar */
    public SecurityToolbar() {

	// The default close does nothing so the listener below can keep the window open when the user
	// cancels the unsaved-changes prompt.
	setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
		if (checkBeforeExit(seKeystoreView)
			&& checkBeforeExit(meKeystoreView)) {
		    dispose();
		}
	    }
	});
	// setTitle reads currentKS, which the field initializers have already set before this
	// constructor body runs.
	setTitle();
	createUI();
    }

    /**
     * Opens the tool in its own window.
     */
    public static void main(String[] args) {
	// Construction failures are reported through debug and Debug.warning instead of escaping main.
	try {
	    new SecurityToolbar().setVisible(true);
	} catch (Exception ex) {
	    debug.exception(1, ex);
	    Debug.warning(ex.toString());
	}
    }

    /**
     * Lets the frame be shown by passing it as a Runnable, for example to a Thread.
     */
    public void run() {
	setVisible(true);
    }

    protected void createUI() {

	// Actions
	newAction.addActionListener(new NewAction());
	openAction.addActionListener(new OpenAction());
	saveAction.addActionListener(new SaveAction());
	// Actions that need an open keystore or a selected key start disabled, so only New, Open and
	// Exit are live at first.
	saveAction.setEnabled(false);
	saveAsAction.addActionListener(new SaveAsAction());
	saveAsAction.setEnabled(false);
	deleteAction.addActionListener(new DeleteAction());
	deleteAction.setEnabled(false);
	importCertAction.addActionListener(new ImportCertAction());
	importCertAction.setEnabled(false);
	exportCertAction.addActionListener(new exportCertAction());
	signJarAction.addActionListener(new signJarAction());
	exportCertAction.setEnabled(false);
	signJarAction.setEnabled(false);
	exitAction.addActionListener(new ExitAction());

	// file menu
	JMenu fileMenu = new JMenu(ToolkitResources.getString("FILE"));
	fileMenu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT")
		.charAt(0));
	fileMenu.add(newAction);
	fileMenu.add(openAction);
	fileMenu.add(saveAction);
	fileMenu.add(saveAsAction);
	fileMenu.addSeparator();
	fileMenu.add(exitAction);
	menubar.add(fileMenu);
	JMenu actionMenu = new JMenu(ToolkitResources
		.getString("SECTOOL.ACTION"));
	actionMenu.setMnemonic(ToolkitResources.getString(
		"SECTOOL.ACTION_SHORTCUT").charAt(0));
	// Export, Import and Delete appear only in the Action menu, while Sign Jar appears only on the
	// toolbar.
	actionMenu.add(exportCertAction);
	actionMenu.add(importCertAction);
	actionMenu.addSeparator();
	actionMenu.add(deleteAction);
	menubar.add(actionMenu);
	setJMenuBar(menubar);

	// ToolBar
	toolbar.add(newAction);
	toolbar.add(openAction);
	toolbar.add(signJarAction);
	toolbar.add(saveAction);
	toolbar.addSeparator();
	this.getContentPane().add(toolbar, BorderLayout.NORTH);

	// SplitPane
	JSplitPane seSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
		seKeystoreView.getKeyListPanel(), seKeystoreView
			.getKeyDetailPanel());
	JSplitPane meSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
		meKeystoreView.getKeyListPanel(), meKeystoreView
			.getKeyDetailPanel());
	// Divider offsets in pixels from the left edge: 250 for the ME list, 70 for the SE list.
	meSplitPane.setDividerLocation(250);
	seSplitPane.setDividerLocation(70);
	seSplitPane.setContinuousLayout(true);
	meSplitPane.setContinuousLayout(true);

	// Tabbed Pane
	tabbedPane.addTab(ToolkitResources.getString("SECTOOL.J2SE_TAB"),
		seSplitPane);
	tabbedPane.addTab(ToolkitResources.getString("SECTOOL.J2ME_TAB"),
		meSplitPane);
	// Mnemonic indexes match SE_TAB_FOCUSED and ME_TAB_FOCUSED.
	tabbedPane.setMnemonicAt(0, ToolkitResources.getString(
		"SECTOOL.J2SE_TAB_SHORTCUT").charAt(0));
	tabbedPane.setMnemonicAt(1, ToolkitResources.getString(
		"SECTOOL.J2ME_TAB_SHORTCUT").charAt(0));
	tabbedPane.addChangeListener(new TabChangeListener());
	this.getContentPane().add(tabbedPane);

	setSize(600, 400);
	WindowUtils.center(this, null);
    }

    /**
     * Overrides the base getKeystoreView so it returns the SE view.
     */
    protected SEKeystoreView getKeystoreView() {
	return seKeystoreView;
    }

    protected MEKeystoreView getMEKeystoreView() {
	return meKeystoreView;
    }

    protected String getIconName() {
	return "sign-win.gif";
    }

    /**
     * Appends the current view's keystore file name in brackets, so a file keys.ks gives the
     * SECTOOL.TITLE text followed by [keys.ks]; with no file the bare resource text is used.
     */
    public void setTitle() {
	String title = ToolkitResources.getString("SECTOOL.TITLE");
	if (currentKS.getKeystoreFile() != null) {
	    setTitle(title + " [" + currentKS.getKeystoreFile().getName() + "]");
	} else {
	    setTitle(title);
	}
    }

    /**
     * true disables delete, export and sign; false enables delete and, only for an SE keystore,
     * export and sign, leaving those two untouched for an ME keystore.
     */
    void setActionFromListListener(boolean rmvenable) {
	if (rmvenable) {
	    deleteAction.setEnabled(false);
	    exportCertAction.setEnabled(false);
	    signJarAction.setEnabled(false);
	} else {
	    deleteAction.setEnabled(true);
	    if (currentKS.isSEKeyStore()) {
		exportCertAction.setEnabled(true);
		signJarAction.setEnabled(true);
	    }
	}
    }

    /**
     * Only ever enables save, save as and import, and only once the current view has a file; it
     * never disables them.
     */
    public void setActionAfterOpen() {
	if (currentKS.getKeystoreFile() != null) {
	    saveAction.setEnabled(true);
	    saveAsAction.setEnabled(true);
	    importCertAction.setEnabled(true);
	}
    }

    public void setSelectedTab(int tab) {
	tabbedPane.setSelectedIndex(tab);
    }

    /**
     * Returns true to let the exit proceed. With unsaved changes it shows a modal three-button
     * dialog and blocks until it is answered. Exit without saving gives true, and Save and exit
     * saves this view and then gives true. Cancel or closing the dialog gives false, because both
     * leave the string "null" as input, which matches neither of the first two options.
     */
    private boolean checkBeforeExit(KeystoreView ksView) {
	if (ksView.ksFileChanged) {
	    Object options[] = {
		    ToolkitResources.getString("SECTOOL.EXIT_WITHOUT_SAVE"),
		    ToolkitResources.getString("SECTOOL.SAVE_AND_EXIT"),
		    ToolkitResources.getString("SECTOOL.CANCEL") };
	    SmartInputDialog simp = new SmartInputDialog(this,
		    ToolkitResources.getString("SECTOOL.TITLE"),
		    ToolkitResources.format("SECTOOL.FILE_NOT_SAVED_MESSAGE",
			    ksView.keystoreFile), options);
	    simp.pack();
	    WindowUtils.center(simp, this);
	    simp.setVisible(true);
	    if (simp.getInputValue().equals((String) options[0])) {
		return true;
	    } else if (simp.getInputValue().equals((String) options[1])) {
		ksView.saveKeystore();
		return true;
	    } else {
		return false;
	    }
	}
	// No unsaved changes means no prompt.
	return true;
    }

    class TabChangeListener implements ChangeListener {
	public void stateChanged(ChangeEvent ce) {
	    // Any index other than 0 or 1 leaves currentKS as it was.
	    if (tabbedPane.getSelectedIndex() == SE_TAB_FOCUSED) {
		currentKS = seKeystoreView;
	    } else if (tabbedPane.getSelectedIndex() == ME_TAB_FOCUSED) {
		currentKS = meKeystoreView;
	    }

	    setTitle();
	    // With a file open, save, save as and import are on, and delete, export and sign follow
	    // the key selection. No key selected turns all three off, an ME keystore gets delete only,
	    // and an SE keystore gets all three. Example: switching to the ME tab with a key selected
	    // enables delete and disables export and sign.
	    if (currentKS.getKeystoreFile() != null) {
		importCertAction.setEnabled(true);
		saveAction.setEnabled(true);
		saveAsAction.setEnabled(true);
		if (currentKS.keyList.getSelectedIndex() == -1) {
		    deleteAction.setEnabled(false);
		    exportCertAction.setEnabled(false);
		    signJarAction.setEnabled(false);
		} else if (!currentKS.isSEKeyStore()) {
		    deleteAction.setEnabled(true);
		    exportCertAction.setEnabled(false);
		    signJarAction.setEnabled(false);
		} else {
		    deleteAction.setEnabled(true);
		    exportCertAction.setEnabled(true);
		    signJarAction.setEnabled(true);
		}
	    } else {
		// This view has no file, so every file-dependent action is turned off.
		importCertAction.setEnabled(false);
		saveAction.setEnabled(false);
		saveAsAction.setEnabled(false);
		exportCertAction.setEnabled(false);
		signJarAction.setEnabled(false);
		deleteAction.setEnabled(false);
	    }

	}
    }
}
