package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.midp.mekeytool.MEKeyTool;
import com.sun.midp.mekeytool.PublicKeyStoreBuilderBase;
import com.sun.midp.publickeystore.PublicKeyInfo;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ME keystore view backed by MEKeyTool. Entry i of listModel holds the owner of key i in
 * publicKeystoreBB; deleteKey and the selection handler index the keystore by list position, so
 * both must change in step.
 */
public class MEKeystoreView extends KeystoreView {

    private static Debug debug = Debug.create(MEKeystoreView.class);

    MEKeyTool meKeyTool;

    PublicKeyStoreBuilderBase publicKeystoreBB;

    /** The default keystore in a MIDP device */
    private final static String MAIN_KS = "_main.mks";

    /** select key */
    private PublicKeyInfo selectedKey = null;

    boolean checkFormConstructor = false;
    private String labelDetailsPanel;
    private String labelListPanel;

    public MEKeystoreView(SecurityUI ui) {
        super(ui);

        // set titles
        openFileTitle = ToolkitResources.getString("SECTOOL.SELECT_ME_KS");
        saveFileTitle = ToolkitResources.getString("SECTOOL.SAVE_ME_KS");
        labelDetailsPanel = ToolkitResources.getString("SECTOOL.DETAILS");
        labelListPanel = ToolkitResources.getString("SECTOOL.CERT_LIST");

        // Try to open up the _main.mks keystore when the side tab is first
        // bringing up.
        File keystoreFile = new File(ToolkitDirs.APPDB + File.separator +
                                         MAIN_KS);

        // checkFormConstructor to indicate that openning _main.mks
        checkFormConstructor = true;
        // While the flag is set, a load failure shows the main-keystore message instead of the
        // generic invalid-keystore dialog; it is reset right after so later opens report failures
        // the usual way.
        if (checkKeystore(keystoreFile)) {
            this.keystoreFile = keystoreFile;
        }
        checkFormConstructor = false;

        // add list selection listenr on key list
        keyList.getSelectionModel().addListSelectionListener(
                getListSelectionHandler());
    }

    /**
     * Check the input file to see if it is a valid ME keystore, if it is
     * a valid keystore, populate the key list. Otherwise, throw the error
     * message
     */
    protected boolean checkKeystore(File keystore) {
        FileInputStream fis = null;

        try {
            // create a new ks file if it is an empty file
            fis = new FileInputStream(keystore);
            // A zero-length file is accepted as a new, empty keystore; createKeystore relies on
            // this after createNewFile.
            if (fis.available() > 0) {
                meKeyTool = new MEKeyTool( fis );
            } else {
                meKeyTool = new MEKeyTool();
            }
            fis.close();

            // If everything goes well, clean out the ListModel and return
            listModel.clear();
            // Reaching here means the file parsed; a rejected file throws earlier and leaves
            // meKeyTool and the list unchanged.
            publicKeystoreBB = meKeyTool.getKeystore();

            // Owners are copied in keystore order; getKey returns null once index reaches
            // numberOfKeys, which ends the loop. Three keys fill list entries 0 to 2.
            PublicKeyInfo publicKey = getKey(0);
            int index = 1;
            while (publicKey != null) {
                listModel.addElement(publicKey.getOwner());
                publicKey = getKey(index);
                index++;
            }
            keystoreFile = keystore;
            return true;

        } catch (IOException ioex) {
            // Failures during the constructor's _main.mks check get their own message; later I/O
            // failures use invalidKSMessage, and other exceptions are only logged.
            if (checkFormConstructor) {
                mainKSinvalidMessage(ioex);
            } else {
                invalidKSMessage(ioex);
            }
        } catch (Exception ex) {
            if (checkFormConstructor) {
                mainKSinvalidMessage(ex);
            } else {
                debug.exception(1, ex);
                debug.warning(ex.toString());
            }
        }

        return false;
    }

    public boolean isValid() {
        if (keystoreFile != null) {
            // Re-reading the file replaces meKeyTool and the list, so unsaved in-memory changes
            // are dropped.
            return checkKeystore(keystoreFile);
        } else {
            return false;
        }
    }

    /**
     * delete the selected keys.
     * Before being called, the user has aleady confirmed to delete the key
     * This method has to call MEkeyTool.deleteKey to delte the keys.
     */
    protected void deleteKey() {
        int firstIndex = keyList.getMinSelectionIndex();
        int lastIndex = keyList.getMaxSelectionIndex();

        // Walks from the highest selected index down, removing from the list and the keystore
        // together, so each removal leaves the lower list positions still to be removed where they
        // were. Selecting 2 to 4 removes 4, then 3, then 2; unselected rows between are skipped.
        for (; lastIndex >= firstIndex; lastIndex--) {
            if (!keyList.isSelectedIndex(lastIndex)) {
                continue;
            }
            listModel.removeElementAt(lastIndex);
            meKeyTool.deleteKey(lastIndex);
        }
        // Marks the file dirty; MECertToolbar's exit check keeps prompting until a save succeeds.
        ksFileChanged = true;
    }

    /**
     * Returns the PublickKeyInfo for a key
     * in the keystore.
     * @param index the index of the key to return
     * @return the key information
     */
    PublicKeyInfo getKey(int index) {
        PublicKeyInfo key = null;

        // Indices at or past numberOfKeys return null, which is what ends the loop in
        // checkKeystore. A negative index is passed through, and an ArrayIndexOutOfBoundsException
        // from the builder is logged and turned into null.
        if (index >= publicKeystoreBB.numberOfKeys()) {
            return null;
        }

        try {
            key = publicKeystoreBB.getKey(index);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            debug.exception(1, aioobe);
            debug.warning(aioobe.toString());
        }

        return key;
    }

    /**
     * This method is used to import certs into keystore. It will store
     * all the certs in the BufferedInputStream to a temp JCA keystore.
     * then call the importKeyFromJcaKeystore to import each cert from temp KS
     *
     * NOTE: bufferedInputStream is the intput source. For a single cert file, it
     * will only have one entry. For a cert chain file, there are
     * several entries in the bufferedInputStream.
     */
    protected void addCertIntoKeystore(BufferedInputStream certificates) {
        FileOutputStream tmpFileStream = null;
        try {
            Certificate cert = null;
            KeyStore keyStore = null;
            CertificateFactory cf = null;
            int i = 0;

            cf = CertificateFactory.getInstance("X.509");

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A JCA keystore must be loaded before use; a null stream and password create an empty
            // one.
            keyStore.load(null, null);
	    // Each certificate in the stream becomes entry alias0, alias1 and so on; a chain file with
	    // three certificates yields alias0 to alias2 and leaves i at 3.
	    while (certificates.available()>0) {
               cert = cf.generateCertificate(certificates);
               keyStore.setCertificateEntry("alias" + String.valueOf(i), cert);
	       i++;
            }

            // importKeyFromJcaKeystore reads from a file path and password, so the entries are
            // first written to a temporary keystore, which is removed when the JVM exits.
            File tmp = File.createTempFile("import", ".ks");
            tmp.deleteOnExit();

            tmpFileStream= new FileOutputStream(tmp);
	    char[] tmpPwd = {'t','e','m','p'};
            keyStore.store(tmpFileStream, tmpPwd);

	    // The domain is asked after the temporary file is written; cancelling returns here without
	    // importing and leaves the file to deleteOnExit.
	    String domain = getDomainFromUser();
            if (domain == null) {
                return;
            }
            for (int j=0; j <i; j++) {
                if (meKeyTool.importKeyFromJcaKeystore(tmp.toString(), new String(tmpPwd),
                        "alias"+ String.valueOf(j), domain)) {
                    listModel.addElement(getKey(publicKeystoreBB.numberOfKeys() -1).getOwner());
                }
            }

        } catch (CertificateException certException) {
            exceptionErrorMessage(certException);
        } catch (Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        } finally {
            try {
                if (tmpFileStream != null) {
                    tmpFileStream.close();
                }
            } catch (IOException iex) {
                debug.exception(1, iex);
                debug.warning(iex.toString());
            }
        }
    }

    /**
     * save the new keystore when file name is changed
     */
    protected void saveKeystore() {
        // ksFileChanged is cleared only after a successful write, so a failed save still counts as
        // unsaved.
        if (keystoreFile != null) {
            try {
                meKeyTool.saveKeystore(keystoreFile);
                ksFileChanged = false;
            } catch (IOException ex) {
                debug.exception(1, ex);
                debug.warning(ex.toString());
            }
        } else {
            // open a fileChooser
            saveAsKeystore();
        }
    }

    /**
     * Import the selected certificates from a SE keystore
     */
    void importCertFromSeKeystore() {
        // Without an ME keystore the user is told to pick one first; if none ends up open, nothing
        // is imported.
        if (keystoreFile == null) {
            // open a fileChooser
            JOptionPane.showMessageDialog(ui,
                ToolkitResources.getString("SECTOOL.SELECT_ME_FILE"));
            openKeystoreFile();
        }

        if (keystoreFile != null) {
            try {
                // The domain is asked before the SE keystore is chosen; a null result ends the
                // import.
                String domain = getDomainFromUser();
                if (domain == null) {
                    return;
                }

                KeystoreView keystoreView = ui.getKeystoreView();
                boolean keyIsImported = false;
                if (keystoreView != null) {
                    // retrieve the selected keys
                    // and add them into as trusted domain
                    Object[] selectAliases = keystoreView.keyList.
                         getSelectedValues();
                    for (int i =0; i < selectAliases.length; i++) {
                        // Only keys that importKeyFromJcaKeystore accepts get a list entry, taken
                        // from the last key in the keystore.
                        if (this.meKeyTool.importKeyFromJcaKeystore(
                            keystoreView.keyStore, 
                                (String)selectAliases[i], domain)) {
                            // refresh the list in the keyList
                            listModel.addElement(
                                getKey(publicKeystoreBB.numberOfKeys() -1).
                                getOwner());
                            keyIsImported = true;
                        }
                        // The file is marked changed for each selected alias, whether or not its
                        // import succeeded.
                        ksFileChanged = true;
                    }

                    // switch tab and select the last imported key
                    if (keyIsImported) {
                        // Tab index 1 is shown, and the last list entry, the newest import, is
                        // selected and scrolled into view.
                        ui.setSelectedTab(1);

                        keyList.setSelectedIndex(listModel.getSize() - 1);
                        keyList.ensureIndexIsVisible(listModel.getSize() - 1);
                    } else {
                        // With nothing imported, the details of the current selection are redrawn.
                        int minIndex = keyList.getSelectedIndex();
                        if (minIndex != -1) {
                            PublicKeyStoreBuilderBase psc =
                                    meKeyTool.getKeystore();
                            PublicKeyInfo key = psc.getKey(
                                    minIndex);
                            keyDetailArea.setText(meKeyTool.formatKeyInfo(key));
                        }
                    }
                }
            } catch (IOException ioex) {
                invalidKSMessage(ioex);
            } catch (Exception ex) {
                exceptionErrorMessage(ex);
            }
        }
    }

    /**
     * A dialog for the user to fill the domain name. It offers the
     * domain names of the default policy.
     */
    protected String getDomainFromUser() {
        SmartInputDialog dlg = new SmartInputDialog(ui,
                ToolkitResources.getString("SECTOOL.DOMAIN_TITLE"),
                ToolkitResources.getString("SECTOOL.ENTER_DOMAIN"), 
                Policy.defaultPolicy().domainNames());
        dlg.pack();
        WindowUtils.center(dlg, ui);
        dlg.setVisible(true);
        // Callers treat null as cancellation.
        return dlg.getInputValue();            
    }

    /**
     * Create a new keystore
     */
    protected void createKeystore() {
        // pop up the open dialog
        SmartFileChooser chooser = new SmartFileChooser(ToolkitDirs.APPDB);
        chooser.setDialogTitle(ToolkitResources.getString("SECTOOL.CREATE_ME_KS"));
        chooser.allowOpenNonExistFiles(true);
        chooser.setApproveButtonMnemonic(
            ToolkitResources.getString("OPEN_SHORTCUT").charAt(0));

        if (chooser.showOpenDialog(ui) == JFileChooser.APPROVE_OPTION) {
           try {
                File file = chooser.getSelectedFile();
                // createNewFile leaves an existing file as it is and otherwise creates an empty
                // one, which checkKeystore loads as an empty keystore.
                file.createNewFile();
                if (checkKeystore(file)) {
                    keystoreFile = file;
                    ui.setActionAfterOpen();
                    ui.setTitle();
                }
            } catch (Exception ex) {
                debug.exception(1, ex);
                debug.warning(ex.toString());
            }
        }
    }

    /* key selection listener
     */
    protected ListSelectionListener getListSelectionHandler() {
        return new KeyListSelectionHandler();
    }

    /*
     * ListSelectionListener to handle selection changes in the key list
     */
    class KeyListSelectionHandler implements ListSelectionListener {

        public KeyListSelectionHandler() {
            keyDetailArea.setEditable(false);
        }

        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            // Adjusting events are skipped so details update once, when the selection settles.
            if (e.getValueIsAdjusting()) {
                // Selection is not done, don't do anything with it.
                return;
            } else if (lsm.isSelectionEmpty()) {
                keyDetailArea.setText("");
            } else {
                int minIndex = lsm.getMinSelectionIndex();
                int maxIndex = lsm.getMaxSelectionIndex();
                // Details and selectedKey change only for a single selection; a multiple selection
                // keeps the previous text and key.
                if (minIndex == maxIndex &&
                        lsm.isSelectedIndex(minIndex)) {
                    // only one is selected
                    PublicKeyStoreBuilderBase psc = meKeyTool.getKeystore();
                    selectedKey = psc.getKey(minIndex);
                    keyDetailArea.setText(meKeyTool.formatKeyInfo(selectedKey));
                }
            }
            // Whether the selection is empty decides if Delete and Enable are available.
            ui.setActionFromListListener(lsm.isSelectionEmpty());
        }
    }

    /**
     * get name of the keystores
     */
    public static String getKSFileExt() {
        return ToolkitResources.getString("SECTOOL.ME_KS_FILE_EXT");
    }

    /*
     * get the filter description
     */
    public static String getKSFilterDes() {
        return ToolkitResources.getString("SECTOOL.ME_KS_FILE_FILTER_DESC");
    }

    /*
     * Invalid keystore message
     */
    void mainKSinvalidMessage(Exception ex) {
        JOptionPane.showMessageDialog(ui, ToolkitResources.
             getString("INVALID_MAIN_KS_FORMAT"),
                ToolkitResources.getString("ERROR"),
                JOptionPane.ERROR_MESSAGE);
        debug.exception(1, ex);
    }

    /**
     * Called by the action listeners to enable/disable a cert
     */
    void toggleCertState() {
        String title = null;
        String message = null;
        String newState = null;

        // Works on selectedKey, the last singly selected key. Any state other than enabled, in any
        // letter case, is treated as disabled and switched to enabled.
        if (selectedKey.getState().equalsIgnoreCase("enabled")) {
            title = ToolkitResources.getString("MECERT.DISABLE_CERT_TITLE");
            message = ToolkitResources.format("MECERT.DISABLE_CERT_MESSAGE", 
                selectedKey.getOwner());
            newState = "disabled";
        } else {
            title = ToolkitResources.getString("MECERT.ENABLE_CERT_TITLE");
            message = ToolkitResources.format("MECERT.ENABLE_CERT_MESSAGE", 
                selectedKey.getOwner());
            newState = "enabled";
        }

        if (JOptionPane.YES_OPTION ==
                JOptionPane.showConfirmDialog(ui,
                    message, title,
                     JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            // Once confirmed, the new state is saved straight away.
            selectedKey.setState(newState);
            keyDetailArea.setText(meKeyTool.formatKeyInfo(selectedKey));
            saveKeystore();
        }
    }

    /**************************************************************
     * methods from super class. Not useful here, overriden to be
     * empty methods
     **************************************************************/
    protected String formatAliasData(KeyStore keyStore, 
                                    String alias) throws KeyStoreException{
        return null;
    }


    protected boolean checkSelectedAlias() {
        return false;                                   
    }

    public String getType() {
        return "";
    }

    public String getProviderName() {
        return "";
    }

    /**
     * Adding a new key pair is not supported here.
     *
     * @param alias the alias of the key pair
     * @param passwd the password of the key pair
     * @return always false
     */
    public boolean addNewKeyPair(String alias, String passwd) {
        return false;
    }

    public boolean importKeyPair(KeyStore keyStore, String alias,
                                 String passwd) {
        return false;
    }

    protected String getKeyDetailsLabel() {
        return labelDetailsPanel;
    }

    protected String getKeyListLabel() {
        return labelListPanel;
    }

    protected void openKeystoreFile(Component parent) {
        SmartFileChooser chooser = new SmartFileChooser(openDir);
        chooser.addExtFilter(getKSFileExt(), getKSFilterDes());
        chooser.setDialogTitle(openFileTitle);
        chooser.setApproveButtonMnemonic(
            ToolkitResources.getString("OPEN_SHORTCUT").charAt(0));

        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // On success checkKeystore has already reloaded the list; a rejected file leaves the
            // current keystore open.
            if (checkKeystore(chooser.getSelectedFile())) {
                keystoreFile = chooser.getSelectedFile();
                ui.setActionAfterOpen(); 
            }
        }       
    }
}
