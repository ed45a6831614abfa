package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.midp.io.Properties;
import com.sun.midp.jadtool.Base64;
import com.sun.midp.jadtool.JadWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * Signs an update file: strips old Pay-Certificate-* and Pay-Signature-RSA-SHA1 properties, signs
 * what is left, then appends new certificate and signature properties.
 */
public class UpdateFileSigner {

    /**
     * Debug
     */
    private static Debug debug = Debug.create(UpdateFileSigner.class);

    SecurityUI ui;

    /**
     * Collects the certificate and signature properties appended to the file. It is a field, so
     * entries stay across calls on the same instance.
     */
    private Properties props = new Properties();

    /**
     * Stays null until addCertAndSignatureToUpdate loads it from the saved keystore file.
     * getEncodedCertificate and getEncodedSig depend on it being loaded.
     */
    private KeyStore keystore = null;

    /**
     * The suffix for the update file.
     */
    private static final String UPDATE_FILE_EXT =
        ToolkitResources.getString("PAYMENT_SETTINGS.UPDATE_FILE_EXT");

    /**
     * Full keys have the form Pay-Certificate-<chain>-<index>, e.g. Pay-Certificate-1-1 for the
     * signer's certificate.
     */
    private static final String PAY_CERTIFICATE_KEY = 
                                            "Pay-Certificate-";
    /**
     * Only one signature key exists, so clean-up removes it by exact name rather than by prefix.
     */
    private static final String PAY_SIGNATURE_KEY = 
                                            "Pay-Signature-RSA-SHA1";
    
    /**
     * Signature algorithm to use.
     */
    public static final String SIGN_ALG = "SHA1withRSA";

    private  File updateFile = null;

    /**
     * UpdateFileSigner constructor
     */
    public UpdateFileSigner(SecurityUI securityUI, File updateFile) {
        ui = securityUI;
        this.updateFile = updateFile;
    }

    /**
     * Run the command to sign the update file, and display the appropriate 
     * message upon success or failure.
     */
    public boolean signUpdateFileAction() {
        // Checked before anything touches the file, so a missing private key or a refused save
        // leaves the update file unchanged.
        if (!checkSelectedAlias()) {
            return false;
        }

        int chainIndex = 1;
        //First remove cerificat and signature from the update file if there are some exist
        cleanFileBeforSiging( updateFile);
        //Add certificate and signature to the file
        try {
            // Runs after clean-up, so the signature covers the file without old certificate or
            // signature lines. The new ones are appended after signing and are not covered.
            if (! addCertAndSignatureToUpdate(updateFile)) {
                return false;
            }
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            return false;
        }
        JOptionPane.showMessageDialog(ui,
                ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.SUCCESS_SIGN"),
                ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.TITLE"),
                JOptionPane.INFORMATION_MESSAGE);

        return true;
    }

    /**
     * Make sure this key pair entry is selected for use, and that the
     * keystore is up to date with it.
     *
     * @return false if Keystore is not up to date with the selected key
     * alias and the user didn't choose to save the keystore; true otherwise.
     */
    private boolean checkSelectedAlias() {

        String ks_alias;
        try {

            // Check if the selected key pair is valid. 
           ks_alias = (String) ui.getSEKeystoreView().getKeyList().
                                                 getSelectedValue();
            // An entry holding only a certificate has no private key and cannot sign.
            if (! ui.getSEKeystoreView().getKeyStore().isKeyEntry(ks_alias)) {
                JOptionPane.showMessageDialog(
                      ui, ToolkitResources.getString("SECTOOL.MISSING_PRIVATE_KEY"),
                      ToolkitResources.getString("WARNING"),
                      JOptionPane.WARNING_MESSAGE); 
                return false;
            }

            // Prompt user to save keystore if current one is not valid 
            String[] options = { ToolkitResources.getString(
                                                "SECTOOL.SAVE_AND_CONTINUE"),
                                 ToolkitResources.getString("CANCEL") };                                     
            KeyStore kstore;
            // Reloads the keystore from disk to compare with the in-memory one. Signing later
            // loads from the file, so the selected alias must already be saved there.
            kstore = KeyStore.getInstance("JKS", "SUN");
            kstore.load(new FileInputStream(ui.getSEKeystoreView().
                        getKeystoreFile()), ui.getSEKeystoreView().getCharPswdSE());
            
            // Pompt for saving keystore if selected alias is not
            // found into the keystore from the file
            if (! kstore.containsAlias(ks_alias)) {
                int choice =
                    JOptionPane.showOptionDialog(ui,
                        ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.PLEASE_SAVE"),
                        ToolkitResources.getString("WARNING"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                // Index 0 is "save and continue". Closing the dialog returns a negative value and
                // counts as cancel.
                if (choice == 0) {
                    ui.getSEKeystoreView().saveKeystore();
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            return false;
        }
        return true;
    }

    /** 
     * Removing certificate and signature properties from the file.
     */
    private void cleanFileBeforSiging( File file) {
            
        PropertiesFile pFile;
        Enumeration e;
        FileOutputStream fos;
        
        try {
            pFile = new PropertiesFile(file); 
            e = pFile.getProperties().propertyNames();
            String key;

            //Removing certificates properties
            while (e.hasMoreElements()) {
                key = e.nextElement().toString();
                // Every certificate key is dropped, whatever its chain and index numbers.
                if (key.startsWith( PAY_CERTIFICATE_KEY)) {
                    pFile.remove(key);
                }
           }
            //Removing signature properties
            pFile.remove(PAY_SIGNATURE_KEY);
            fos = new FileOutputStream(file);
            pFile.save(fos);
        } catch (Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }
    }        

    /**
     * Add a certificate and signature to the update file.
     */
    private boolean addCertAndSignatureToUpdate(File file)
                            throws GeneralSecurityException, 
                                   IOException, Exception {

       
        Certificate[] keychain;
        char[] keyPswdChars;
        int chainIndex = 1;
        String ks_alias;
        FileInputStream kis;
        FileInputStream fis;
        FileOutputStream fos;

        ks_alias = (String) ui.getSEKeystoreView().getKeyList().
                                                 getSelectedValue();

        //Get Key pass phrasse from user
         keyPswdChars = getKeyPswd(ks_alias);
         debug.println(1, "Key pair pswd given: {0}", Boolean.valueOf(keyPswdChars != null));
        if (keyPswdChars == null) {
            return false;
        }

        // The chain comes from the in-memory keystore, while the signing key below comes from the
        // keystore file.
        keychain = ui.getSEKeystoreView().getKeyStore().
                                    getCertificateChain(ks_alias);
        if (keychain == null) {
            throw new CertificateException("Certificate not found");
        }
        //we have only one certificate
        keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A single certificate is read from the file's keystore and stored as Pay-Certificate-1-1.
        // A longer chain is written in chain order, e.g. three certificates give 1-1, 1-2 and 1-3.
        if (keychain.length == 1) {
            kis = new FileInputStream(ui.getSEKeystoreView().getKeystoreFile());
            keystore.load(kis, ui.getSEKeystoreView().getCharPswdSE());
            addCert(ks_alias, chainIndex, 1);
            kis.close();
        } else {
            for (int j = 0; j < keychain.length; j++) {
                /*
                 * Signer's certificate is first in chain and is encoded
                 * at index 1
                 */
                String encodedCert = Base64.encode(keychain[j].getEncoded());
                props.setProperty(PAY_CERTIFICATE_KEY + 
                                1 + '-' + 
                                (j + 1), encodedCert);
            }
        }

        //check out signature
        kis = new FileInputStream(ui.getSEKeystoreView().getKeystoreFile());
        fis = new FileInputStream(file);
        // Loads the keystore again from the file, so the private key used for signing is the saved
        // one.
        keystore.load(kis, ui.getSEKeystoreView().getCharPswdSE()); 
        props.setProperty(PAY_SIGNATURE_KEY,
                            getEncodedSig(ks_alias, keyPswdChars, fis));
        kis.close();
        fis.close();

        // Opened in append mode only after the whole file was read and signed. The appended lines
        // therefore follow the signed content and are outside the signature.
        fos = new FileOutputStream(file, true);
        try {
            JadWriter.write(props, fos);
        } finally {
            fos.close();
        }

        return true;
    }

     /**
     * Prompts user for the password necessary to access the private key
     * with the given alias path.  May involve prompting user for the key
     * password if it does not match that of the keystore.
     *
     * @return The password for the key pair, null if the key cannot be
     * recovered or user canceled operation.
     */
    private char[] getKeyPswd(String ks_alias) {

        char[] pswd;

        KeyStore kstore = ui.getSEKeystoreView().getKeyStore();
        pswd = ui.getSEKeystoreView().getCharPswdSE();
        try {

            // Try to get the Key first - assumes same as keystore password
            try {
                kstore.getKey(ks_alias, pswd);
            } catch (UnrecoverableKeyException e) {

                // If key is unrecoverable, prompt the user for the password
                String keystorePswd = promptUserForPassword();

                // If user canceled, then all done, no given key password.
                if (keystorePswd == null) {
                    return null;
                }

                // Try to get key using given password
                pswd = keystorePswd.toCharArray();
                try {
                    kstore.getKey(ks_alias, pswd);
                } 
                catch (UnrecoverableKeyException ke) {

                    // Key cannot be recovered using given password. Notify the
                    // user of this
                    JOptionPane.showMessageDialog(ui,
                           ToolkitResources.getString("SECTOOL.INCORRECT_PSWD"),                           
                           ToolkitResources.getString("SECTOOL.TITLE"),
                           JOptionPane.WARNING_MESSAGE);
                    // Null tells the caller to stop without writing anything.
                    pswd = null;
                }
            }
        } catch (Exception e) {
            debug.warning(e.toString());
            pswd = null;
        }
        return pswd;
    }
    /**
     * Prompts user for keystore password.
     */
    private String promptUserForPassword() {

        // Modal dialog: setVisible(true) blocks until the user closes it, and the value read
        // afterwards is null on cancel.
        SmartInputDialog dlg = new SmartInputDialog(null, true,
            ToolkitResources.getString("ENTER_PASSWORD"),
            ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD"));
        dlg.pack();
        WindowUtils.center(dlg, ui);
        dlg.setVisible(true);
        return dlg.getInputValue();
    }

    /** 
     * Add a certificate to the Properties file.
     */
    private void addCert(String ks_alias, 
                            int chainIndex,
                            int certificateIndex)
        throws CertificateException, KeyStoreException {

        //Get the certificate for this alias, formatted as
        // BASE64 encoded DER

        String encodedCert = getEncodedCertificate(ks_alias);
        
        //Maintain the order of certificates by providing the
        //keys in sorted order

        //Index 0 means: use the next free index
        String key = PAY_CERTIFICATE_KEY + chainIndex + '-' ;
        if (certificateIndex != 0) {
            props.setProperty(key + certificateIndex, encodedCert);
        } else {
            int i = 1;
            while (props.getProperty(key + i) != null) {
                i++;
            }
            props.setProperty(key + i, encodedCert);
        }
    }

    /**
     * Reads the stream to its end in 10 KB chunks and returns the Base64 SHA1withRSA signature.
     * The stream is left open for the caller to close, and the keystore field must already be
     * loaded.
     */
    private String getEncodedSig(String alias,
                                 char[] password,
                                 InputStream in)
        throws KeyStoreException, InvalidKeyException, SignatureException, 
            NoSuchAlgorithmException, UnrecoverableKeyException, IOException {

        int READLENGTH = 10240;         // 10 K
        byte[]  buffer = new byte[READLENGTH];
        int bytesRead;
        Signature dsa;

        dsa = Signature.getInstance(SIGN_ALG);
        dsa.initSign((PrivateKey) keystore.getKey(alias, password));

        for (;;) {
            bytesRead = in.read(buffer);
            // read returns -1 only at end of stream. An empty file still yields a signature over
            // zero bytes.
            if (bytesRead == -1) {
                break;
            }
            dsa.update(buffer, 0, bytesRead);
        }
        return Base64.encode(dsa.sign());
    }

    /**
     * Base64 of the DER encoding of the alias's certificate. For a key entry this is the first
     * certificate of its chain.
     */
    private String getEncodedCertificate(String alias)
        throws KeyStoreException, CertificateException {
        
        if (keystore == null) {
            throw new KeyStoreException("Keystore not initialized");
        }
        Certificate cert = keystore.getCertificate(alias);
        if (cert == null) {
            throw new CertificateException("Certificate not found");
        }
        byte[] der = cert.getEncoded();
        return Base64.encode(der);
    }
}
