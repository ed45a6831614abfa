package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Executor;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.midp.jadtool.AppDescriptor;
import com.sun.midp.jadtool.AppDescriptorException;
import com.sun.midp.jadtool.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * This class provides a generic encoding/signing/addjartojad family class
 * used when the keystore is of PKCS11 type
 * <p/>
 */
public class SUNPKCS11JarSigner implements JarSigner {

    /* Debug vars*/
    static private Debug debug =
            Debug.create(SUNPKCS11JarSigner.class);

    private File currentProjectJadFile;
    private SecurityUI ui;
    private String type;
    private String provider;


    /**
     * Public constructor with owner and jad file
     *
     * @param owner          JFrame parent
     * @param jad            The jad file to sign
     * @param type           The type of the keystore
     * @param provider       The provider of the keystore
     */
    public SUNPKCS11JarSigner(SecurityUI owner,File jad,
                              String type, String provider) {
        ui= owner;
        currentProjectJadFile=jad;
        this.type=type;
        this.provider=provider;
    }

    /** Sign Jar Action */
    public boolean signJarAction() {
        // As in the JKS signer, the jar comes from this jad attribute, resolved as a URL, then as
        // a plain path, then relative to the jad's directory.
        String jarURLproperty = "MIDlet-Jar-URL";

        // get the jar url
        File urlOrLocalJar = null;

        // The jad file to sign
        if (currentProjectJadFile == null) {
            throw new NullPointerException("Current project jad file is null");
        }

        // Jar Url
        try {
            PropertiesFile propFile = new PropertiesFile(currentProjectJadFile);
            String midletJarURLString = propFile.getProperty(jarURLproperty);
            if (midletJarURLString == null) {
                return false;
            }
            try {
                urlOrLocalJar =
                        Executor.getFileFromURL(new URL(midletJarURLString));
            } catch (MalformedURLException ex2) {
                //possibly a relative path (if the jad is in the same dir)
                urlOrLocalJar = new File(midletJarURLString);
            }
            if (urlOrLocalJar != null &&
                    !urlOrLocalJar.isFile()) {
                urlOrLocalJar = new File(
                        currentProjectJadFile.getParent() +
                                File.separator + midletJarURLString);
            }

            if (urlOrLocalJar != null &&
                    !urlOrLocalJar.isFile()) {
                JOptionPane.showMessageDialog(ui,
                        ToolkitResources.getString("SECTOOL.CANT_LOCATE_PROPERTY") +
                                " " + jarURLproperty + ": "  +
                                midletJarURLString,
                        ToolkitResources.getString("WARNING"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }


            // Clean jad before signing
            cleanJadBeforSiging(currentProjectJadFile);

            // AddCert and signature to Jad
            try {
                if (addCertAndSignatureToJad(currentProjectJadFile,
                        urlOrLocalJar)) {

                    return true;// Success
                }

            } catch (Exception ex) {
                debug.exception(2, ex);
            }

            // Failure
        } catch (java.io.IOException e) {
            debug.exception(2, e);
        }

        return false;
    }

    /**
     * This method removes the certificate and signature attributes from
     * the jad file.
     *
     * @param jadFIle jad file path
     */
    private void cleanJadBeforSiging(File jadFIle) {
        try {
            PropertiesFile propFile = new PropertiesFile(jadFIle);
            Enumeration propEnum = propFile.getProperties().propertyNames();

            while (propEnum.hasMoreElements()) {
                String propName = propEnum.nextElement().toString();
                // Only chain-1 certificate attributes are removed, matching what
                // addCertAndSignatureToJad writes.
                if (propName.startsWith("MIDlet-Certificate-1-"))
                    propFile.remove(propName);
            }

            propFile.remove("MIDlet-Jar-RSA-SHA1");

            // The jad is overwritten; errors are only logged, so signing still goes on.
            propFile.save(new FileOutputStream(jadFIle));
        } catch (Exception e) {
            debug.exception(2, e);
        }
    }

    /**
     * Add the certificates and signatures to the Jad file
     *
     * @param jadToSignFile path of jad file
     * @param localJarFile  path of jar file
     * @return true if success false otherwise
     */
    private boolean addCertAndSignatureToJad(File jadToSignFile,
                                             File localJarFile)
            throws GeneralSecurityException, IOException, AppDescriptorException,
            Exception {

        String selectedAlias =
                (String) ui.getKeystoreView().getKeyList().getSelectedValue();

        // JAD specific signing for MIDP level API
        AppDescriptor appDesc = new AppDescriptor();

        appDesc.setProvider(provider);
        appDesc.setType(type);

        Certificate[] certChain = ui.getKeystoreView().getKeyStore().
                getCertificateChain(selectedAlias);

        if (certChain == null) {
            throw new CertificateException("Certificate not found");
        }

        // A null stream is passed to loadKeyStore because this keystore is loaded by password
        // alone, with no file behind it.
        if (certChain.length == 1) {
            appDesc.loadKeyStore(null,
                                 ui.getKeystoreView().getCharPswdSE());
            appDesc.addCert(selectedAlias, 1, 1);
        } else {
            for (int i = 0; i < certChain.length; i++) {
                String certBase64 =
                        Base64.encode(certChain[i].getEncoded());

                // The chain is written as MIDlet-Certificate-1-1, -1-2 and so on, one Base64
                // attribute per certificate.
                String propName = "MIDlet-Certificate-" +
                                  1 + "-";
                appDesc.setProperty(propName + (i + 1), certBase64);
            }
        }

        InputStream jarIs = new FileInputStream(localJarFile);

        appDesc.loadKeyStore(null, ui.getKeystoreView().getCharPswdSE());
        // The key password is passed as null, so the key is reached through the keystore password
        // alone; getKeyPswd is not called on this path.
        appDesc.addJarSignature(selectedAlias, null, jarIs);
        jarIs.close();

        // Append mode places the new attributes after the jad content kept by the cleaning step.
        FileOutputStream os = new FileOutputStream(jadToSignFile, true);

        try {
            appDesc.store(os, null);
        } finally {
            os.close();
        }

        return true;
    }

    /**
     * Returns password for the given key, if it has the same password as
     * the keystore, then ui method returns it, otherwise ui asks the user
     * to enter the password.
     *
     * @param alias key alias
     * @return     password
     */
    private char[] getKeyPswd(String alias) {
        // define return value, set to null
        char[] returnValue = null;

        // key store password
        KeyStore keystore = ui.getKeystoreView().getKeyStore();
        // The keystore password is tried first, and the user is prompted only when getKey rejects
        // it.
        returnValue = ui.getKeystoreView().getCharPswdSE();

        try {
            Key privateKey = null;
            try {
                privateKey = keystore.getKey(alias, returnValue);
            // private key is protected with key store password
            } catch (UnrecoverableKeyException uke) {
                String pswd = promptUserForPassword();
                if (pswd != null) {
                    returnValue = pswd.toCharArray();
                    try {
                        // This second lookup only validates the entered password, and its result
                        // is discarded.
                        keystore.getKey(alias, returnValue);
                    } catch (UnrecoverableKeyException e) {
                        JOptionPane.showMessageDialog(ui,
                                ToolkitResources.getString("SECTOOL.INCORRECT_PSWD"),
                                ToolkitResources.getString("SECTOOL.TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        returnValue = null;
                    }
                // no password entered
                } else {
                    returnValue = null;
                }
            }
        } catch (Exception e) {
            debug.exception(2, e);
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * This method shows a password dialog which allows user to specify
     * a password for the key pair, in case the key pair has a different
     * password than the key store one.
     */
    private String promptUserForPassword() {
        // The dialog is modal, so the value is read after it closes; null means the user
        // cancelled.
        SmartInputDialog smartInputDialog = new SmartInputDialog(null, true,
                ToolkitResources.getString("ENTER_PASSWORD"),
                ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD"));
        smartInputDialog.pack();
        WindowUtils.center(smartInputDialog, this.ui);
        smartInputDialog.setVisible(true);
        return smartInputDialog.getInputValue();
    }

}
