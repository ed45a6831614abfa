package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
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
import java.security.Principal;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;


/**
 *  SEKeystoreView represents the SE portion of the Java(TM) Wireless Toolkit UI.
 */
public class SEKeystoreView extends KeystoreView {

    /** Debug for this class. */
    static private Debug debug = Debug.create(SEKeystoreView.class);

    /** Label for key list panel. */
    private String labelListPanel;
    /** Label for details panel. */
    private String labelDetailsPanel;
    
    /**
     * These prompts are read once, when the class is loaded.
     */
    static String ENTER_KEY_PSWD = ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD");
    static String ENTER_PSWD = ToolkitResources.getString("SECTOOL.ENTER_PSWD");
    static String ENTER_PSWD_AGAIN = ToolkitResources.getString("SECTOOL.ENTER_PSWD_AGAIN");

    /**
     * Create SEKeystoreView.
     *
     * @param ui <code>SecurityUI</code> class.
     */
    public SEKeystoreView(SecurityUI ui) {
        super(ui);

        openFileTitle = ToolkitResources.getString("SECTOOL.SELECT_SE_KS");
        saveFileTitle = ToolkitResources.getString("SECTOOL.SAVE_SE_KS");

        labelListPanel = ToolkitResources.getString("SECTOOL.ALIAS_LIST");
        labelDetailsPanel = ToolkitResources.getString("SECTOOL.SE_DETAILS");

        // keyList is created by the superclass constructor, so the listener can only be attached
        // after super(ui).
        listSelectionHandler = new KeyListSelectionHandler();

        keyList.getSelectionModel().addListSelectionListener(
                listSelectionHandler);

    }

    /**
     * Remove mouse listener.
     */
    protected void removeMouseListener(){}

    /**
     * Get the current keystore type.
     *
     * @return keystore type.
     */
    public String getType() {
        // This matches the "JKS" type passed to every KeyStore.getInstance call in this class.
        return "JKS";
    }

    /**
     * Get keystore provider name.
     *
     * @return keystore provider name.
     */
    public String getProviderName() {
        return "SUN";
    }

    /**
     * Check keystore file and load keystore.
     *
     * @param keystoreFile <code>File</code> keystore file.
     *
     * @return <code>true</code> if keystore file is valid;
     *         otherwise <code>false</code>.
     */
    protected boolean checkKeystore(File keystoreFile) {
        // The view is cleared first, so any failed load leaves it empty.
        clear();

        char[] pswd = ui.getPassword().toCharArray();

        // Starts true so the load loop runs at least once. The loop ends only on a successful
        // load, a cancelled prompt or an invalid format.
        boolean exceptionThrown = true;
        FileInputStream is = null;
        KeyStore keyStore;
        String message = ENTER_PSWD;
        
        try {
            is = new FileInputStream(keystoreFile);

            // A zero-length file is rejected as invalid before any password is asked for.
            if (keystoreFile.length() > 0) {
                // got a non-empty keystore file
                keyStore = KeyStore.getInstance("JKS", "SUN");

                // keep asking for the password until the keystore loads
                while (exceptionThrown) {
                    try {
                        keyStore.load(is, pswd);
                        exceptionThrown = false;
                    } catch (IOException e) {
                        // Only an IOException whose message is exactly this text counts as a
                        // malformed file. Every other IOException is taken as a wrong password,
                        // and the stream is reopened because the failed load has already read from
                        // it.
                        if (!e.getMessage().equals("Invalid keystore format")) {
                            is = new FileInputStream(keystoreFile);
                            // A null reply means the user cancelled the dialog. The first retry
                            // shows ENTER_PSWD and later ones show ENTER_PSWD_AGAIN.
                            String input = promptUserForPassword(message);
                            if (input != null) {
                                pswd = input.toCharArray();
                                message = ENTER_PSWD_AGAIN;
                            } else {
                                fireViewFailed();
                                return false;
                            }
                        } else {
                            invalidKSMessage(e);
                            fireViewFailed();
                            return false;
                        }
                    }
                }

                // The view's keystore and password are replaced only after a load succeeds. The
                // password kept is the one that opened the file and is reused later by
                // saveKeystore and getKey.
                this.keyStore = keyStore;
                this.charPswdSE = pswd;
                
                is.close();

                // The list model is filled in ascending String order. importCertificate and
                // getAliasPosition insert new aliases on the assumption that this order holds.
                ArrayList aliases = Collections.list(this.keyStore.aliases());
                Collections.sort(aliases);

                Enumeration eAlias = Collections.enumeration(aliases);
                
                while (eAlias.hasMoreElements()) {
                    listModel.addElement(eAlias.nextElement());
                }

                this.keystoreFile = keystoreFile;
                // notify UI
                fireViewChanged();
                return true;
            } else { // got an empty keystore file
                invalidKSMessage(new Exception());
                fireViewFailed();
                return false;
            }
        } catch (IOException e) {
            invalidKSMessage(e);
        } catch (Exception e) {
            // Other failures, such as a missing JKS provider, are only logged. The method then
            // returns false without calling fireViewFailed.
            debug.exception(1, e);
            debug.warning(e.toString());
        }

        return false;
    }

    /**
     * Checks keystore file for validity.
     *
     * @return <code>true</code> if file is valid; otherwise <code>false</code>.
     */
    public boolean isValid() {
        if (keystoreFile != null) {
            // Reloading may prompt for a password and clears the current view first.
            return checkKeystore(keystoreFile);
        }
        return false;
    }

    /**
     * Opens and loads the keystore.
     *
     * @param is Filename of the keystore.
     * @param pswd Password of the keystore.
     * @return <code>KeyStore</code> keystore, or <code>null</code> on failure.
     */
    public static KeyStore load(FileInputStream is, char[] pswd) {
        // Any failure, including a wrong password, yields null, so callers must check the result.
        KeyStore keystore = null;
        try {
            keystore = KeyStore.getInstance("JKS", "SUN");
            keystore.load(is, pswd);
        } catch (Exception ex) {
            debug.exception(2, ex);
            keystore = null;
        }

        return keystore;
    }


    /**
     * Show open file dialog for keystore file.
     *
     * @param parent <code>Component</code> parent of the file dialog.
     * @param loadDir <code>File</code> directory to load the dialog.
     * @return <code>File</code> selected file.
     */
    public static File showOpenKeystoreFile(Component parent, File loadDir) {
        // create file chooser
        SmartFileChooser fileChooser = new SmartFileChooser(loadDir);
        fileChooser.addExtFilter(getKSFileExt(), getKSFilterDes());
        fileChooser.setDialogTitle(ToolkitResources.getString("SECTOOL.OPEN"));
        fileChooser.setApproveButtonMnemonic(
                ToolkitResources.getString("OPEN_SHORTCUT").charAt(0));
        int result = fileChooser.showOpenDialog(parent);
        // Returns null when the user cancels the dialog.
        if (result == SmartFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Performs "delete key" action.
     */
    protected void deleteKey() {
        int minIndex = keyList.getMinSelectionIndex();
        int maxIndex = keyList.getMaxSelectionIndex();

        // Rows are removed from the highest index down, so removing row i does not shift the rows
        // still to be visited. Unselected rows between min and max are skipped.
        for (int i = maxIndex; i >= minIndex; i--) {
            if (!keyList.isSelectedIndex(i)) {
                continue;
            }

            String alias = (String) listModel.getElementAt(i);

            try {
                keyStore.deleteEntry(alias);
                listModel.removeElementAt(i);
                ksFileChanged = true;
                fireViewChanged();
            } catch (KeyStoreException ke) {
                debug.exception(1, ke);
                debug.warning(ke.toString());
                fireViewFailed();
            }
        }
    }

    /**
     * Add an trusted cert into keystore.  The alias is "newcert".
     *
     * @param fis <code>BufferedInputStream</code> stream of certificate file.
     */
    protected void addCertIntoKeystore(BufferedInputStream fis) {
        addCertIntoKeystore(fis, "newcert", true);
    }

    /**
     * Add an trusted cert into keystore.
     *
     * @param fis <code>BufferedInputStream</code> stream of certificate file.
     * @param alias Alias of the certificate.
     * @param isTrusted Need to mark the certificate trusted?
     */
    private void addCertIntoKeystore(BufferedInputStream fis, String alias,
                                     boolean isTrusted) {

        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            debug.println(3,
                    "Cert file avail {0}", fis.available());


            Collection c = cf.generateCertificates(fis);
            Certificate certs[] = (Certificate[])c.toArray(new Certificate[0]);

            if (isTrusted) {
                // A trusted entry stores only the first certificate in the file. A file with no
                // certificates throws ArrayIndexOutOfBoundsException here, which reaches the
                // generic catch and ends in fireViewFailed.
                keyStore.setCertificateEntry(alias, certs[0]);
            } else {
                // A single certificate is completed into a chain from certificates already in the
                // keystore. A file holding several certificates is used as the chain in file
                // order.
                if (certs.length == 1) {
                    // need to establish cert chain using trusted certs
                    certs = establishCertChain(certs[0]);
                }
                // The keystore password is tried first, then one prompted password. A second
                // UnrecoverableKeyException goes to the generic catch.
                char[] passwd = getCharPswdSE();

                Key key = null;
                try {
                    key = keyStore.getKey(alias, passwd);
                } catch (UnrecoverableKeyException uke) {
                    String input = promptUserForPassword(ENTER_KEY_PSWD);
                    if (input != null) {
                        passwd = input.toCharArray();
                        key = keyStore.getKey(alias, passwd);
                     }
                }
                // A null key, from a cancelled prompt or an alias with no key, leaves the keystore
                // unchanged. Even then fireViewChanged still runs.
                if (key != null) {
                    // The existing key is stored again under the password that unlocked it, now
                    // with the new chain.
                    keyStore.setKeyEntry(alias, key, passwd, certs);
                }
            }
            
            fireViewChanged();
            return;
        } catch (CertificateException ce) {
            exceptionErrorMessage(ce);
        } catch (KeyStoreException ke) {
            exceptionErrorMessage(ke);
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }

        fireViewFailed();
    }

   /**
     * Save contents of the keystore into the file.
     */
    protected void saveKeystore() {

        if (keystoreFile != null) {

            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(keystoreFile);
                keyStore.store(fos, charPswdSE);
                ksFileChanged = false;

            } catch (Exception e) {
                debug.exception(1, e);
                debug.warning(e.toString());

            } finally {
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (IOException ioe) {
                    debug.exception(1, ioe);
                    debug.warning(ioe.toString());
                }
            }
        } else {
            // Without a file there is nothing to overwrite, so the user is asked where to save.
            saveAsKeystore();
        }
    }

    /**
     * Gets an alias name for the new key.
     *
     * @return <code>String</code> alias name.
     */
    private String getAliasFromUser() {
        SmartInputDialog dlgInput = new SmartInputDialog(ui, false,
                ToolkitResources.getString("SECTOOL.ALIAS_TITLE"),
                ToolkitResources.getString("SECTOOL.ENTER_ALIAS"));
        dlgInput.pack();
        WindowUtils.center(dlgInput, ui);
        dlgInput.setVisible(true);
        return dlgInput.getInputValue();
    }


    /**
     * Creates a new keystore holding a key pair based upon user's request.
     */
     protected void createKeystore() {
         NewKeyStoreDialog nf = new NewKeyStoreDialog(ui, openDir);
         nf.pack();
         WindowUtils.center(nf, ui);
         nf.setVisible(true);
         
         boolean doCreate = nf.getDoCreation();
         if (!doCreate) {
             return;
         }
         String al = nf.getAliasValue();
         String dn = nf.getDnameValue();
         String kstore = nf.getFileValue();
         String pswd   = nf.getStorepassValue();
         String ksType = "JKS";
         // The store and key passwords are the same. That matches getCharPswdSE being tried first
         // as the key password in addCertIntoKeystore. -debug makes KeyTool throw its error
         // instead of ending the VM.
         String[] args = new String[] {
                                 "-genkey", "-alias", al, "-keyalg", "RSA",
                                 "-dname", dn, "-keystore", kstore,
                                 "-storepass", pswd, "-keypass", pswd, "-debug" };
         debug.println(1, "Create keystore with arguments {0}", args);

         // The wait cursor is set only on a visible root window. It is restored at the end under
         // the same condition.
         Component root = SwingUtilities.getRoot(ui);
         if ((root != null) && (root.isShowing())) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         }
         try {
             // KeyTool writes the new keystore to disk, and the file is then loaded back to fill
             // the view.
             sun.security.tools.keytool.Main.main(args);
             keystoreFile = new File(kstore);
             FileInputStream is = new FileInputStream(keystoreFile);
             try {
                 keyStore = KeyStore.getInstance(ksType, "SUN");
                 charPswdSE = pswd.toCharArray();
                 keyStore.load(is, charPswdSE);
             } finally {
                 is.close();
             }
             
             listModel.clear();
             Enumeration cur = keyStore.aliases();
             while (cur.hasMoreElements()) {
                 listModel.addElement(cur.nextElement());
             }
             ui.setActionAfterOpen();
             ui.setTitle();

             keyList.setSelectedIndex(0);

             // show cert files in the ME keystore
             ui.getMEKeystoreView().importCertFromSeKeystore();
         } catch (Exception ex) {
             debug.exception(1, ex);
             debug.warning(ex.toString());
             exceptionErrorMessage(ex);
         }
         
         if ((root != null) && (root.isShowing())) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
     }

    /**
     * Get certificate informaton as a <code>String</code>.
     *
     * @param crt <code>X509Certificate</code>.
     * @return <code>String</code> contents of the cert.
     */
    protected String getCerContents(X509Certificate crt) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(ToolkitResources.format("SECTOOL.SE.SUBJECT",
                    crt.getSubjectDN().getName()));
            sb.append("\n");
            sb.append(ToolkitResources.format("SECTOOL.SE.ISSUER",
                    crt.getIssuerDN().getName()));
            sb.append("\n");
            // The serial number is shown in base 16.
            sb.append(ToolkitResources.format("SECTOOL.SE.SERIAL_NUM",
                    crt.getSerialNumber().toString(16)));
            sb.append("\n");
            sb.append(ToolkitResources.format("SECTOOL.SE.VALID",
                    new Object[] { crt.getNotBefore(), crt.getNotAfter() }));
            sb.append("\n");
            sb.append(ToolkitResources.getString("SECTOOL.SE.CERT_FINGERPRINTS"));
            sb.append("\n");
            sb.append("  MD5: ");
            // Both fingerprints are digests of the full encoded certificate.
            sb.append(createFingerprint(crt.getEncoded(), "MD5"));
            sb.append("\n");
            sb.append("  SHA: ");
            sb.append(createFingerprint(crt.getEncoded(), "SHA"));
            return sb.toString();
        } catch (Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }
        return null;
    }

    /**
     * Formats certificate/alias information to a string data.
     *
     * @param ks <code>KeyStore</code> keystore object.
     * @param alias Alias to format.
     *
     * @return alias data formatted as a <code>String</code>.
     * @exception KeyStoreException for an error to read alias from keystore.
     */
    protected String formatAliasData(KeyStore ks, String alias)
                throws KeyStoreException {

        StringBuffer sb = new StringBuffer();
        sb.append(ToolkitResources.format("SECTOOL.SE.CREATION_DATE",
                ks.getCreationDate(alias)));
        sb.append("\n");

        // KeyStore returns a chain only for key entries. A trusted-certificate entry yields null
        // and is shown as its single certificate.
        Certificate cr[] = ks.getCertificateChain(alias);
        if (cr != null) {
            sb.append(ToolkitResources.format("SECTOOL.SE.CERT_CHAIN_LENGTH",
                                              cr.length));

            for (int i = 0; i < cr.length; i++) {
                sb.append("\n");
                // Certificates in a chain are numbered from 1.
                sb.append(ToolkitResources.format("SECTOOL.SE.CERTIFICATE", i+1));
                sb.append("\n");
                sb.append(getCerContents((X509Certificate)cr[i]));
            }
        } else {
            sb.append(getCerContents((X509Certificate)ks.getCertificate(alias)));
        }
        return sb.toString();
    }

    /**
     * Creates a fingerprint based upon the certificate's encoding and
     * the messaged digest.
     *
     * @param certEncoded Encoded certificate data.
     * @param algo message digest algorithm.
     *
     * @return a hex string as a fingerprint.
     * @exception NoSuchAlgorithmException for required message digest
     *            algorithm is unavailable.
     */
    private String createFingerprint(byte[] certEncoded, String algo)
                throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algo);
        md.update(certEncoded);
        byte bytes[] = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i != 0) {
                sb.append(":");
            }
            // The mask gives 0..255 so negative bytes print as two hex digits, not a sign-extended
            // int. Single digits are padded, so 0x0a prints as "0a". An MD5 digest of 16 bytes
            // gives 47 characters, e.g. "0a:ff:..."; SHA-1 at 20 bytes gives 59.
            int b = bytes[i] & 0xff;
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Check if keystore is a SE keystore.
     *
     * @return whether or not it is a SE keystore.
     */
    public boolean isSEKeyStore() {
        return true;
    }

    /**
     * Get the keystore file extension.
     *
     * @return keystore file extension for SE.
     */
    public static String getKSFileExt() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_EXT");
    }

    /**
     * Get the file filter description.
     *
     * @return keystore file filter description for SE.
     */
    public static String getKSFilterDes() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_FILTER_DESC");
    }

    /**
     * Show a password dialog for private key password.
     */
    protected String promptUserForPassword(String myMessage){
        return promptUserForPassword(ui, myMessage);
    }

    /**
     * Show a password dialog for keystore password.
     */
    public static String promptUserForPassword(Window parentWin, String myMessage){
        // Returns null when the dialog is cancelled or closed, and callers treat null as cancel.
        // The field starts empty.
        return (String)JOptionPane.showInputDialog(parentWin,
                myMessage,
                "Password",
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                "");
    }

    /**
     * Imports a chained-certificate.
     */
    protected void importCertificate() {

        String []aliases = null;
        try {
            ArrayList privateKeyAliases = Collections.list(keyStore.aliases());
            // Key-entry aliases are compacted to the front in place, and j counts those kept; the
            // tail is then cut. For example, [a(key), b(cert), c(key)] becomes [a, c, c], and
            // index 2 is removed to leave [a, c].
            int j = 0, l = privateKeyAliases.size();
            for (int i = 0; i < l; i++) {
                String alias = (String) privateKeyAliases.get(i);
                if (keyStore.isKeyEntry(alias)) {
                    if (i != j)	{
                        privateKeyAliases.set(j, alias);
                    }
                    j++;
                }
            }
            for (int i= l-1; i >= j; i--) {
                privateKeyAliases.remove(i);
            }
            // The dialog offers key-entry aliases in sorted order. If reading aliases fails, the
            // dialog receives null.
            Collections.sort(privateKeyAliases);
            aliases = new String[privateKeyAliases.size()];
            privateKeyAliases.toArray(aliases);
        } catch (KeyStoreException ke) {
            debug.exception(1, ke);
            debug.warning(ke.toString());
        }
    	// pop up importCertDialog to have alias and onTrustList as user's input
        ImportCertDialog importDialog = new ImportCertDialog(ui);
        importDialog.setPrivateKeyAliases(aliases);
        if (!importDialog.edit()) {
            return;
        }
        String alias = importDialog.getAlias();
        boolean isTrusted = importDialog.isTrustedCertAlias();
        
        SmartFileChooser fileChooser = new SmartFileChooser(ToolkitDirs.APPDB);
        fileChooser.setDialogTitle(ToolkitResources.getString(
                "SECTOOL.SELECT_CERT"));
        fileChooser.addExtFilter("cer", ToolkitResources.getString(
                "CERTIFICATE_FILE_FILTER_DESC"));
        fileChooser.setApproveButtonText(ToolkitResources.getString(
                "SECTOOL.IMPORT"));
        fileChooser.setApproveButtonMnemonic(ToolkitResources.getString(
                "SECTOOL.IMPORT_SHORTCUT").charAt(0));

        int r = fileChooser.showOpenDialog(ui);
        if (r != SmartFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = fileChooser.getSelectedFile();

        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(selectedFile));

            addCertIntoKeystore(fis, alias, isTrusted);
            fis.close();
            if (!keyStore.containsAlias(alias)) {
                return;
            }

            ksFileChanged = true;
            // This finds the first row not less than alias. A new alias is inserted there, or
            // appended at the end. An equal alias already in the list is selected and not added
            // twice. For example, with list [a, c], "b" is inserted at 1; "c" keeps index 1; "d"
            // is appended at 2.
            int len = listModel.getSize();
            int index = 0;
            for (; index < len; index++) {
                int i = alias.compareTo((String)listModel.get(index));
                if (i > 0) {
                    continue;
                } else if (i < 0) {
                    listModel.add(index, alias);
                }
                break;
            }
            if (index == len) {
                listModel.add(index, alias);
            }
            keyList.setSelectedIndex(index);
            updateDetailView();
        } catch (IOException ioe) {
            debug.exception(1, ioe);
            debug.warning(ioe.toString());
        } catch (KeyStoreException ke) {
            debug.exception(1, ke);
            debug.warning(ke.toString());
        } finally {
            // The UI is notified on every path after the file was chosen, including an
            // IOException.
            fireViewChanged();
        }
    }
    
    /**
     * Establish a certificate chain using all certificates in the SE
     * keystore file.
     *
     * @param aCert, certificate needs to establish certificate chain.
     * @return a chain of Certificate[];
     * @exception CertificateException for certificates can't be found in
     *            SE keystore file and paste it in the certChain.
     */    
     private Certificate[] establishCertChain(Certificate aCert) 
        throws CertificateException, KeyStoreException {
        
        // Collect the keystore certificates by subject
        Hashtable keystoreCerts = new Hashtable(11);
        keystorecerts2Hashtable(keyStore, keystoreCerts);

        Vector certChain = new Vector(2);
        X509Certificate topLevelCert = (X509Certificate)aCert;
        
        // buildChain fills the vector root first, ending with aCert. It is reversed here so the
        // chain starts with aCert and ends at the root, the order setKeyEntry expects.
        if (buildChain(topLevelCert, certChain, keystoreCerts)) {
            Certificate[] chain = new Certificate[certChain.size()];
            int i = 0;
            for (int j = certChain.size() - 1; j >= 0; j--, i++) {
                chain[i] = (Certificate)certChain.elementAt(j);
            }
            return chain;
        }

        // if not found
        throw new CertificateException(ToolkitResources.
                            getString("SECTOOL.BROKEN_CHAIN"));
    }

    /**
     * Recursively build a chain of certificates all the way to a root cert.
     */
    private boolean buildChain(X509Certificate cert,
                                 Vector chain,
                                 Hashtable ks)
    {
        Principal subject;

        // Get cert's subject and issuer
        subject = cert.getSubjectDN();
        Principal issuer = cert.getIssuerDN();

        // Is this a root cert?
        if (subject.equals(issuer)) {
            // Cert is self-signed
            chain.addElement(cert);
            return true;
        } else {
            // Get certs from ks whose subject is this cert's issuer
            Vector vec = (Vector)ks.get(issuer);
            if (vec == null) {
                return false;
            } else {
                Enumeration issuers = vec.elements();
                X509Certificate tmpCert;

                while (issuers.hasMoreElements()) {
                    tmpCert = (X509Certificate)issuers.nextElement();
                    PublicKey publickey = tmpCert.getPublicKey();
                    try {
                        // A candidate counts as the issuer only if its public key verifies this
                        // certificate's signature. Candidates that fail are skipped.
                        cert.verify(publickey);
                    } catch (Exception e) {
                        continue;
                    }
                    if (buildChain(tmpCert, chain, ks)) {
                        // Found valid cert chain
                        chain.addElement(cert);
                        return true;
                    } else {
                        // Can't build cert chain back to root cert
                        continue;
                    }
                }
                // No candidate led to a root, so the caller tries the next candidate or reports a
                // broken chain.
                return false;
            }
        }
    }

    /**
     * Read all certificates from keystore file and insert it into a
     * <code>Hashtable</code>
     *
     * @param keyStore <code>KeyStore</code> SE keystore.
     * @param keystoreCerts will contain all certificates, keyed by subject
     * @exception KeyStoreException for keystore exceptions
     */
    private void keystorecerts2Hashtable(KeyStore keyStore,
                                    Hashtable keystoreCerts)
                                    throws KeyStoreException {

        Enumeration aliases = keyStore.aliases();
        // build a hashtable of subject DNs
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            // For a key entry this is the first certificate of its chain. Key-entry certificates
            // can therefore serve as issuers too.
            Certificate cRTemp = keyStore.getCertificate(alias);
            if (cRTemp != null) {
                Principal subject =
                    ((X509Certificate)cRTemp).getSubjectDN();
                Vector vec = (Vector)keystoreCerts.get(subject);
                if (vec == null) {
                    vec = new Vector();
                    vec.addElement(cRTemp);
                } else {
                    // we've got it and use it
                    if (!vec.contains(cRTemp)) {
                        vec.addElement(cRTemp);
                    }
                }
                keystoreCerts.put(subject, vec);
            }
        }
    }
    
    /**
     * Check whether the selected alias exists in SE keystore file and alias 
     * is a key entry.  Provide two buttons - save or cancel for user to 
     * choose.
     *
     * @return true if the alias is a key entry and can save it into SE keystore.
     */
     protected boolean checkSelectedAlias() {

        try {
            String alias = (String)getKeyList().getSelectedValue();
            debug.println(3, "Checking alias: {0}", alias);

            KeyStore activeKeystore = getKeyStore();
            
            if ((alias == null) || (activeKeystore == null)) {
                return false;
            } else if (!activeKeystore.isKeyEntry(alias)) {
                debug.println(3, "Alias {0} isn't key entry", alias);
                JOptionPane.showMessageDialog(ui,
                ToolkitResources.getString("SECTOOL.MISSING_PRIVATE_KEY"),
                ToolkitResources.getString("WARNING"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            final String[] options = { ToolkitResources.getString("SECTOOL.SAVE_AND_CONTINUE"), 
                                   ToolkitResources.getString("CANCEL")};
            
            // The file is reloaded from disk because the in-memory keystore may hold entries that
            // are not yet saved. An alias found on disk returns true without asking.
            KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");

            FileInputStream fis = new FileInputStream(getKeystoreFile());

            keyStore.load(fis, getCharPswdSE());

            if (keyStore.containsAlias(alias)) {
                return true;
            }
            
            int saveNow = JOptionPane.showOptionDialog(ui, 
                                    ToolkitResources.getString("SECTOOL.PLEASE_SAVE"),
                                    ToolkitResources.getString("WARNING"), 
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null, options, options[1]);
            // cancel was selected 
            if (saveNow !=0){
                return false;
            }
            
            saveKeystore();
            return true;
            
        } catch (Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }

        return false;
     }
     
   /**
    * Generate key pair and create self-signed certificate for a new alias.
    * 
    * @param alias, Alias of the certificate.
    * @param certData, Certificate data, X509 directory attributes
    * 
    * @return true when the key pair is added successfully, otherwise false.
    */
     public boolean addNewKeyPair(String alias, String certData) {
         // KeyTool writes the new pair straight into the keystore file, using the store password
         // for both store and key. The file is then reloaded to copy the entry into the in-memory
         // keystore. -debug makes KeyTool throw its error instead of ending the VM.
         String[] args = new String[] {
                                 "-genkey", "-alias", alias, "-keyalg", "RSA",
                                 "-dname", certData, "-keystore",
                                 getKeystoreFile().toString(), "-storetype", "JKS", 
                                 "-storepass", new String(getCharPswdSE()), 
                                 "-keypass", new String(getCharPswdSE()), "-debug"};
         debug.println(1, "Add key pair with arguments {0}", args);
         
         FileInputStream certKeystore = null;
         try {
             sun.security.tools.keytool.Main.main(args);
             certKeystore = new FileInputStream(getKeystoreFile());
             KeyStore newKeystore = KeyStore.getInstance("JKS", "SUN");
             newKeystore.load(certKeystore, charPswdSE);
             
             Certificate cert = newKeystore.getCertificate(alias);
             Key key = newKeystore.getKey(alias, charPswdSE);
             
             keyStore.setCertificateEntry(alias, cert);
             Certificate[] certChain = new Certificate[1];
             certChain[0] = cert;
             // A newly generated pair has a one-element chain holding its self-signed certificate.
             keyStore.setKeyEntry(alias, key, charPswdSE, certChain);
             
             // The index keeps the list sorted. For example, with list [a, c], new alias "b" goes
             // to index 1.
             int len = getAliasPosition(alias);
             getListModel().add(len,alias);
             getKeyList().setSelectedIndex(len);
             fireViewChanged();
             return true;
         } catch (Exception ex) {
             debug.exception(1, ex);
             debug.warning(ex.toString());
         }  
         fireViewFailed();
         return false;
     }

     /**
     * Gets the position of the new alias in the SE keystore file.
     *
     * @return <code>int</code> position in listModel.
     */
    private int getAliasPosition(String newAlias) {
        // This sorts a copy of the list plus newAlias and returns where newAlias lands. If the
        // alias is already present, indexOf returns its first occurrence.
        ArrayList aliases = Collections.list(getListModel().elements());
        aliases.add(newAlias);
        Collections.sort(aliases);

        return aliases.indexOf(newAlias);
    }

   /**
     * Import an existing privatekey and pairly importing certificate into
     * SE keystore.  If the alias already exists in SE keystore, reject it
     * and pop a dialog to get a new alias.
     *
     * @param keyPairSource <code>KeyStore</code> source keystore.
     * @param alias String KeyStore alias of the privatekey.
     * @param pswd String password of the privatekey.
     *
     * @return true when pair of privatekey and certificate are added
     *         successfully, otherwise false.
     */
    public boolean importKeyPair(KeyStore keyPairSource,
                                          String alias, String pswd) {
        boolean ret = true;
        try {
            // May prompt the user repeatedly until the alias is not in the list.
            String targetAlias = checkIfAliasExists(alias);
            Certificate[] certChain = keyPairSource.getCertificateChain(alias);
            Key key = null;
            boolean notFound = true;
            try {
                // The given password is tried first, then prompts repeat until the key opens or
                // the user cancels. Cancelling makes the method return false before anything is
                // stored.
                key = keyPairSource.getKey(alias, pswd.toCharArray());
            } catch (UnrecoverableKeyException uke) {
                String input = promptUserForPassword(ui, ENTER_KEY_PSWD);
                while(notFound) {
                    try {
                        if (input != null){
                            key = keyPairSource.getKey(alias, input.toCharArray());
                            notFound = false;
                        } else {
                            // user cancelled the password dialog
                            notFound = false;
                            ret = false;
                        }
                    } catch (UnrecoverableKeyException uke1) {
                        input = promptUserForPassword(ui, ENTER_PSWD_AGAIN);
                    }
                }
            }
            if (!ret) {
                return false;
            }
            // The key is stored under pswd, the password passed in, even when a prompted password
            // unlocked it. The keystore is saved at once.
            keyStore.setKeyEntry(targetAlias, key, pswd.toCharArray(), certChain);
            saveKeystore();
            int len = getAliasPosition(targetAlias);
            getListModel().add(len,targetAlias);
            getKeyList().setSelectedIndex(len);
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            ret = false;
        } finally {
            fireViewChanged();
        }

        return ret;
    }

   /**
     * Checks whether alias already exists in SE keystore file.  If yes,
     * then allow user to type it again and make sure it doesn't exist.
     * @param alias, alias from KeyStore
     * @return alias, which guarantees not in SE keystore file
     */
     private String checkIfAliasExists(String alias) {
        Enumeration elements = getListModel().elements();
        int len = 0 ;
        while(elements.hasMoreElements()) {
            String targetAlias = (String)elements.nextElement();
            if (alias.equals(targetAlias)) {
                SmartInputDialog dlgInput = new SmartInputDialog(ui, false,
                            ToolkitResources.getString("SECTOOL.ALIAS_TITLE"),
                            ToolkitResources.getString("SECTOOL.ENTER_ALIAS"));
                dlgInput.pack();
                WindowUtils.center(dlgInput, ui);
                dlgInput.setVisible(true);
                
                // A replacement alias is checked again against the whole list.
                return checkIfAliasExists(dlgInput.getInputValue());
            }
            len ++;
        }

        return alias;
     }

    /**
     * Retrieve key details panel label.
     *
     * @return key details panel label.
     */
    protected String getKeyDetailsLabel() {
        return labelDetailsPanel;
    }

    /**
     * Retrieve key list panel label.
     *
     * @return key list panel label.
     */
    protected String getKeyListLabel() {
        return labelListPanel;
    }
}
