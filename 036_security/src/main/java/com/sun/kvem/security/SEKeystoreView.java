/*
 * Presents a JKS keystore from the SUN provider as a sorted alias list with a details pane, and
 * edits it: loading with password retries, deleting selected aliases, adding certificates to one
 * alias, saving, and creating a new keystore through KeyTool. The loaded KeyStore and its password
 * sit in two fields that checkFile and createKeystore set and the other operations read. A
 * keystore must therefore be loaded or created before deleting, adding, saving or showing details.
 * Selection changes fill the details area through formatAliasData, which renders each certificate
 * of an alias's chain with MD5 and SHA fingerprints.
 */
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
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sun.security.tools.KeyTool;

public class SEKeystoreView extends KeystoreView {

    /**
     * Null until checkFile or createKeystore succeeds; deleteKey, addCertIntoKeystore,
     * saveKeystore and formatAliasData all dereference it.
     */
    KeyStore keyStore = null;
    /**
     * Password that last opened keyStore; saveKeystore stores with it and addCertIntoKeystore
     * tries it first as the key password.
     */
    char[] charPswdSE = null;

    // a double click on an alias opens the jar signer
    MouseListener ml = new MouseAdapter() {
        // Only a click count of exactly 2 acts; a new signer is built on each double click, with
        // the owning UI.
        public void mousePressed(MouseEvent e) {
            if (e.getClickCount() == 2) {
                JarSigner js = new JarSigner(ui);
                js.signJarAction();
            }
        }
    };

    /**
     * Sets dialog titles and panel labels from resources, then attaches the double-click listener
     * that removeMouseListener detaches again.
     */
    public SEKeystoreView(SecurityUI ui) {
        super(ui);
        openFileTitle = ToolkitResources.getString("SECTOOL.SELECT_SE_KS");
        saveFileTitle = ToolkitResources.getString("SECTOOL.SAVE_SE_KS");
        labelListPanel = ToolkitResources.getString("SECTOOL.ALIAS_LIST");
        labelDetailsPanel = ToolkitResources.getString("SECTOOL.SE_DETAILS");
        keyDetailArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        keyList.addMouseListener(ml);
    }

    protected void removeMouseListener() {
        keyList.removeMouseListener(ml);
    }

    /**
     * Load the keystore file, prompting the user for its password.
     */
    protected boolean checkFile(File keystoreFile) {
        return checkFile(keystoreFile, true);
    }

    /**
     * Returns true only when the file loaded and the alias list was refilled. When the load fails,
     * the previous keyStore, password and list are left untouched.
     */
    protected boolean checkFile(File keystoreFile, boolean showPasswordPrompt) {
        char[] pswd;
        if (showPasswordPrompt) {
            String in = promptUserForPassword();

            if (in == null) { // aborted
                return false;
            }
            pswd = in.toCharArray();
        } else {
            // Without a prompt the UI-held password is used, and a wrong one ends in
            // invalidKSMessage rather than a retry.
            pswd = ui.getPassword().toCharArray();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(keystoreFile);

            // An empty file is reported as invalid without trying to parse it.
            if (keystoreFile.length() <= 0) {
                invalidKSMessage(new Exception());
                return false;
            }

            /* read keystore with password */
            KeyStore seInstance = KeyStore.getInstance("JKS", "SUN");

            // retry with a newly entered password until the keystore loads
            boolean notLoaded = true;
            while (notLoaded) {
                try {
                    seInstance.load(fis, pswd);
                    notLoaded = false;
                } catch (IOException ioe) {
                    // Only a load failure in prompt mode that is not a format error is retried; a
                    // format error, or any failure when prompting is off, is final.
                    if (!showPasswordPrompt ||
                            ioe.getMessage().equals("Invalid keystore format")) {
                        invalidKSMessage(ioe);
                        return false;
                    } else {
                        // The failed load consumed the stream, so a fresh one is opened before the
                        // next attempt.
                        fis = new FileInputStream(keystoreFile);
                        SmartInputDialog dialog = new SmartInputDialog(null,
                                true,
                                ToolkitResources.getString("ENTER_PASSWORD"),
                                ToolkitResources.getString(
                                        "SECTOOL.ENTER_PSWD_AGAIN")
                                );
                        dialog.pack();
                        WindowUtils.center(dialog, ui);
                        dialog.setVisible(true);

                        // Cancelling the retry dialog yields null and abandons the load.
                        if (dialog.getInputValue() == null) {
                            return false;
                        }

                        pswd = dialog.getInputValue().toCharArray();
                        seInstance = KeyStore.getInstance("JKS", "SUN");
                    }
                }
            }

            keyStore = seInstance;
            charPswdSE = pswd;
            fis.close();
            listModel.clear();

            // Aliases are sorted in natural String order, which is case-sensitive: aliases b, A
            // and a are listed as A, a, b.
            ArrayList certSEKeyList = Collections.list(keyStore.aliases());
            Collections.sort(certSEKeyList);
            for (Enumeration e = Collections.enumeration(certSEKeyList);
                 e.hasMoreElements();) {
                listModel.addElement(e.nextElement());
            }

            return true;
        } catch (java.io.IOException ioe) {
            // I/O errors such as a missing file are shown to the user; other exceptions, for
            // example from KeyStore.getInstance, are only logged.
            invalidKSMessage(ioe);
        } catch (Exception e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
        return false;
    }

    protected void deleteKey() {
        // When nothing is selected both bounds are -1; the single pass then finds index -1
        // unselected and does nothing.
        int index1 = keyList.getMinSelectionIndex();
        int index2 = keyList.getMaxSelectionIndex();

        // Walks from the highest index down, so removing an element does not shift the indices
        // still to be visited. Unselected rows between them are skipped.
        for (int i = index2; i >= index1; i--) {
            if (!keyList.isSelectedIndex(i)) {
                continue;
            }
            String alias = (String) listModel.getElementAt(i);

            /* delete the key */
            try {
                // The list row is removed only after the keystore entry is deleted, so a failed
                // delete keeps list and keystore in step; ksFileChanged marks the keystore as
                // needing a save.
                keyStore.deleteEntry(alias);
                listModel.removeElementAt(i);
                ksFileChanged = true;
            } catch (KeyStoreException ke) {
                debug.exception(1, ke);
                Debug.warning(ke.toString());
            }
        }
    }

    /**
     * Add the certificates read from the stream to the selected alias.
     */
    protected void addCertIntoKeystore(BufferedInputStream bis) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            debug.println(3, "Cert file avail {0}", bis.available());

            Object[] objAliases = keyList.getSelectedValues();
            // Zero or several selected aliases raise an exception that the generic handler only
            // logs, so nothing is added.
            if (objAliases.length != 1) {
                throw new Exception("You must have one alias selected !");
            }

            String alias = (String) objAliases[0];
            Certificate[] chain = cf.generateCertificates(bis).toArray(
                    new Certificate[0]);
            // A single certificate is stored as a certificate entry under the alias; a longer
            // result is treated as a chain for the alias's private key.
            if (chain.length == 1) {
                keyStore.setCertificateEntry(alias, chain[0]);
            } else {
                // The store password is tried first as the key password; if it does not unlock the
                // key the user is asked once, and a cancel leaves the entry unchanged. The
                // password that worked is reused for the new key entry.
                char[] key_pw = this.getCharPswdSE();
                Key privateKey = null;
                try {
                    privateKey = keyStore.getKey(alias, key_pw);
                } catch (UnrecoverableKeyException uke) {
                    String in = promptUserForPassword();
                    if (in != null) {
                        key_pw = in.toCharArray();
                        privateKey = keyStore.getKey(alias, key_pw);
                    }
                }
                if (privateKey != null) {
                    keyStore.setKeyEntry(alias, privateKey, key_pw, chain);
                }
            }
        } catch (CertificateException ce) {
            // Unparseable certificate data is reported to the user; other failures are only
            // logged.
            exceptionErrorMessage(ce);
        } catch (Exception e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
    }

    /**
     * With no file chosen yet, falls back to saveAsKeystore; otherwise overwrites keystoreFile
     * with keyStore under charPswdSE, clearing ksFileChanged only if store succeeded.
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
                Debug.warning(e.toString());
            } finally {
                // The stream is closed even when store fails.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ioe) {
                    debug.exception(1, ioe);
                    Debug.warning(ioe.toString());
                }
            }
        } else {
            saveAsKeystore();
        }
    }

    /**
     * Get alias name from user.
     */
    private String getAliasFromUser() {
        SmartInputDialog dialog = new SmartInputDialog(ui,
                false,
                ToolkitResources.getString("SECTOOL.ALIAS_TITLE"),
                ToolkitResources.getString("SECTOOL.ENTER_ALIAS"));
        dialog.pack();
        WindowUtils.center(dialog, ui);
        dialog.setVisible(true);

        return dialog.getInputValue();
    }

    /**
     * Shows NewKeyStoreDialog, generates an RSA key pair into the chosen file through KeyTool,
     * then loads that file as the current keystore and hands its certificates to the ME view. A
     * cancelled dialog returns before anything changes.
     */
    protected void createKeystore() {
        NewKeyStoreDialog nkd = new NewKeyStoreDialog(ui, openDir);

        nkd.pack();
        WindowUtils.center(nkd, ui);
        nkd.setVisible(true);

        if (!nkd.getDoCreation())
            return;

        String alias = nkd.getAliasValue();
        String dn = nkd.getDnameValue();
        String keyAlg = "RSA";
        String file = nkd.getFileValue();
        String keyPass = nkd.getStorepassValue();
        // The same password is given for store and key, so the key can later be read with the
        // store password. -debug makes KeyTool throw its error instead of ending the VM.
        String[] arguments = new String[] {
            "-genkey",
            "-alias", alias,
            "-keyalg", keyAlg,
            "-dname", dn,
            "-keystore", file,
            "-storepass", keyPass,
            "-keypass", keyPass, "-debug" };

        debug.println(1, "Create keystore with arguments {0}",
                arguments);
        
        // The wait cursor is set on the root window only when it is showing; the same test guards
        // restoring it below.
        Component root = SwingUtilities.getRoot(ui);
        if (root != null && root.isShowing()) {
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        try {
            // KeyTool writes the file; any error it throws skips the loading below and goes to the
            // catch.
            KeyTool.main(arguments);

            // now load the keystore
            keystoreFile = new File(file);

            // Load keystore
            FileInputStream fis = new FileInputStream(keystoreFile);

            try {
                /* read keystore with password */
                keyStore = KeyStore.getInstance("JKS", "SUN");
                // The store password becomes charPswdSE, so later saves and key lookups use it.
                charPswdSE = keyPass.toCharArray();
                keyStore.load(fis, charPswdSE);
            } finally {
                fis.close();
            }

            listModel.clear();

            // Unlike checkFile, aliases are listed in the keystore's enumeration order, not
            // sorted.
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                listModel.addElement(e.nextElement());
            }

            // The UI updates its actions and title for the newly opened keystore.
            ui.setActionAfterOpen();
            ui.setTitle();

            // select the first key
            keyList.setSelectedIndex(0);

            // import the certs into ME keystore
            ui.getMEKeystoreView().importCertFromSeKeystore();
        } catch (Exception e) {
            // Failures are logged and shown; the keystore fields may already hold the new file if
            // the error came after loading.
            debug.exception(1, e);
            Debug.warning(e.toString());
            exceptionErrorMessage(e);
        }
        
        if (root != null && root.isShowing()) {
            // Cursor type 0 is the default cursor, which restores what the wait cursor replaced.
            // On success the first alias is selected by now and its certificates have been passed
            // to the ME view.
            root.setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    protected ListSelectionListener getListSelectionHandler() {
        return new KeyListSelectionHandler();
    }

    class KeyListSelectionHandler implements ListSelectionListener {

        /**
         * Making the details area read-only here locks it as soon as a handler is created.
         */
        public KeyListSelectionHandler() {
            keyDetailArea.setEditable(false);
        }

        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            // Events fired while the selection is still adjusting are skipped; only the settled
            // selection is handled.
            if (e.getValueIsAdjusting()) {
                return;
            }

            if (lsm.isSelectionEmpty()) {
                keyDetailArea.setText("");
            } else {
                int minIndex = lsm.getMinSelectionIndex();
                int maxIndex = lsm.getMaxSelectionIndex();

                // Details are shown only for a single selected row; with several rows selected the
                // area keeps its previous text.
                if ((minIndex == maxIndex) && lsm.isSelectedIndex(minIndex)) {
                    try {
                        keyDetailArea.setText(formatAliasData(
                                (String) keyList.getSelectedValue()));
                    } catch (KeyStoreException ke) {
                        debug.exception(1, ke);
                        Debug.warning(ke.toString());
                    }
                }
            }
            // Runs for every settled event, telling the UI whether anything is selected.
            ui.setActionFromListListener(lsm.isSelectionEmpty());
        }
    }

    /**
     * The serial number is printed in hexadecimal, e.g. 255 as ff. Any failure is logged and null
     * is returned, which formatAliasData then appends as the text null.
     */
    protected String getCerContents(X509Certificate cert) {
        try {
            return "Subject: " + cert.getSubjectDN().getName() + "\n"
                    + "Issuer : " + cert.getIssuerDN().getName() + "\n"
                    + "Serial number: " + cert.getSerialNumber().toString(16)
                    + "\n" + "Valid from " + cert.getNotBefore() + " to "
                    + cert.getNotAfter() + "\n" + "Certificate fingerprints:"
                    + "\n" + "  MD5: "
                    + createFingerprint(cert.getEncoded(), "MD5") + "\n"
                    + "  SHA: " + createFingerprint(cert.getEncoded(), "SHA");
        } catch (Exception e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }

        return null;
    }

    /**
     * indexStr is an alias. Key entries supply their whole chain; for a certificate-only entry
     * getCertificateChain returns null and the single certificate is wrapped in a one-element
     * array.
     */
    protected String formatAliasData(String indexStr)
            throws KeyStoreException {
        StringBuffer keyInfoB = new StringBuffer();

        keyInfoB.append("Creation Date: ");
        keyInfoB.append(keyStore.getCreationDate(indexStr));
        keyInfoB.append("\n");

        Certificate[] chain = keyStore.getCertificateChain(indexStr);
        if (chain == null) {
            chain = new Certificate[] { keyStore.getCertificate(indexStr) };
        }

        keyInfoB.append("Certificate chain length: ");
        keyInfoB.append(chain.length);

        for (int i = 0; i < chain.length; i++) {
            // Certificates are numbered from 1, giving headers like Certificate [1].
            keyInfoB.append("\nCertificate [" + (i + 1));

            keyInfoB.append("]\n");
            keyInfoB.append(getCerContents((X509Certificate) chain[i]));
        }

        return keyInfoB.toString();
    }

    private String createFingerprint(byte[] encoded, String alg)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(alg);

        digest.update(encoded);

        byte[] fingerprint = digest.digest();
        StringBuffer fpBuf = new StringBuffer();

        for (int i = 0; i < fingerprint.length; i++) {
            if (i != 0) {
                fpBuf.append(":");
            }

            // Masking with 0xFF turns the signed byte into 0..255, e.g. -1 becomes 255.
            int v = fingerprint[i] & 0xFF;

            // High and low nibbles are written separately so each byte always takes two hex
            // digits: 10 gives 0 then a, i.e. 0a, where toHexString(10) alone gives a. Bytes are
            // joined by colons.
            fpBuf.append(Integer.toHexString(v / 16));
            fpBuf.append(Integer.toHexString(v % 16));
        }

        return fpBuf.toString();
    }

    public boolean isSEKeyStore() {
        return true;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public char[] getCharPswdSE() {
        return charPswdSE;
    }

    protected String getKSFileExt() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_EXT");
    }

    protected String getKSFilterDes() {
        return ToolkitResources.getString("SECTOOL.SE_KS_FILE_FILTER_DESC");
    }

    /**
     * Shows the dialog and returns its input; every caller treats a null result as a cancel.
     */
    protected String promptUserForPassword() {
        SmartInputDialog dialog = new SmartInputDialog(null,
                true,
                ToolkitResources.getString("ENTER_PASSWORD"),
                ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD"));
        dialog.pack();
        WindowUtils.center(dialog, ui);
        dialog.setVisible(true);
        return dialog.getInputValue();
    }

    private static Debug debug = Debug.create(SEKeystoreView.class);

}
