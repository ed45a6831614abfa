/*
 * Shows a Swing window for managing a Java SE keystore file in the toolkit application database.
 * The constructor builds and shows the window only if that file exists and passes SEKeystoreView's
 * check. Creating key pairs and certificate signing requests is done by building argument arrays
 * for KeyTool.main. Other actions import certificates or key pairs from other keystores, delete
 * keys and sign JARs. After a key pair is added or imported, its alias is inserted at its sorted
 * position in the view's list, and the certificate is copied into a lazily created MEKeystoreView.
 * The delete and sign actions are disabled when the list is empty and re-enabled after a create or
 * import.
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
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import sun.security.tools.KeyTool;

/**
 * Standard Edition KeyTool utility.
 */
public class SEKeyTool extends SecurityUI implements Runnable {
    
    /**
     * Logger for this class; level 1 is used for KeyTool argument dumps and caught exceptions.
     */
    private static Debug debug = Debug.create(SEKeyTool.class);

    /**
     * Holds the loaded keystore, its alias list model and the list and detail panels; every action
     * reads and writes keys through this view.
     */
    private SEKeystoreView seKeystoreView = new SEKeystoreView(this);
    /**
     * Created on the first call to exportCertToMeKeystore and reused after that.
     */
    private MEKeystoreView meKeystoreView = null;

    /**
     * The keystore that checkKSFile registers with the view; addNewKeyPair reads it back from disk
     * after KeyTool has written to it.
     */
    final File ksFile = new File(ToolkitDirs.APPDB, "keystore.sks");
    /**
     * Used to load ksFile and as the key password when copying entries; it must equal the literal
     * passed to KeyTool as both store and key password, or loading and getKey fail.
     */
    final char[] charPswdSE = "password".toCharArray();
    
    private JMenuBar menubar = new JMenuBar();
    private JToolBar toolbar = new JToolBar();
    
    /**
     * Kept as fields, not locals, because checkListSize and enabeledActions toggle them after the
     * UI is built.
     */
    private ActionImpl signJarAction    = new SignJarAction();
    private ActionImpl deleteAction     = new DeleteAction();
    /**
     * Stays null when the no-arg constructor is used; it is passed to JarSigner when signing.
     */
    private File currentProjectJadFile  = null;


    /**
     * The no-arg constructor runs first, so the window is already built and shown before the jad
     * file is stored; the field is read only later, when SignJarAction fires.
     */
    public SEKeyTool(File jadFile) {
        this();
        currentProjectJadFile = jadFile;
    }
    
    public SEKeyTool() {
        // When the keystore file is missing, only an error dialog appears; no UI is built and the
        // frame is never shown.
        if (!ksFile.exists()) {  
            //empty keystore
            JOptionPane.showMessageDialog(null, ToolkitResources.getString("FILE_MISSING") + ksFile.toString(), ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
        } else {  //keystore exists
            // On success checkKSFile also sets ksFile as the view's keystore file; on failure the
            // frame stays unbuilt and hidden.
            if ( checkKSFile() ) {  //if keystore file is correct, continue. otherwise go back
                createUI();
                WindowUtils.center(this, null);
                setVisible(true);
                // Must come after createUI, because it reads the key list and toggles actions that
                // createUI placed in the menu and toolbar.
                checkListSize();
            }
        }
    }
    
    /**
     * Empty body; the Runnable implementation does nothing.
     */
    public void run() {}
    
    
    /** 
     *  Does all the layout of the window
     */
    protected void createUI() {
        
        setTitle(ToolkitResources.getString("SECTOOL.SE.TITLE"));
                    
        //Set up action menu and buttons
        JMenu actionsMenu = new JMenu(ToolkitResources.getString("SECTOOL.ACTION"));
        // The mnemonic is the first character of the resource string, so that string must not be
        // empty or charAt(0) throws.
        actionsMenu.setMnemonic(ToolkitResources.getString("SECTOOL.ACTION_SHORTCUT").charAt(0));
        
        actionsMenu.add(signJarAction);
        
        // Each action instance is shared by its menu item and toolbar button, so enabling or
        // disabling the action updates both.
        NewPairAction newPairAction = new NewPairAction();
        actionsMenu.add(newPairAction);
        GenerateCertRequestAction generateCertRequestAction = new GenerateCertRequestAction();
        actionsMenu.add(generateCertRequestAction);
        ImportCerttAction importCertAction = new ImportCerttAction();
        actionsMenu.add(importCertAction);
        ImportPairAction importPairAction = new ImportPairAction();
        actionsMenu.add(importPairAction);
        actionsMenu.addSeparator();
        actionsMenu.add(deleteAction);
        ExitAction exitAction = new ExitAction();
        actionsMenu.addSeparator();
        actionsMenu.add(exitAction);
        
        menubar.add(actionsMenu);
        setJMenuBar(menubar);
        
        //Set up toolbar
        
        toolbar.add(signJarAction);
        toolbar.addSeparator();
        toolbar.add(newPairAction);
        toolbar.add(generateCertRequestAction);
        toolbar.add(importCertAction); 
        toolbar. add(importPairAction);
        getContentPane().add(toolbar, BorderLayout.NORTH);
        
        // The key list goes on the left and the detail panel for the selected key on the right.
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                        seKeystoreView.getKeyListPanel(),
                                        seKeystoreView.getKeyDetailPanel());
        getContentPane().add(sp, BorderLayout.CENTER);
          
        
        // Pads the preferred size and caps the height; for example, a preferred height of 400
        // gives min(500, 450) = 450.
        setSize(getPreferredSize().width+50, 
                Math.min(getPreferredSize().height+100, 450));
	// Closing disposes only this window, without exiting the application.
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        super.createUI();
            
    }
    
    protected SEKeystoreView getSEKeystoreView() {
        return seKeystoreView;
    }

    /**
     * Get the keystore password. 
     */
    protected String getPassword() {
        // Returns the same fixed store password that charPswdSE holds.
        return "password";
    }    
    
    protected String getIconName() {
        return "sign-win.gif";
    }
    

    
    //perform checking the keystore  file  
    //return true if the file is valid
    
    private boolean checkKSFile() {
        // Registers the file with the view only when the view accepts it, so every later action
        // works on ksFile.
        if (seKeystoreView.checkFile(ksFile)) {
            seKeystoreView.setKeystoreFile(ksFile);
            return true;
        }
        return false;       
    }
    
    //asure current selection in proper range,   key list contains at least one key
    private void checkListSize() {
        // With no keys there is nothing to delete or sign with, so both actions are disabled;
        // otherwise the first key is selected so the detail panel shows an entry.
        if (seKeystoreView.getListModel().getSize() == 0) {
            deleteAction.setEnabled(false);
            signJarAction.setEnabled(false);
        } else {
            seKeystoreView.getKeyList().setSelectedIndex(0);
        }
    }
    
    /**
     * Re-enables both actions without checking whether a key was actually added, for example when
     * the user cancelled.
     */
    private void enabeledActions() {
       deleteAction.setEnabled(true);
       signJarAction.setEnabled(true); 
    }
    
    
    /**
     * Runs KeyTool -genkey into the view's keystore file, then reloads ksFile from disk and copies
     * the new certificate and private key into the view's in-memory keystore. After that it
     * inserts the alias into the sorted list, selects it and exports the certificate to the ME
     * keystore.
     */
    private void addNewKeyPair(String alias, String dname) {
        
       //keytool -genkey -alias serverkey -keyalg RSA -dname "O=www.example.com, OU=Example Org/ST=California, C=US" 
       // -keystore keyStoreFileName.sks -storepass ksPassword -keypass ksPassword
            String [] args = new String[13];
            // Thirteen entries forming option/value pairs; the store and key passwords are the
            // same literal that charPswdSE holds.
            args[0] = "-genkey";
            args[1] = "-alias";
            args[2] = alias;
            //"serverkey" or "clientkey"
            args[3] = "-keyalg";
            args[4] = "RSA";
            args[5] = "-dname";
            args[6] = dname;
            args[7] = "-keystore";
            // This is ksFile, set by checkKSFile, which is the same file reloaded below.
            args[8] = seKeystoreView.getKeystoreFile().toString();
            args[9] = "-storepass";
            args[10] = "password";
            args[11] = "-keypass";
            args[12] = "password";

        debug.println(1, "Add key pair with arguments {0}", args);

        // The root window shows a wait cursor while KeyTool runs in-process; it is reset after the
        // load attempt.
        Component cmp = SwingUtilities.getRoot(this);
        
        if (cmp != null && cmp.isShowing()) {
	    cmp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } // if
        
        // Runs on the calling thread; NewPairAction calls this from its own thread, so the event
        // thread is not held during key generation.
        KeyTool.main(args);
        Certificate c = null;
        try {
            // Load the generated key pair into the view's keystore.
            FileInputStream in = new FileInputStream(ksFile);
            // A fresh JKS instance from the SUN provider reads the file KeyTool has just updated.
            KeyStore myStore = KeyStore.getInstance("JKS", "SUN");
            myStore.load(in,charPswdSE);
	        c = myStore.getCertificate(alias);
		Key key = myStore.getKey(alias, charPswdSE);
		seKeystoreView.getKeyStore().setCertificateEntry(alias, c);

		// setKeyEntry needs a certificate chain for a private key, so the single generated
		// certificate forms a one-element chain.
		Certificate[] chain = new Certificate[1];
		chain[0] = c;
		seKeystoreView.getKeyStore().setKeyEntry(alias, key, charPswdSE, chain);

        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
        
        // The cursor is reset even when loading failed, because the catch above only logs.
        if (cmp != null && cmp.isShowing()) {
            cmp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // if
        // The list is updated outside the try, so the alias is added to the list even if copying
        // the entry failed.
        int position = getAliasPosition(alias);
	seKeystoreView.getListModel().add(position, alias);
	seKeystoreView.getKeyList().setSelectedIndex(position);
        
        exportCertToMeKeystore();
    }
    
    
    /**
     * Finds the insertion index by adding the new alias to a copy of the current aliases, sorting
     * it and looking the alias up. For example, [alpha, gamma] plus beta sorts to [alpha, beta,
     * gamma], giving index 1.
     */
    private int getAliasPosition(String newAlias) {
        ArrayList aliases = Collections.list(seKeystoreView.getListModel().elements());
        aliases.add(newAlias);
        Collections.sort(aliases);
        return aliases.indexOf(newAlias);
    }
    
    
    /**
     * The ME view is created once and then reused; each call imports from the SE keystore and
     * saves the ME keystore.
     */
    private void exportCertToMeKeystore() {
        if (meKeystoreView == null) {
            meKeystoreView = new MEKeystoreView(this);
        }
        meKeystoreView.importCertFromSeKeystore();
        meKeystoreView.saveKeystore();
    }
    
    /**
     * Opens another keystore through a separate view and asks until the chosen alias is a key
     * entry. It then reads that private key, asking for a key password if needed, and stores it
     * with its chain under a name not already listed. Finally it saves, updates the list and
     * exports to the ME keystore.
     */
    private void importKeyPair() {
        SEKeystoreView importIKeystoreView = new SEKeystoreView(this);

        // get the key storage
        importIKeystoreView.openKeystoreFile();
        
        // A null keystore means no keystore was loaded, so the import stops here.
        if (importIKeystoreView.getKeyStore() == null) {
            return;
        }        
        // get aliases from the keystorage
        Enumeration aliases = importIKeystoreView.getListModel().elements();
        String[] values = new String[importIKeystoreView.getListModel().getSize()];
        int j = 0;
        while (aliases.hasMoreElements()) {
            values[j] = (String)aliases.nextElement();
            j++;
        }
        //
        // User dialog to get alias name
        //
        String aliasName = null;
        boolean goodValue = false;
        // Repeats until the chosen alias holds a private key; a null input returns at once, and an
        // exception from isKeyEntry leaves goodValue false, so the user is asked again.
        while (!goodValue) {
            SmartInputDialog sid = new SmartInputDialog(this,
                        ToolkitResources.getString("SECTOOL.ALIAS_LIST"), ToolkitResources.getString("SECTOOL.SELECT_SE_INDEX"), values);
            sid.pack();
            WindowUtils.center(sid, this);
            sid.setVisible(true);
            aliasName = sid.getInputValue();
            if (aliasName == null) {
                return;
            }
            try {
                if (!importIKeystoreView.getKeyStore().isKeyEntry(aliasName)) {
                    JOptionPane.showMessageDialog(null, ToolkitResources.getString("SECTOOL.SE.NO_PRIV_KEY"), ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
                    sid.setVisible(true);
                } else {
                    goodValue = true;
                }
            } catch (Exception e) {
                debug.exception(1, e);
                debug.warning(e.toString());
            }
        }
        // Becomes false only when the user answers the key password prompt with null.
        boolean keyRecovered = true;
        try {
            // check alias name
            String newAliasName = checkIfAliasExists(aliasName);
            Certificate[] chain = importIKeystoreView.getKeyStore()
                                        .getCertificateChain(aliasName);
            Key privateKey = null;
            try {
                // First tries the source keystore's store password as the key password;
                // UnrecoverableKeyException moves on to prompting the user.
                privateKey = importIKeystoreView.getKeyStore()
                        .getKey(aliasName, importIKeystoreView.getCharPswdSE());
            } catch (UnrecoverableKeyException urke) {
                boolean done = false;
                String recoveryPass=importIKeystoreView.promptUserForPassword(SEKeystoreView.ENTER_KEY_PSWD);
                // A null answer ends recovery with keyRecovered false; each wrong password throws
                // again and prompts again, so the loop runs until the key is read or the answer is
                // null.
                while (!done) {
                    try {
			if (recoveryPass != null) {
			    char [] recoveryPassChar=recoveryPass.toCharArray();
			    privateKey = importIKeystoreView.getKeyStore().getKey(aliasName, recoveryPassChar);
			    done = true;
			} else {
			    done = true;
			    keyRecovered = false;
			}
                    } catch (UnrecoverableKeyException e) {
                        recoveryPass=importIKeystoreView.promptUserForPassword(SEKeystoreView.ENTER_PSWD_AGAIN);
                    }
                }
            }
            if (keyRecovered) {
		// The key is stored in this tool's keystore under the possibly renamed alias, protected by
		// the source view's store password.
		seKeystoreView.getKeyStore().setKeyEntry(newAliasName, privateKey, 
			    importIKeystoreView.getCharPswdSE(), chain);

                // Save the keystorage
                seKeystoreView.saveKeystore();
                
                // update UI
                int index = getAliasPosition(newAliasName);
                seKeystoreView.getListModel().add(index, newAliasName);
                seKeystoreView.getKeyList().setSelectedIndex(index);
                
                exportCertToMeKeystore();
            }
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }
    
    	
    /**
     * If the alias is already in the list, asks for another name and checks it again recursively
     * until an unused name comes back. A null answer makes the next alias.equals throw
     * NullPointerException, which importKeyPair's outer catch logs, so the import ends.
     */
    private String checkIfAliasExists(String alias) {
        Enumeration aliases = seKeystoreView.getListModel().elements();
        while (aliases.hasMoreElements()) {
            if (alias.equals((String)aliases.nextElement())) {
                //
                // User dialog to get alias name
                //
                SmartInputDialog sid = new SmartInputDialog(this, false,
                      ToolkitResources.getString("SECTOOL.ALIAS_TITLE"), ToolkitResources.getString("SECTOOL.ENTER_ALIAS"));
                sid.pack();
                WindowUtils.center(sid, this);
                sid.setVisible(true);
                return checkIfAliasExists(sid.getInputValue());
            }
        }
        return alias;
    }
    
    
    private void createKeystore() {
        KeyPairDialog keypairDialog= new KeyPairDialog(this);
        keypairDialog.pack();
        WindowUtils.center(keypairDialog, null);
	keypairDialog.setVisible(true);
        
        // getDoCreation is false when the dialog was closed without asking for creation, so
        // nothing is generated.
        if (!keypairDialog.getDoCreation()) {
            return;
        }
        
        addNewKeyPair(keypairDialog.getAliasValue(), keypairDialog.getDnameValue());        
    }
        
    private void generateCertReq() {
        CSRDialog csrDialog = null;
        // Uses the lowest selected index of the key list as the alias to request a certificate
        // for.
        String aliasName = (String)seKeystoreView.getListModel().getElementAt(
                                    seKeystoreView.getKeyList().getMinSelectionIndex());
        //get parameters from user
        csrDialog= new CSRDialog(this, aliasName);
        csrDialog.pack();
        WindowUtils.center(csrDialog, null);
	csrDialog.setVisible(true);      
      
        if (!csrDialog.getDoCreation()) {
            return;
        } 
                
        //generate certificate signing request
        String[] args = new String[11];
        // Eleven entries: -certreq writes the request for this alias to the file chosen in the
        // dialog, using the same fixed store and key password.
        args[0] = "-certreq";
        args[1] = "-alias";
        args[2] = aliasName;
        args[3] = "-file";
        args[4] = csrDialog.getCsrFile().getPath();
        args[5] = "-keystore";
        args[6] = seKeystoreView.getKeystoreFile().toString();
        args[7] = "-storepass";
        args[8] = "password";
        args[9] = "-keypass";
        args[10] = "password";
        
	debug.println(1, "Generate Certificate Signing Request with arguments {0}", args);
        
        Component cmp = SwingUtilities.getRoot(this);
	if (cmp != null && cmp.isShowing()) {
	    cmp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } // if
        
        KeyTool.main(args);
        
        // This message is shown while the wait cursor is still set; the cursor is reset after the
        // dialog is dismissed.
        JOptionPane.showMessageDialog(this, ToolkitResources.getString("SECTOOL.SE.GEN_CERT_SUCCESS"), ToolkitResources.getString("SECTOOL.TITLE"), JOptionPane.INFORMATION_MESSAGE);
       
        if (cmp != null && cmp.isShowing()) {
            cmp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // if
    }
    
 
    /**
     * Saves the keystore right after the import, so the new certificate is persisted to the file.
     */
    private void importCertAction() {
        seKeystoreView.importCertificate();
        seKeystoreView.saveKeystore();
    }

    class ExitAction extends ActionImpl {
        public ExitAction() {
            super(ToolkitResources.getString("EXIT"), 
                  ToolkitResources.getString("EXIT_SHORTCUT").charAt(0), 
                  ToolkitResources.getString("EXIT_TOOLTIP"));
        }
        
      	public void actionPerformed(ActionEvent evt) {
	    // Hides and then disposes only this window.
	    SEKeyTool.this.setVisible(false);
	    SEKeyTool.this.dispose();
        }
    }
    
    class DeleteAction extends ActionImpl {
        public DeleteAction() {
            super(ToolkitResources.getString("SECTOOL.DELETE"), 
                  ToolkitResources.getString("SECTOOL.DELETE_SHORTCUT").charAt(0), 
                  ToolkitResources.getString("SECTOOL.DELETE_TOOLTIP"));
        }
	/**
	 * After deleting, the keystore is saved and checkListSize runs, so removing the last key
	 * disables delete and sign; otherwise the first key is selected.
	 */
	public void actionPerformed(ActionEvent ev) {
            // Delete key
            seKeystoreView.ConfirmAndDeleteKey();
     
            // update view
            seKeystoreView.saveKeystore();
            checkListSize();
        }  
    }    
    
    class SignJarAction extends ActionImpl {
        public SignJarAction() {
            super(ToolkitResources.getString("SECTOOL.SE.SIGN"), 
                  ToolkitResources.getString("SECTOOL.SE.SIGN_SHORTCUT").charAt(0),
                  ToolkitResources.getString("SECTOOL.SE.SIGN_TOOLTIP"));
        }
        
        public void actionPerformed(ActionEvent evt) {
            JarSigner js = new JarSigner(SEKeyTool.this, currentProjectJadFile);
            // The window closes only when signJarAction returns true; otherwise it stays open.
            if (js.signJarAction()){
                SEKeyTool.this.setVisible(false);
                SEKeyTool.this.dispose();
            }
	}
    }
    
    class NewPairAction extends ActionImpl {
        public NewPairAction() {
            super(ToolkitResources.getString("SECTOOL.SE.NEW"), 
                  ToolkitResources.getString("SECTOOL.SE.NEW_SHORTCUT").charAt(0),
                  ToolkitResources.getString("SECTOOL.SE.NEW_TOOLTIP"));
        }
        
	public void actionPerformed(ActionEvent ev) {
            // Runs on a new thread so the modal dialogs and KeyTool work do not hold the event
            // thread; the actions are re-enabled after createKeystore returns.
            new Thread(new Runnable() {
                public void run() {
                    createKeystore();
		    enabeledActions();
		}
            }).start();
	}
    }    
    
    class GenerateCertRequestAction extends ActionImpl {
        public GenerateCertRequestAction() {
            super(ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ"), 
                  ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_SHORTCUT").charAt(0),
                  ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_TOOLTIP"));
        }
        public void actionPerformed(ActionEvent ev) {
            // Runs on a new thread for the same reason as NewPairAction; the action states are not
            // changed afterwards.
            new Thread(new Runnable() {
                public void run() {
                   generateCertReq();
                }
            }).start();
            
        }
    }
        
    class ImportCerttAction extends ActionImpl {
        public ImportCerttAction() {
            super(ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT"), 
                  ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT_SHORTCUT").charAt(0),
                  ToolkitResources.getString("SECTOOL.SE.IMPORT_CERT_TOOLTIP"));
        }
        public void actionPerformed(ActionEvent ev) {
            // Runs the certificate import and save on a new thread.
            new Thread(new Runnable() {
                public void run() {
                    importCertAction();
		}
            }).start();
        }
    }
    
    class ImportPairAction extends ActionImpl {
        public ImportPairAction() {
            super(ToolkitResources.getString("SECTOOL.SE.IMPORT"),
                  ToolkitResources.getString("SECTOOL.SE.IMPORT_SHORTCUT").charAt(0),
                  ToolkitResources.getString("SECTOOL.SE.IMPORT_TOOLTIP"));
        }
        
        public void actionPerformed(ActionEvent ev) {
            // Unlike the other actions, this runs directly on the calling thread, and the actions
            // are re-enabled even when the import was cancelled.
            importKeyPair();
            enabeledActions();
        }
    }
    
}
