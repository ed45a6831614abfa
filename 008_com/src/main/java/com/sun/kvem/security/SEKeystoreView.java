package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sun.security.tools.KeyTool;

public class SEKeystoreView extends KeystoreView{
    /**
     * The class object is looked up once and cached in seKeystoreViewClass for the logger.
     */
    private static Debug debug =
            Debug.create(
                    (SEKeystoreView.seKeystoreViewClass == null)
                            ? seKeystoreViewClass = classForName("com.sun.kvem.security.SEKeystoreView")
                            : SEKeystoreView.seKeystoreViewClass);

    java.security.KeyStore keyStore = null;
    char[] charPswdSE = null;
    static String ENTER_KEY_PSWD = ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD");

    static String ENTER_PSWD = ToolkitResources.getString("SECTOOL.ENTER_PSWD");
    static String ENTER_PSWD_AGAIN = ToolkitResources.getString("SECTOOL.ENTER_PSWD_AGAIN");
    
    // If double click on some alias name in the list, then
    // sign the jar by that alias name.
    MouseListener mouseListener = new MouseAdapter() {
	// A double click on an alias starts jar signing with the current selection.
	public void mousePressed(MouseEvent e) {
	    if (e.getClickCount() == 2) { 
		new JarSigner(ui).signJarAction();
	    }
	}
    };

    // cached class object for the debug logger
    static Class seKeystoreViewClass;

    /**
     * Creates the SE keystore view.
     * @param ui the security tool UI that hosts this view.
     */
    public SEKeystoreView(SecurityUI ui) {
        super(ui);
        openFileTitle = ToolkitResources.getString("SECTOOL.SELECT_SE_KS");
        saveFileTitle = ToolkitResources.getString("SECTOOL.SAVE_SE_KS");
        labelListPanel = ToolkitResources.getString("SECTOOL.ALIAS_LIST");
        labelDetailsPanel = ToolkitResources.getString("SECTOOL.SE_DETAILS");
	keyDetailArea.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
	keyList.addMouseListener(mouseListener);
    }

    protected void removeMouseListener() {
	keyList.removeMouseListener(mouseListener);
    }

    // Override super's method
    protected boolean checkFile(File ksFile) {
        char[] charPswdSE_loc = ui.getPassword().toCharArray();
        String prompt = ENTER_PSWD;
        FileInputStream is = null;
        java.security.KeyStore ks = null;
        try {
            is = new FileInputStream(ksFile);
            // A zero-length file is reported as an invalid keystore instead of being loaded; the
            // current keystore and password are kept.
            if(ksFile.length()>0){ // non empty keystore file
                ks = java.security.KeyStore.getInstance("JKS", "SUN");
                boolean notDone = true;
                // The first attempt uses the password held by the UI. Each failed load other than
                // a format error prompts for a new password and retries until the load succeeds or
                // the user cancels.
                while (notDone) {
                    try {
                        ks.load(is, charPswdSE_loc);
                        notDone = false;
                    } catch(IOException ioe) {
                        // A format error cannot be fixed by another password, so the loop stops
                        // here instead of prompting.
                        if (ioe.getMessage().equals("Invalid keystore format")) {
                            // Report invalid ks file format
                            invalidKSMessage(ioe);
                            return false;
                        }
                        is = new FileInputStream(ksFile);
                        String input = promptUserForPassword(prompt);
                        if (input != null) {
                            charPswdSE_loc = input.toCharArray();
                            prompt = ENTER_PSWD_AGAIN;
                        } else {
                            // A null input means the dialog was cancelled; the view keeps its
                            // previous keystore.
                            return false;
                        }
                    }
                }
                // The keystore and its password are replaced only after a successful load, so the
                // password stored here always opens this keystore.
                this.keyStore = ks;
                this.charPswdSE = charPswdSE_loc;
            }else{
                invalidKSMessage(new Exception()); // empty keystore file, invalid
                return false;
            }
            is.close();
            listModel.clear();
            // Aliases are shown in sorted order, so list indices do not follow the keystore's own
            // enumeration order.
            ArrayList list = Collections.list(keyStore.aliases());
            Collections.sort(list);
            Enumeration aliasEnum = Collections.enumeration(list);
            while(aliasEnum.hasMoreElements()){
                listModel.addElement(aliasEnum.nextElement());
            }
            return true;
        } catch (IOException ex) {
            invalidKSMessage(ex);
        } catch (Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }
        return false;
    }

    /**
     * Deletes a key in the keystore.
     */
    protected void deleteKey(){
        int i = keyList.getMinSelectionIndex();
        // Remove from the maximum of the selected item
        // to the minimum of those in the selected items list.
        int n = keyList.getMaxSelectionIndex();
        // Entries are removed from the highest selected index down, so removing one never shifts
        // the indices of those still to be removed. Unselected rows inside the min..max range are
        // skipped. An entry the keystore refuses to delete stays in the list.
        while(n>=i){
            if(!keyList.isSelectedIndex(n)){ n--; continue; }
            String item = (String)listModel.getElementAt(n);
            try{
                keyStore.deleteEntry(item);
                listModel.removeElementAt(n);
                ksFileChanged = true;
            }catch(KeyStoreException kse){
                debug.exception(1, kse);
                debug.warning(kse.toString());
            }
            n--;
        }
    }

    /**
     * Add the certificates read from the stream to the selected alias in the keystore.
     * A single certificate is stored as a certificate entry; a chain replaces the
     * certificate chain of the alias' key entry.
     */
    protected void addCertIntoKeystore(BufferedInputStream bis){
        try{
            Certificate cer = null;
            Certificate[] chain = null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            debug.println(3, "Cert file avail {0}", bis.available());
            // If no alias is selected or selected more than 1 alias, exception 
	    // must be threw; otherwise save chain upon this selected alias in
	    // the keystore.
            Object[] items = keyList.getSelectedValues();
            // A chain can only be attached to a single alias, so zero or several selected aliases
            // are rejected and nothing is changed.
            if(items.length != 1) {
                throw new Exception("You must have one alias selected !");
            }
            String selectedAlias = (String)items[0];
            Collection collection = cf.generateCertificates(bis);
            chain = (Certificate[])collection.toArray(new Certificate[0]);
            // A single certificate becomes a trusted certificate entry under the alias. Two or
            // more certificates replace the chain of the alias' private key.
            if(chain.length==1){ // Add a single certificate
                cer = chain[0];
                keyStore.setCertificateEntry(selectedAlias, cer);
            } else {
                char[] pkeyPswd = getCharPswdSE();
                Key key = null;
                // The store password is tried first; a separate key password is requested only if
                // it does not recover the key.
                try {
                    key = keyStore.getKey(selectedAlias, pkeyPswd);
                } catch (UnrecoverableKeyException uke) { // prompt user to get the private key
                    String input = promptUserForPassword(ENTER_KEY_PSWD);
                    if (input != null) {
                        pkeyPswd = input.toCharArray();
                        key = keyStore.getKey(selectedAlias, pkeyPswd);
                    }
                }
                // If the user cancels, or the alias holds no key, the keystore is left unchanged.
                if (key != null) {
                    keyStore.setKeyEntry(selectedAlias, key, pkeyPswd, chain);
                }
            }
        }catch (CertificateException ce){
            exceptionErrorMessage(ce);
        }catch(Exception exception){
            debug.exception(1, exception);
            debug.warning(exception.toString());
        }
    }

    /**
     * Save the current keyStore instance to the keystore file.
     */
    protected void saveKeystore() {
        if (keystoreFile != null){
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(keystoreFile);
                // The file is written with the password that loaded or created the keystore.
                keyStore.store(fos, charPswdSE);
                ksFileChanged = false;
            }catch (Exception e){
                debug.exception(1, e);
                debug.warning(e.toString());
            }finally{
                try {
                    // The changed flag is cleared only after store() has succeeded.
                    if (fos != null) {
                        fos.close();
                    }
                }catch (IOException e){
                    debug.exception(1, e);
                    debug.warning(e.toString());
                }
            }
        }else {
            // A view with no file yet asks for a location instead.
            saveAsKeystore();
        }
    }

    /**
     * Generate alias with the user's input.
     * @return user input alias of the new key.
     */
    private String getAliasFromUser() {
        //User enters the alias.
        SmartInputDialog dlg = new SmartInputDialog(ui,
                false,
                ToolkitResources.getString("SECTOOL.ALIAS_TITLE"),
                ToolkitResources.getString("SECTOOL.ENTER_ALIAS")
        );
        dlg.pack();
        WindowUtils.center(dlg, ui);
        dlg.setVisible(true);
        return dlg.getInputValue();
    }

    /**
     * Creates a new SE keystore with a key pair from the user's input and opens it.
     */
    protected void createKeystore() {
        //1. Prompt the user for the parameters of the new keystore.
        NewKeyStoreDialog dlg = new NewKeyStoreDialog(ui, openDir);
        dlg.pack();
        WindowUtils.center(dlg, ui);
        dlg.setVisible(true);
        if (!dlg.getDoCreation()) return;
        //2. Invoke Keytool to generate the keypair in the chosen keystore file.
        String alias = dlg.getAliasValue();
        String dname = dlg.getDnameValue();
        String keystore = dlg.getFileValue();
        String storepass = dlg.getStorepassValue();
        // The key password is set equal to the store password, so the key can later be recovered
        // with charPswdSE alone. -debug makes KeyTool throw its error instead of ending the VM.
        String args[] = {"-genkey",
                         "-alias",  alias,
                         "-keyalg", "RSA",
                         "-dname", dname,
                         "-keystore", keystore,
                         "-storepass", storepass,
                         "-keypass", storepass,
                         "-debug"
        };
        // keep the passwords out of the log
        String[] logArgs = (String[]) args.clone();
        // Indices 10 and 12 hold the -storepass and -keypass values: 0 -genkey, 1-2 alias, 3-4
        // keyalg, 5-6 dname, 7-8 keystore, 9-10 storepass, 11-12 keypass. Reordering args requires
        // updating these indices.
        logArgs[10] = "****";
        logArgs[12] = "****";
	debug.println(1, "Create keystore with arguments {0}", logArgs);
        // set busy cursor
        Component root = SwingUtilities.getRoot(ui);
        if (root != null && root.isShowing()) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            // KeyTool runs in this thread and writes the keystore file before it is reopened below.
            KeyTool.main(args);
            // 3. Switch to the new SE keystore
            this.keystoreFile = new File(keystore);
            // The file is reloaded with the same password given to KeyTool, so this view holds
            // exactly what was generated.
            FileInputStream fis = new FileInputStream(keystoreFile);
            try {
                keyStore = java.security.KeyStore.getInstance("JKS", "SUN");
                charPswdSE = storepass.toCharArray();
                keyStore.load(fis, charPswdSE);
            } finally {
                fis.close();
            }
            listModel.clear();
            Enumeration aliasEnum = keyStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                listModel.addElement(aliasEnum.nextElement());
            }
            // To sync more with the new SE keystore.
            ui.setActionAfterOpen();
            ui.setTitle();
            // 4. Display its certificate in the Details Panel.
            keyList.setSelectedIndex(0);

            //5. Import the certificate into the ME keystore view.
            ui.getMEKeystoreView().importCertFromSeKeystore();
        } catch (Exception exception) {
            debug.exception(1, exception);
            debug.warning(exception.toString());
            exceptionErrorMessage(exception);
        }

        // reset to default cursor
        if (root != null && root.isShowing()) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Returns the SE specific listener for the key list.
     * @return Listener for key list selection.
     */
    protected ListSelectionListener getListSelectionHandler() {
        return new KeyListSelectionHandler();
    }

    /**
     * Displays the selected cert inside the details pane
     */
    class KeyListSelectionHandler implements ListSelectionListener {

        public KeyListSelectionHandler(){
            keyDetailArea.setEditable(false);
        }

        public void valueChanged(ListSelectionEvent evt) {
            ListSelectionModel lsm = (ListSelectionModel)evt.getSource();
            // Intermediate events during a drag are ignored; only the final selection is shown.
            if(evt.getValueIsAdjusting()) return;
            if (lsm.isSelectionEmpty()) {
                keyDetailArea.setText("");
            } else {
                int minIndex = lsm.getMinSelectionIndex();
                int maxIndex = lsm.getMaxSelectionIndex();
                // Details are shown only when exactly one alias is selected. A multi-selection
                // leaves the previous text in place.
                if((minIndex==maxIndex) && lsm.isSelectedIndex(minIndex)){
                    try{
                        String aliasName = (String)keyList.getSelectedValue();
                        keyDetailArea.setText(formatAliasData(aliasName));
                    }catch(KeyStoreException kse){
                        debug.exception(1, kse);
                        debug.warning(kse.toString());
                    }
                }
            }
	    // Actions are re-enabled or disabled on every final event, including empty selections.
	    ui.setActionFromListListener(lsm.isSelectionEmpty());
        }
    }

    /**
     * Assemble the information of the selected cert to display
     * in the detail window
     */
    protected String getCerContents(X509Certificate cert){
        try{
            StringBuffer sb = new StringBuffer();
            sb.append("Subject: ").
               append(cert.getSubjectDN().getName()).
               append("\n");
            sb.append("Issuer : ").
               append(cert.getIssuerDN().getName()).
               append("\n");
            sb.append("Serial number: ").
               append(cert.getSerialNumber().toString(16)).
               append("\n");
            sb.append("Valid from ").
               append(cert.getNotBefore()).
               append(" to ").
               append(cert.getNotAfter()).
               append("\n");
            sb.append("Certificate fingerprints:").
               append("\n");
            sb.append("  MD5: ").
               append(createFingerprint(cert.getEncoded(), "MD5")).
               append("\n");
            sb.append("  SHA: ").
               append(createFingerprint(cert.getEncoded(), "SHA"));
            return sb.toString();
        }catch(Exception e){
            debug.exception(1, e);
            debug.warning(e.toString());
            return null;
        }
    }

    /**
     * Creates the information string of a given key alias. It produces output like:
     * <p>
     * Creation Date: ******<br>
     * Certificate chain length: n (only if the alias has a certificate chain)<br>
     * Certificate [i] followed by the details of each certificate in the chain:<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Subject.<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Issuer.<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Serial number.<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Valid from ## to ##.<br>
     * &nbsp;Certificate fingerprints:<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;MD5:***********<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;SHA:***********<br>
     * Without a chain, the details of the alias' certificate are shown.
     * @param alias the alias to describe.
     * @return infomation string to display.
     */
    protected String formatAliasData(String alias) throws KeyStoreException{
        StringBuffer sb = new StringBuffer();
        sb.append("Creation Date: ");
        sb.append(keyStore.getCreationDate(alias));
        sb.append("\n");
        // Certificate entries have no chain, so the else branch shows the alias' single
        // certificate.
        Certificate[] cers = keyStore.getCertificateChain(alias);
        if(cers != null){
            sb.append("Certificate chain length: ");
            sb.append(cers.length);
            for(int i=0; i<cers.length; i++){
               sb.append("\nCertificate ["+(i+1));
               sb.append("]\n");
               sb.append(getCerContents((X509Certificate)cers[i]));
            }
        }else{
            sb.append(getCerContents((X509Certificate)keyStore.getCertificate(alias)));
        }
        return sb.toString();
    }

    /**
     * Create fingerprint of the certificate.
     * @param digestName MD5 or SHA
     * @return Fingerprint string representation.
     */
    private String createFingerprint(byte[] encoded, String digestName)
                                         throws NoSuchAlgorithmException{
       MessageDigest md = MessageDigest.getInstance(digestName);
       md.update(encoded);
       byte[] digested = md.digest();
       StringBuffer buf = new StringBuffer();
       for(int i=0; i<digested.length; i++){
            // Add ":" seprated each 2 characters
            if(i!=0){
                buf.append(":");
            }
            // unsigned value of the byte at i
            int b = digested[i] & 0xff;
            String hex = Integer.toHexString(b);
            // Single-digit values are padded so each byte takes two characters. For example, 10
            // gives "a", which becomes "0a", so a 16-byte MD5 prints as 16 pairs joined by ":".
            if(hex.length()==1) buf.append("0");
                buf.append(hex);
       }
       return buf.toString();
    }

    public boolean isSEKeyStore() {
        return true;
    }

    public java.security.KeyStore getKeyStore() {
        return keyStore;
    }
    
    public char[] getCharPswdSE() {
        return charPswdSE;
    }

    protected String getKSFileExt() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_EXT");
    }

    protected String getKSFilterDes() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_FILTER_DESC");
    }

    protected String promptUserForPassword(String prompt) {
        // The dialog is modal, so this call blocks until the user answers. The result is null on
        // cancel.
        SmartInputDialog dlg = new SmartInputDialog(null,
                true,
                ToolkitResources.getString("ENTER_PASSWORD"),
                prompt);
        dlg.pack();
        WindowUtils.center(dlg, ui);
        dlg.setVisible(true);
        return dlg.getInputValue();
    }

    // translate class name
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is reported as an Error carrying the original exception as its
            // cause, so static initialization fails visibly.
            throw (NoClassDefFoundError)
            new NoClassDefFoundError().initCause(e);
        }
    }
}
