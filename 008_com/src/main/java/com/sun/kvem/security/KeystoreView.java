/*
 * Provides the shared basis for a keystore window pane: a list of alias names backed by listModel,
 * a detail text area and the current keystoreFile. Subclasses supply the file extension, the
 * filter text, the list selection handler and the keystore operations (add certificate, check,
 * delete, save, create). openKeystoreFile and saveAsKeystore let the user choose a file, set
 * keystoreFile and then call the subclass hook or saveKeystore. importCertificate passes the
 * chosen certificate file to addCertIntoKeystore and marks the keystore as changed through
 * ksFileChanged.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract base for keystore views: handles a keystore opened or saved
 * locally, imports certificates and shows details of the listed entries.
 */


abstract public class KeystoreView {
    
    /**
     * Owning window, used as the parent of dialogs and notified after a successful open. The
     * no-argument constructor leaves it null.
     */
    protected SecurityUI ui;
   
    private final static Debug debug = Debug.create( KeystoreView.class );
    
    protected final static String ALIAS = "alias";

    /**
     * Assigned in the constructor from abstract methods. These run during superclass construction,
     * before any subclass field initializers, so overrides must not depend on subclass instance
     * fields.
     */
    private final String KEYSTORE_FILE_EXT;
    private final String KEYSTORE_FILTER_DESC;

    protected String labelListPanel;  
    protected String labelDetailsPanel;

    protected File keystoreFile ;

    /**
     * Set true after a certificate import. MECertToolbar.checkBeforeExit reads it to decide
     * whether to offer saving.
     */
    protected boolean ksFileChanged = false;


    /**
     * Not assigned in this class; the value held when a chooser opens becomes that chooser's
     * title.
     */
    protected String openFileTitle;
    protected String saveFileTitle;

    private static final String CERTIFICATE_FILE_EXT = "cer";
   
    //UI components 
    protected JList keyList =     
	    new JList((DefaultListModel) new DefaultListModel()); 

    protected DefaultListModel listModel 
	    = (DefaultListModel) keyList.getModel();
    protected JTextArea keyDetailArea = 
	    new JTextArea();

    // default directory for the file choosers
    protected final String defaultOpenDir = ToolkitDirs.APPDB;

    /**
     * Starting folder for both the open and the save-as chooser; importCertificate always starts
     * in APPDB instead.
     */
    protected String openDir = defaultOpenDir;



    protected KeystoreView(SecurityUI ui) {
	this.ui = ui;
	KEYSTORE_FILE_EXT = getKSFileExt();
	KEYSTORE_FILTER_DESC = getKSFilterDes();
	// Five pixels of empty left margin keep the alias text away from the list edge.
	keyList.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    }

    protected KeystoreView(){

	this(null);
    }


    /**
     * Returns the keystore file extension.
     */
    protected abstract String getKSFileExt();

    /**  
     * Returns the description of the keystore file.
     */
    protected abstract String getKSFilterDes();

    /**
     * Returns the specific ListSelectionListener registered to the keyList.
     */
    protected abstract ListSelectionListener getListSelectionHandler();


    /**
     * Show the dialog to choose the keystore file
    */
    protected void openKeystoreFile() {

	SmartFileChooser openFileChooser =
	    new SmartFileChooser(openDir);

	// Only files with the subclass's keystore extension are offered by the filter.
	openFileChooser.addExtFilter(KEYSTORE_FILE_EXT, 
		KEYSTORE_FILTER_DESC);

	openFileChooser.setDialogTitle( openFileTitle );
	openFileChooser.setApproveButtonMnemonic(
	    ToolkitResources.getString( "OPEN_SHORTCUT" ).charAt(0));
	if (openFileChooser.showOpenDialog(null) ==
		JFileChooser.APPROVE_OPTION) {
	    // A file that checkFile rejects is ignored: keystoreFile keeps its previous value and the
	    // owner is not notified.
	    if (checkFile(openFileChooser.getSelectedFile())) {
		keystoreFile = openFileChooser.getSelectedFile();

		//Actions after openKeystoreFile()
		ui.setActionAfterOpen();	
	    }
	}  
    }

    /**
     * Get the panel to list all alias.
     */
    protected JPanel getKeyListPanel() {
	JPanel panel = new JPanel();
	panel.setLayout(new BorderLayout(0, 5));

	panel.add(new JLabel(labelListPanel), BorderLayout.NORTH);

	ListSelectionModel lsm = keyList.getSelectionModel();
	// Each call adds the subclass handler to the same shared selection model again.
	lsm.addListSelectionListener(getListSelectionHandler());
	panel.add(new JScrollPane(keyList), BorderLayout.CENTER);

	return panel;
    }

    /**
     * Get the panel to show the details of the alias.
     */
    protected JPanel getKeyDetailPanel() {
	JPanel panel = new JPanel();
	panel.setLayout(new BorderLayout(0, 5));

	panel.add(new JLabel(labelDetailsPanel), BorderLayout.NORTH);

	panel.add(new JScrollPane(keyDetailArea), BorderLayout.CENTER);

	return panel;
    }

    /** 
     * Import a certificate into current keystore. 
    */
    protected void importCertificate() {

	SmartFileChooser importFileChooser 
	    = new SmartFileChooser(ToolkitDirs.APPDB);

	importFileChooser.setDialogTitle(
		ToolkitResources.getString("SECTOOL.SELECT_CERT"));
	importFileChooser.addExtFilter(CERTIFICATE_FILE_EXT, 
		ToolkitResources.getString("CERTIFICATE_FILE_FILTER_DESC"));

	importFileChooser.setApproveButtonText(
	   ToolkitResources.getString("SECTOOL.IMPORT"));
	importFileChooser.setApproveButtonMnemonic(
		ToolkitResources.getString("SECTOOL.IMPORT_SHORTCUT").charAt(0));

	if ( importFileChooser.showOpenDialog(ui) 
	    == JFileChooser.APPROVE_OPTION) {
            File certFile = importFileChooser.getSelectedFile();

	    FileInputStream fis ;

            try {
		fis = new FileInputStream(certFile);
		// The whole open stream is handed to the subclass to parse and add.
		addCertIntoKeystore(new BufferedInputStream(fis));
		// Reached only if addCertIntoKeystore did not throw. Any exception, including failure to
		// open the file, is only logged, and the keystore is not marked as changed.
		ksFileChanged = true;
		// Selects the last row of listModel, where an appended alias shows up, and that selection
		// drives the detail display.
		keyList.setSelectedIndex(listModel.getSize() - 1);
		fis.close();

	    } catch(Exception e) {
		debug.exception(1, e);
		debug.warning(e.toString());
            }
	}
    }

    /**
     * Add the certificate into the keystore
     */
    protected abstract void addCertIntoKeystore(BufferedInputStream bfi);

    /**
     * Checks whether or not the file matches the format,
     * returns true if it is o.k, otherwise false.
     */
    protected abstract boolean checkFile(File file);

    /**
     * Deletes the certificate from current keystore
     */
    protected abstract void deleteKey();


    protected abstract void saveKeystore();

    protected abstract void createKeystore();

    /**
     * Confirm whether or not delete the certificate.
     */
    protected void ConfirmAndDeleteKey() {

	try {
	    // deleteKey runs only on an explicit Yes; No or closing the dialog leaves the keystore
	    // unchanged.
	    if (JOptionPane.showConfirmDialog(ui,
		  ToolkitResources.getString("SECTOOL.CONFIRM_DELETE"),
		  ToolkitResources.getString("SECTOOL.CONFIRM_DELETE_TITLE"),
		  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

		deleteKey();
	    }

	} catch (HeadlessException he) {
	    debug.exception(1, he);
	    debug.warning(he.toString());
	}
    }


    

    /**
     * Save keystore in another path
     */
    protected void saveAsKeystore() {
	SmartFileChooser saveFileChooser =
	    new SmartFileChooser(openDir);

	saveFileChooser.setDialogTitle(saveFileTitle);
	saveFileChooser.setApproveButtonMnemonic(
	    ToolkitResources.getString("SECTOOL.SAVE_SHORTCUT").charAt(0));

	if (saveFileChooser.showSaveDialog(ui) ==
		JFileChooser.APPROVE_OPTION) {
	    // keystoreFile is replaced before saveKeystore runs, so the save goes to the new path. A
	    // cancelled chooser changes nothing.
	    keystoreFile = saveFileChooser.getSelectedFile();

	    saveKeystore();
	}

    }

    /**
     * Base default; the owner can ask a view whether it holds an SE keystore.
     */
    public boolean isSEKeyStore() {
        return false;
    }

    public File getKeystoreFile() {
      return keystoreFile;
    }

    public void setKeystoreFile(File keystoreFile) {
      this.keystoreFile = keystoreFile;
    }

    public JList getKeyList() {
	return keyList;
    }

    public DefaultListModel getListModel() {
	return listModel;
    }
    /**
     * Shows a fixed invalid-format message rather than the exception text, which goes only to the
     * debug log.
     */
    void invalidKSMessage(Exception e) {
	
        JOptionPane.showMessageDialog(ui,
	                    ToolkitResources.getString("INVALID_ME_KS_FORMAT"),
	                    ToolkitResources.getString("ERROR"), 
	                    JOptionPane.ERROR_MESSAGE);

        debug.exception(1, e);
    }

    /**
     * Unlike invalidKSMessage, this shows the exception's own text to the user.
     */
    void exceptionErrorMessage(Exception e) {

        JOptionPane.showMessageDialog(ui, e.toString(),
                            ToolkitResources.getString("ERROR"),
                            JOptionPane.ERROR_MESSAGE);

	debug.exception(1, e);
    }
}
