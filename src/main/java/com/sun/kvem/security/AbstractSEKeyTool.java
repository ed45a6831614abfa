/*
 * Builds a Swing window for managing signing keystores. A menu and toolbar of actions sit above a
 * split pane that shows the current view's key list and key details, and a status strip sits
 * below. The keystoreView field holds the active view, and setCurrentView swaps it and moves this
 * frame's property listener along with it. propertyChange then enables or disables actions in
 * response to "view-changed", "view-failed" and "selection-changed" events. Load actions choose a
 * view, set ksFile and call loadKeystore before refreshing the split pane, and key-pair creation
 * and import also copy the new certificate into a lazily built ME keystore view.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;


/**
 * The AbstractSEKeyTool class is the abstract implementation of the "SE" tool
 * for managing keystores for signing applications.
 */

public abstract class AbstractSEKeyTool extends SecurityUI implements Runnable, PropertyChangeListener {

    /**
     * Shared logger used by setCurrentView, propertyChange and the error paths; it must be
     * assigned before the constructor runs, because construction calls setCurrentView, which logs
     * through it.
     */
    protected static Debug debug = null;

    /**
     * Base window title; load actions append the keystore path or the default-keystore label in
     * brackets, and the constructor uses it alone when the default keystore fails to load.
     */
    protected static String windowTitle = null;

    // The default keystore name for the SE Keystore format
    public static final String DEFAULT_KEYSTORE_NAME = "keystore.ks"; //NI

    /**
     * seKeystoreView and usbKeystoreView are built in the constructor, while meKeystoreView stays
     * null until exportCertToMeKeystore first needs it.
     */
    private SEKeystoreView seKeystoreView;
    private USBTokenKeystoreView usbKeystoreView;
    private MEKeystoreView meKeystoreView = null;

    /**
     * Active view that every action reads and writes through; replace it only via setCurrentView
     * so the property listener follows the change.
     */
    protected KeystoreView keystoreView;     // The current view

    /**
     * Holds the active view's list panel on the left and its detail panel on the right;
     * showKeyStoreView swaps both sides in place.
     */
    private JSplitPane seSplitPane;

    protected boolean standalone = false;

    /**
     * Keystore file the current view works on; the token load sets it to null, which loadKeystore
     * treats as no file to check.
     */
    File ksFile;

    final char[] charPswdSE = "password".toCharArray(); //NI

    protected JMenuBar menubar = new JMenuBar();
    protected JToolBar toolbar = new JToolBar();

    /**
     * Signing action supplied by a subclass; createUI adds it to the Action menu and the toolbar
     * and propertyChange toggles it, so it must be non-null by the time createUI runs.
     */
    protected ActionImpl signAction = null;

    /**
     * refreshAction and loadTokenKs are protected so subclasses can reach them, while the
     * remaining actions are private to this class.
     */
    protected ActionImpl refreshAction = new RefreshAction();
    protected ActionImpl loadTokenKs = new LoadTokenKeystoreAction();
    private ActionImpl loadFileKs = new LoadFileKeystoreAction();
    private ActionImpl loadDefaultKs = new LoadWTKDefaultKeystoreAction();

    private ActionImpl deleteAction = new DeleteAction();

    private ActionImpl newPairAction = new NewPairAction();
    private ActionImpl importCertAction = new ImportCerttAction();
    private ActionImpl generateCertReqAction = new GenerateCertRequestAction();
    private ActionImpl importPairAction = new ImportPairAction();

    private JStatusPanel statusPanel;

    /**
     * Status codes index the icon array built in createUI: 0 shows the SE keystore icon, 1 the USB
     * icon and 2 the error icon; JStatusPanel.setStatus ignores any value outside 0..2.
     */
    protected static final int JKS_FILE = 0;
    protected static final int USB_TOKEN = 1;
    protected static final int ERROR_OPEN = 2;

    /**
     * Menu and toolbar action that runs the key-pair dialog and key creation off the event thread,
     * then posts success or failure to the status bar.
     */
    class NewPairAction extends ActionImpl {

        public NewPairAction() {
            // The first character of the shortcut resource becomes the mnemonic, so that resource
            // string must be non-empty or charAt(0) throws; every action below follows the same
            // rule.
            super(ToolkitResources.getString("SECTOOL.SE.NEW"),
                ToolkitResources.getString("SECTOOL.SE.NEW_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.SE.NEW_TOOLTIP")
                );
            putValue(SMALL_ICON, ToolkitResources.getIcon("newpair.png")); // NOI18N
        }

        public void actionPerformed(ActionEvent e) {
            // Each click starts a new thread so key generation does not block the event thread;
            // createKeystore opens its dialog from this worker thread.
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (createKeystore()) {
                            AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.KP_GENERATE_SUCCESS"));
                        } else {
                            AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.KP_GENERATE_FAILURE"));
                        }
                    }
                });
            t.start();
        }
    }

    /**
     * Runs generateCertReq on a fresh thread; it has no icon and appears only in the Keystore
     * menu, not the toolbar.
     */
    class GenerateCertRequestAction extends ActionImpl {
	public GenerateCertRequestAction() {
	    super(ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ"),
		ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_SHORTCUT").charAt(0),
		ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_TOOLTIP")
		);
	}

	public void actionPerformed(ActionEvent e) {
	    Thread t = new Thread(new Runnable() {
		public void run() {
                    generateCertReq();
		}
	    });
	    t.start();
    	}
    }

    /**
     * Imports a certificate into the current view and saves it on a worker thread;
     * importCertAction returns no result, so the success message is posted whenever it returns
     * without throwing.
     */
    class ImportCerttAction extends ActionImpl {

        public ImportCerttAction() {
            super(ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT"),
		ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT_TOOLTIP")
                );
		putValue(SMALL_ICON, ToolkitResources.getIcon("importcert.png")); // NOI18N
        }

        public void actionPerformed(ActionEvent e) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    importCertAction();
                    AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.CER_IMPORT_SUCCESS"));
                }
            });

            t.start();
        }
    }

    /**
     * Unlike the other keystore actions, this one runs importKeyPair directly on the event thread,
     * so its file chooser and alias dialog are shown synchronously.
     */
    class ImportPairAction extends ActionImpl {

        public ImportPairAction() {
            super(ToolkitResources.getString("SECTOOL.SE.IMPORT"),
                ToolkitResources.getString("SECTOOL.SE.IMPORT_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.SE.IMPORT_TOOLTIP")
                );
            putValue(SMALL_ICON, ToolkitResources.getIcon("importpair.png")); // NOI18N
        }

        public void actionPerformed(ActionEvent e) {
            if (importKeyPair()) {
                AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.KP_IMPORT_SUCCESS"));
            } else {
                AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.KP_IMPORT_FAILURE"));
            }
        }
    }

    /**
     * The Delete key removes the selected alias after the view's own confirmation and then saves
     * the keystore; a declined or failed delete clears the status text instead.
     */
    class DeleteAction extends ActionImpl {

        public DeleteAction() {
            super(ToolkitResources.getString("SECTOOL.DELETE"),
                ToolkitResources.getString("SECTOOL.DELETE_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.DELETE_TOOLTIP")
            );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        public void actionPerformed(ActionEvent e) {
            if (keystoreView.ConfirmAndDeleteKey()) {
                keystoreView.saveKeystore();
                AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.ALIAS_DELETED"));
            } else {
                AbstractSEKeyTool.this.setStatusMessage("");
            }
        }
    }

    /**
     * Escape hides and disposes this frame, the same as the DISPOSE_ON_CLOSE set in createUI, so
     * it closes only this window.
     */
    class ExitAction extends ActionImpl {

        public ExitAction() {
            super(ToolkitResources.getString("EXIT"),
                    ToolkitResources.getString("EXIT_SHORTCUT").charAt(0),
                    ToolkitResources.getString("EXIT_TOOLTIP")
                    );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractSEKeyTool.this.setVisible(false);
            AbstractSEKeyTool.this.dispose();
        }
    }

    /**
     * Ctrl+O switches to the SE view before the chooser opens, so the SE view stays active and
     * listening even if the dialog is cancelled.
     */
    class LoadFileKeystoreAction extends ActionImpl {

        public LoadFileKeystoreAction() {
            super(ToolkitResources.getString("SECTOOL.FROM_FILE"),
                ToolkitResources.getString("SECTOOL.FROM_FILE_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.FROM_FILE_TOOLTIP")
                );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            setCurrentView(seKeystoreView);

            JFileChooser fileDlg = new JFileChooser();

            final String ext = SEKeystoreView.getKSFileExt();

            final String desc = SEKeystoreView.getKSFilterDes();

            fileDlg.setDialogTitle(ToolkitResources.getString("SECTOOL.OPEN"));
            // The filter accepts directories so the user can navigate, plus files whose names end
            // with the SE keystore extension; the chooser's default all-files filter stays
            // available.
            fileDlg.addChoosableFileFilter(new FileFilter() {

                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().endsWith(ext)) {
                            return true;
                        }
                        return false;
                    }

                    public String getDescription() {
                        return desc;
                    }
                });


            int returnValue = fileDlg.showOpenDialog(AbstractSEKeyTool.this);


            if (returnValue == JFileChooser.APPROVE_OPTION) {
                // ksFile is replaced before loading, so after a failed load the new path is the
                // one a later refresh retries.
                ksFile = fileDlg.getSelectedFile();

                if (loadKeystore(ksFile)) {
                    AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_SUCCESS"), JKS_FILE);

                    // With windowTitle "T" and a chosen file /home/u/keys.ks, the title becomes "T
                    // [/home/u/keys.ks]".
                    AbstractSEKeyTool.this.setTitle(windowTitle + " [" + ksFile.getAbsolutePath() + "]"); //NI

                    AbstractSEKeyTool.this.showKeyStoreView(keystoreView);

                } else {
                    AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_FAILURE"), ERROR_OPEN);
                }
            }
        }
    }

    /**
     * Ctrl+D reloads DEFAULT_KEYSTORE_NAME from the toolkit APPDB directory into the SE view, the
     * same file the constructor opens.
     */
    class LoadWTKDefaultKeystoreAction extends ActionImpl {

        public LoadWTKDefaultKeystoreAction() {
            super(ToolkitResources.getString("SECTOOL.FROM_WTK"),
                ToolkitResources.getString("SECTOOL.FROM_WTK_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.FROM_WTK_TOOLTIP")
                );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            setCurrentView(seKeystoreView);

            ksFile = new File(ToolkitDirs.APPDB, DEFAULT_KEYSTORE_NAME);

            if (loadKeystore(ksFile)) {
                AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_SUCCESS"), JKS_FILE);
                AbstractSEKeyTool.this.setTitle(windowTitle + " [" + ToolkitResources.getString("SECTOOL.WTK_DEFAULT_KEYSTORE") + "]"); //NI
                AbstractSEKeyTool.this.showKeyStoreView(keystoreView);

            } else {
                AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_FAILURE"), ERROR_OPEN);
            }
        }
    }

    /**
     * Ctrl+T switches to the USB token view and loads it on a worker thread with a null file,
     * which makes loadKeystore skip its file-existence check.
     */
    class LoadTokenKeystoreAction extends ActionImpl {

        public LoadTokenKeystoreAction() {
            super(ToolkitResources.getString("SECTOOL.FROM_USB"),
                ToolkitResources.getString("SECTOOL.FROM_USB_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.FROM_USB_TOOLTIP")
                );
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            setCurrentView(usbKeystoreView);

            ksFile = null;

            // Only the split-pane swap is posted back to the event thread with invokeLater; the
            // status and title are set directly from this worker thread.
            Thread t = new Thread() {
                    public void run() {
                        if (loadKeystore(null)) {
                            AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_SUCCESS"), USB_TOKEN);
                            // This title is built from a resource string rather than windowTitle,
                            // so it can differ from the titles of the file-based loads.
                            AbstractSEKeyTool.this.setTitle(ToolkitResources.getString("SECTOOL.SE.TITLE") + " [" + ToolkitResources.getString("SECTOOL.USB_TOKEN") + "]"); //NI
                            SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run() {
                                        AbstractSEKeyTool.this.showKeyStoreView(keystoreView);
                                    }
                                });
                        } else {
                            AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_FAILURE"), ERROR_OPEN);
                        }
                    }
                };
            t.start();
        }
    }

    /**
     * F5 reloads the current ksFile into the current view and restores the earlier selection by
     * its list position, not by alias name.
     */
    class RefreshAction extends ActionImpl {

        public RefreshAction() {
            super(ToolkitResources.getString("SECTOOL.REFRESH"),
                ToolkitResources.getString("SECTOOL.REFRESH_SHORTCUT").charAt(0),
                ToolkitResources.getString("SECTOOL.REFRESH_TOOLTIP")
                );
            putValue(SMALL_ICON, ToolkitResources.getIcon("refresh.png")); // NOI18N
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        }

        public void actionPerformed(ActionEvent e) {
            // A value of -1 means nothing was selected, and in that case no selection is restored
            // after the reload.
            int key = keystoreView.getKeyList().getSelectedIndex();

            if (loadKeystore(ksFile)) {
                if (key > -1) {
                    keystoreView.getKeyList().setSelectedIndex(key);
                }
                AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_SUCCESS"));
            } else {
                AbstractSEKeyTool.this.setStatus(ToolkitResources.getString("SECTOOL.KEYSTORE_LOAD_FAILURE"), ERROR_OPEN);
            }
        }
    }

    /**
     * AbstractSEKeyTool constructor
     */
    public AbstractSEKeyTool() {
        // Both views must exist before setCurrentView and createUI, because createUI builds the
        // split pane from the current view's panels.
        seKeystoreView = new SEKeystoreView(this);
        usbKeystoreView = new USBTokenKeystoreView(this);
        setCurrentView(seKeystoreView);
        createUI();
        WindowUtils.center(this, null);
        // The default keystore is loaded at startup; if that fails, only the bare title is set and
        // the window is still shown.
        ksFile = new File(ToolkitDirs.APPDB, DEFAULT_KEYSTORE_NAME);

        if (loadKeystore(ksFile)) {
            setTitle(windowTitle + " [" + ToolkitResources.getString("SECTOOL.WTK_DEFAULT_KEYSTORE") + "]"); //NI
        } else {
            setTitle(windowTitle);
        }
        AbstractSEKeyTool.this.setVisible(true);

    }

    /**
     * Sets which view to interact with the Keystore that can be implemented
     * in descendants of this class
     */
    protected void setCurrentView(KeystoreView view) {
        // Detaching from the old view first stops events from a non-current view from toggling
        // actions; on the first call keystoreView is null and this step is skipped.
        if (keystoreView != null) {
            keystoreView.changeSupport.removePropertyChangeListener(this);
        }
        keystoreView = view;
        keystoreView.changeSupport.addPropertyChangeListener(this);
        debug.println(3, "Add PropertyChangeListener to {0}", keystoreView);

        debug.println(3, "Setting keystoreView to {0}", view);
    }

    /**
     * Returns the current keystore view
     *
     * @return An object of KeystoreView extended type
     */
    public KeystoreView getCurrentView() {
        return keystoreView;
    }

    /**
     * The argument only decides whether the existence check runs; the file that is actually
     * checked and loaded is ksFile, so every caller assigns ksFile first. A missing file shows an
     * error dialog and returns false without touching the view.
     */
    protected boolean loadKeystore(File ks) {
        if (ks != null && !ksFile.exists()) {
            JOptionPane.showMessageDialog(null, ToolkitResources.getString("FILE_MISSING") + ksFile.toString(),
                ToolkitResources.getString("ERROR"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return checkKeystore();
    }

    public void run() {
    }

    /**
     * Initializes the UI for the AbstractSEKeyTool class
     */
    protected void createUI() {
        // File menu holds the load submenu and Exit; the Keystore menu holds the key operations;
        // the Action menu holds the subclass's signing action.
        JMenu fileMenu = new JMenu(ToolkitResources.getString("SECTOOL.FILE"));
        fileMenu.setMnemonic(ToolkitResources.getString("SECTOOL.FILE_SHORTCUT").charAt(0));
        // Allow different actions for LoadXXXAction...
        JMenu loadKpMenu = new JMenu(ToolkitResources.getString("SECTOOL.LOAD_KEYSTORE"));
        loadKpMenu.setMnemonic(ToolkitResources.getString("SECTOOL.LOAD_KEYSTORE_SHORTCUT").charAt(0));

        // The load submenu lists the default keystore, a file and the USB token, in that order.
        loadKpMenu.add(loadDefaultKs);
        loadKpMenu.add(loadFileKs);
        loadKpMenu.add(loadTokenKs);
        fileMenu.add(loadKpMenu);
        fileMenu.addSeparator();
        fileMenu.add(new ExitAction());

        JMenu keyStoreMenu = new JMenu(ToolkitResources.getString("SECTOOL.KEYSTORE"));
        // This mnemonic is the first letter of the menu title itself, unlike the other menus,
        // which read a separate shortcut resource.
        keyStoreMenu.setMnemonic(ToolkitResources.getString("SECTOOL.KEYSTORE").charAt(0));
        keyStoreMenu.add(newPairAction);
        keyStoreMenu.add(generateCertReqAction);
        keyStoreMenu.add(importCertAction);
        keyStoreMenu.add(importPairAction);
        keyStoreMenu.addSeparator();
        keyStoreMenu.add(refreshAction);
        keyStoreMenu.add(deleteAction);

        JMenu actionMenu = new JMenu(ToolkitResources.getString("SECTOOL.ACTION"));
        actionMenu.setMnemonic(ToolkitResources.getString("SECTOOL.ACTION_SHORTCUT").charAt(0));
        actionMenu.add(signAction);

        menubar.add(fileMenu);
        menubar.add(keyStoreMenu);
        menubar.add(actionMenu);
        setJMenuBar(menubar);

        // The toolbar carries only the icon actions plus signing and refresh; delete and
        // certificate request are reachable from the menu alone.
        toolbar.add(newPairAction);
        toolbar.add(importPairAction);
        toolbar.add(importCertAction);
        toolbar.addSeparator();
        toolbar.add(signAction);
        toolbar.addSeparator();
        toolbar.add(refreshAction);

        getContentPane().add(toolbar, BorderLayout.NORTH);

        // The split pane starts with the panels of whatever view is current at this point, which
        // is the SE view when called from the constructor.
        seSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                keystoreView.getKeyListPanel(),
                keystoreView.getKeyDetailPanel());


        getContentPane().add(seSplitPane, BorderLayout.CENTER);

        // Icons are listed in status-code order, so array positions must match JKS_FILE, USB_TOKEN
        // and ERROR_OPEN; the initial status 0 shows the SE keystore icon.
        statusPanel =
            new JStatusPanel(
                new JLabel[] {
                    createJLabel(
                        ToolkitResources.getIcon("keystore.png"),
                        ToolkitResources.getString("SECTOOL.JAVASE_KEYSTORE")),
                    createJLabel(
                        ToolkitResources.getIcon("usb.png"),
                        ToolkitResources.getString("SECTOOL.USB_TOKEN")),
                    createJLabel(
                        ToolkitResources.getIcon("exit.gif"),
                        ToolkitResources.getString("SECTOOL.ERROR")),
                },
                0);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The superclass setup runs after this class has filled the content pane, and pack comes
        // last so the window size covers everything added.
        super.createUI();
        pack();
    }

    /**
     * These labels only carry an icon and tooltip; JStatusPanel copies both onto its single status
     * label when a status is chosen.
     */
    private JLabel createJLabel(Icon icon, String toolTip) {
        JLabel label = new JLabel(icon);
        label.setToolTipText(toolTip);
        return label;
    }

    public void setStatusMessage(String message) {
        statusPanel.setMessage(message);
    }

    /**
     * Sets the text and the icon together; an out-of-range status changes the text but keeps the
     * previous icon.
     */
    public void setStatus(String message, int status) {
        statusPanel.setMessage(message);
        statusPanel.setStatus(status);
    }

    protected KeystoreView getKeystoreView() {
        return keystoreView;
    }

    protected SEKeystoreView getSEKeystoreView() {
        return seKeystoreView;
    }

    /**
     * Returns a fixed password string, the same literal that generateCertReq passes to keytool as
     * both the store and key password.
     */
    protected String getPassword() {
        return "password";
    }

    protected String getIconName() {
        return "SignMidletIcon.png";
    }

    /**
     * setKeystoreFile is called only when the view accepts ksFile, so a rejected file is never
     * recorded on the view.
     */
    private boolean checkKeystore() {
        if (keystoreView.checkKeystore(ksFile)) {
            keystoreView.setKeystoreFile(ksFile);
            return true;
        }
        return false;
    }

    private int getListSize() {
        return keystoreView.getListModel().getSize();
    }

    /**
     * Shows a wait cursor on the top-level window only while it is on screen and restores the
     * default afterwards; on success the new certificate is also copied into the ME keystore.
     */
    private boolean addNewKeyPair(String newAlias, String newDname) {
        Component root = SwingUtilities.getRoot(this);
        if (root != null && root.isShowing()) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        boolean returnValue = keystoreView.addNewKeyPair(newAlias, newDname);
        if (root != null && root.isShowing()) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        if (returnValue) {
            exportCertToMeKeystore();
        }
        return returnValue;
    }


    /**
     * Builds MEKeystoreView on first use and reuses it afterwards; each call imports from the SE
     * keystore and then saves the ME keystore.
     */
    private void exportCertToMeKeystore() {
        // lazily initiated
        if (meKeystoreView == null) {
            meKeystoreView = new MEKeystoreView(this);
        }
        meKeystoreView.importCertFromSeKeystore();
        meKeystoreView.saveKeystore();
    }

    /**
     * Chooses a keystore file starting in the current keystore's folder, asks for its password,
     * loads it and lists its aliases. It then loops on an alias dialog until a private-key entry
     * is chosen or the user cancels, imports that entry into the current view and mirrors the
     * certificate to the ME keystore.
     */
    private boolean importKeyPair() {
        File initDir = null;

        // When the current view has no keystore file, initDir stays null and is passed to the
        // chooser as null.
        File seKeystore = keystoreView.getKeystoreFile();
        if (seKeystore != null) {
            initDir = seKeystore.getParentFile();
        }

        File ksToImport = SEKeystoreView.showOpenKeystoreFile(this, initDir);

        // A null result means the chooser was cancelled, so the import ends with false.
        if (ksToImport == null) {
            return false;
        }

        String pswd = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ksToImport);

        } catch (IOException ex) {
            debug.exception(2, ex);
            return false;
        }

        String title = ToolkitResources.getString("SECTOOL.ENTER_PSWD");
        pswd = SEKeystoreView.promptUserForPassword(this, title);
        // The same password unlocks the chosen store here and is passed on to importKeyPair for
        // the private-key entry.
        KeyStore Ks = SEKeystoreView.load(fis, pswd.toCharArray());


        String[] aliases = null;

        try {
            Enumeration e = Ks.aliases();
            // Aliases are gathered into a list so they can be sorted; natural String order is
            // case-sensitive, so "Zed" sorts before "abc".
            Vector v = new Vector();
            while (e.hasMoreElements()) {
                v.add(e.nextElement());
            }

            // sort them in alphabetical order.
            Collections.sort(v);
            aliases = (String[]) v.toArray(new String[v.size()]);

        } catch (KeyStoreException ex) {
            debug.exception(2, ex);
            return false;
        }
        boolean found = false;
        SmartInputDialog sid;

        String val = null;
        // A fresh dialog is built on each pass, so choosing an alias that is not a key entry, such
        // as a certificate-only entry, shows an error and asks again; cancelling returns null and
        // ends the import.
        while (!found) {
            sid = new SmartInputDialog(AbstractSEKeyTool.this,
                    ToolkitResources.getString("SECTOOL.ALIAS_LIST"),
                    ToolkitResources.getString("SECTOOL.SELECT_SE_INDEX"),
                    aliases);
            sid.pack();
            WindowUtils.center(sid, AbstractSEKeyTool.this);

            sid.setVisible(true);
            val = sid.getInputValue();

            if (val == null) {
                // user pressed cancel
                return false;
            }
            // Any exception from isKeyEntry aborts the whole import with false instead of
            // prompting again.
            try {
                if (!Ks.isKeyEntry(val)) {
                    JOptionPane.showMessageDialog(null, ToolkitResources.getString("SECTOOL.SE.NO_PRIV_KEY"),
                            ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
                    // prompt user again!
                    sid.setVisible(true);
                    continue;
                }
                found = true;

            } catch (Exception ex) {
                // better to yield a "no priv key" error somehow.
                // this should not be an issue
                debug.exception(1, ex);
                Debug.warning(ex.toString());
                return false;
            }
        }

        // On success the imported pair's certificate is also mirrored into the ME keystore, just
        // as for a newly generated pair.
        boolean returnValue = keystoreView.importKeyPair(Ks, val, pswd);
        if (returnValue) {
            exportCertToMeKeystore();
        }
        return returnValue;

    }

    /**
     * Reads the alias and distinguished name only after the dialog returns; when getDoCreation is
     * false nothing is created and false is returned.
     */
    private boolean createKeystore() {
        KeyPairDialog dialog = new KeyPairDialog(this);
        dialog.pack();
        WindowUtils.center(dialog, null);
        dialog.setVisible(true);

        if (!dialog.getDoCreation()) {
            return false;
        }

        return addNewKeyPair(dialog.getAliasValue(), dialog.getDnameValue());
    }

    /**
     * Uses the alias in the first selected row and returns silently when nothing is selected. It
     * asks for an output file, builds keytool -certreq arguments for the current keystore file and
     * runs keytool's Main in this JVM.
     */
    private void generateCertReq() {
	int index = keystoreView.getKeyList().getMinSelectionIndex();
	if (index == -1) {
	    return;
	}
	String alias = (String) keystoreView.getListModel().getElementAt(index);
        CSRDialog dialog = new CSRDialog(this, alias);
        dialog.pack();
        WindowUtils.center(dialog, null);
        dialog.setVisible(true);

        if (!dialog.getDoCreation()) {
            return;
        }
	// For alias "mykey" and chosen file out.csr, the arguments become -certreq -alias mykey -file
	// out.csr -keystore followed by the current keystore path, plus the fixed store and key
	// passwords.
	String[] certreqCmd = {
	    "-certreq",
	    "-alias",
	    alias,
	    "-file",
            dialog.getCsrFile().getPath(),
	    "-keystore",
            keystoreView.getKeystoreFile().toString(),
            "-storepass",
	    "password", //NI
	    "-keypass",
	    "password" //NI
	};

        // 1 - priority level
	debug.println(1, "Generate Certificate Signing" //NOI18N
                      + " Request with arguments {0}", certreqCmd);

	// The wait cursor is reset on both the error path and the success path; on success the
	// confirmation dialog is shown before the reset.
	Component root = SwingUtilities.getRoot(this);
	if (root != null && root.isShowing()) {
	    root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	try {
	    // keytool runs in-process; any exception it throws is logged and shown in an error dialog,
	    // and no success status is posted.
	    sun.security.tools.keytool.Main.main(certreqCmd);
        } catch (Exception ex) {
	    debug.exception(1, ex);
	    Debug.warning(ex.toString());
	    if (root != null && root.isShowing()) {
	        root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	    JOptionPane.showMessageDialog(this, ex.toString(),
		    ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
	    return;
	}

	JOptionPane.showMessageDialog(this, ToolkitResources.getString("SECTOOL.SE.GEN_CERT_SUCCESS"),
		    ToolkitResources.getString("SECTOOL.TITLE"), JOptionPane.INFORMATION_MESSAGE);

	if (root != null && root.isShowing()) {
	    root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	AbstractSEKeyTool.this.setStatusMessage(ToolkitResources.getString("SECTOOL.CER_GENERATE_SUCCESS"));
    }

    /**
     * The view imports the certificate and the keystore is then saved, whatever the import did.
     */
    private void importCertAction() {
        keystoreView.importCertificate();
        keystoreView.saveKeystore();
    }

    /*
     * Changes Key Store Views (SECtool/USBNetBeans tool)
     */
    protected void showKeyStoreView(KeystoreView ksView) {
        // Replaces both panes with the given view's panels; called after load actions and on every
        // view-changed event.
        seSplitPane.setLeftComponent(ksView.getKeyListPanel());
        seSplitPane.setRightComponent(ksView.getKeyDetailPanel());
    }

    /**
     * Matches three property names case-insensitively and ignores every other property name.
     */
    public void propertyChange(PropertyChangeEvent e) {

        String property = e.getPropertyName();
        Object source = e.getSource();

        debug.println(3, "Property {0} changed", property);
        debug.println(3, "Source is: {0}", source);


        if (property.equalsIgnoreCase("selection-changed")) {
            // Selection state is read from the current view's list, not from the event source;
            // with no selection, delete and sign are both disabled.
            if (keystoreView.getKeyList().getSelectedIndex() == -1) {
                deleteAction.setEnabled(false);
                signAction.setEnabled(false);
            } else {
                // With a selection, an SE view allows both delete and sign, while a token view
                // allows sign only.
                if (source instanceof SEKeystoreView) {
                    deleteAction.setEnabled(true);
                    signAction.setEnabled(true);
                } else if (source instanceof USBTokenKeystoreView) {
                    deleteAction.setEnabled(false);
                    signAction.setEnabled(true);
                }
            }
        } else if (property.equalsIgnoreCase("view-failed")) {
            // Every keystore action and signing are disabled, but the load items and Exit are not
            // on this list and stay usable, so another keystore can still be opened.
            debug.println(3, "Disabling all actions");
            newPairAction.setEnabled(false);
            importCertAction.setEnabled(false);
            importPairAction.setEnabled(false);
            generateCertReqAction.setEnabled(false);
            refreshAction.setEnabled(false);
            deleteAction.setEnabled(false);
            signAction.setEnabled(false);

        } else if (property.equalsIgnoreCase("view-changed")) {
            getListSize();

            // For the SE view, creation, import, certificate request and refresh are enabled;
            // delete and sign wait for a selection-changed event.
            if (source instanceof SEKeystoreView) {
                debug.println(3, "Enabling actions for SEKeystoreView");
                newPairAction.setEnabled(true);
                importCertAction.setEnabled(true);
                importPairAction.setEnabled(true);
                generateCertReqAction.setEnabled(true);
                refreshAction.setEnabled(true);
            } else if (source instanceof USBTokenKeystoreView) {
                // For the token view, creation, import and certificate request are disabled, while
                // delete and refresh are enabled.
                debug.println(3, "Enabling actions for USBTokenKeystoreView");
                newPairAction.setEnabled(false);
                importCertAction.setEnabled(false);
                importPairAction.setEnabled(false);
                generateCertReqAction.setEnabled(false);
                deleteAction.setEnabled(true);
                refreshAction.setEnabled(true);
            }

            // The split pane is refreshed with the current view's panels after each view change.
            showKeyStoreView(keystoreView);
        }
    }

    /**
     * Status strip with the message text on the left and a status icon on the right, at a fixed
     * preferred height derived from the panel font.
     */
    class JStatusPanel extends JPanel {

        private static final int HORIZONTAL_GAP = 2;
        private static final int BORDER_HEIGHT = 3;

        JLabel[] statuses;
        JLabel status = new JLabel();
        JLabel message = new JLabel("", JLabel.LEFT);

        JStatusPanel(JLabel[] statuses, int newStatus) {
            super(new BorderLayout(0, 0));
            this.statuses = statuses;
            setStatus(newStatus);
            add(Box.createHorizontalStrut(HORIZONTAL_GAP), BorderLayout.WEST);
            add(message, BorderLayout.CENTER);
            add(status, BorderLayout.EAST);
            Font f = UIManager.getDefaults().getFont("Panel.font"); // NOI18N
            // For a 12-point panel font, the height is 12 + 2*3 + 6 = 24 pixels; the width of 100
            // is only a preference, because the frame's BorderLayout stretches the SOUTH component
            // across the window.
            int h = f.getSize() + 2 * BORDER_HEIGHT + 6;
            setPreferredSize(new Dimension(100, h));
        }

        void setMessage(String message) {
            this.message.setText(message);
        }

        void clear() {
            message.setText("");
        }

        void setStatus(int newStatus) {
            // A null array or an out-of-range index leaves the current icon and tooltip unchanged.
            if (statuses != null && newStatus >= 0 && newStatus < statuses.length) {
                status.setIcon(statuses[newStatus].getIcon());
                status.setToolTipText(statuses[newStatus].getToolTipText());
            }
        }
    }
}
