package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Executor;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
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

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class provides a generic encoding/signing/addjartojad family used when
 * the keystore is of Sun type i.e.
 * When the key store is a type JKS, the key password must be defined.
 * <p/>
 */
public class SUNJavaKeystoreJarSigner implements JarSigner {

    /* Debug vars */
    static private Debug debug =
            Debug.create(SUNJavaKeystoreJarSigner.class);

    /* Parent GUI */
    SecurityUI ui;

    /* Jad file pattern filter */
    private static final String JAD_FILE_EXT = "jad";

    private File currentProjectJadFile = null;

    private String type;
    private String provider;


    /**
     * Public constructor with owner and jad file
     *
     * @param owner          JFrame parent
     * @param jad            The jad file to sign
     */
    public SUNJavaKeystoreJarSigner(SecurityUI owner,
                                    File jad) {
        this(owner, jad, "JKS", "SUN");
    }

    /**
     * Public constructor with owner and jad file
     *
     * @param owner          JFrame parent
     * @param jad            The jad file to sign
     * @param type           The type of the keystore
     * @param provider       The provider of the keystore
     */
    public SUNJavaKeystoreJarSigner(SecurityUI owner,
                                    File jad,String type, String provider) {
        this.ui = owner;
        this.currentProjectJadFile=jad;
        this.type= type;
        this.provider= provider;

    }

    public SUNJavaKeystoreJarSigner(SecurityUI owner){
        this(owner, null);
    }

    /** Sign Jar Action */
    public boolean signJarAction() {
        // The jar is located through this jad attribute; when it is missing, signing returns
        // false.
        String jarURLproperty = "MIDlet-Jar-URL";

        // The jad file to sign: a standalone signer asks for it
        if (currentProjectJadFile == null) {
            SmartFileChooser fc = new SmartFileChooser(ToolkitDirs.APPS);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setApproveButtonText(ToolkitResources.getString("SECTOOL.SIGN_JAR"));
            fc.addExtFilter(JAD_FILE_EXT, ToolkitResources.getString("SECTOOL.JAD_TAB"));
            fc.setDialogTitle(ToolkitResources.getString("SECTOOL.SELECT_JADFILE"));
            if (fc.showOpenDialog(ui) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            currentProjectJadFile = fc.getSelectedFile();
        }

        // Jar Url
        File urlOrLocalJar;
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

            // A URL that resolves to no file is retried as a path relative to the jad's directory,
            // e.g. "app.jar" next to "/p/app.jad" becomes "/p/app.jar".
            if (urlOrLocalJar != null &&
                    !urlOrLocalJar.isFile()) {
                urlOrLocalJar = new File(
                        currentProjectJadFile.getParent() +
                                File.separator + midletJarURLString);
            }
            if (urlOrLocalJar != null &&
                    !urlOrLocalJar.isFile()) {

                JOptionPane.showMessageDialog(ui,
                        "Could not locate " +
                                jarURLproperty + ": "  + midletJarURLString,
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
                debug.exception(1, ex);
                debug.warning(ex.toString());
            }

        } catch (IOException e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }

        // Failure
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
                // Only certificates of chain 1 are removed, which is the only chain this class
                // writes.
                if (propName.startsWith("MIDlet-Certificate-1-"))
                    propFile.remove(propName);
            }

            propFile.remove("MIDlet-Jar-RSA-SHA1");

            // The jad is rewritten in place, truncating it; a failure here is only logged and
            // signing still goes on.
            propFile.save(new FileOutputStream(jadFIle));
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }

    /**
     * Add the certificates and signatures to the Jad file.
     *
     * @param jadToSignFile path of jad file
     * @param localJarFile  path of jar file
     * @return true if success false otherwise
     */
    private boolean addCertAndSignatureToJad(File jadToSignFile,
                                             File localJarFile)
            throws GeneralSecurityException, IOException, AppDescriptorException,
            Exception {

        InputStream keystoreIs;
        String selectedAlias =
                (String) ui.getKeystoreView().getKeyList().getSelectedValue();

        // Get key pair password
        char[] keyPswd = getKeyPswd(selectedAlias);
        debug.println(1, "Key pair pswd available: {0}", keyPswd != null);
        // A null password means the user cancelled or typed a wrong one, so signing is aborted and
        // the caller reports failure.
        if (keyPswd == null) return false;

        AppDescriptor appDesc = new AppDescriptor();

        appDesc.setProvider(provider);
        appDesc.setType(type);

        Certificate[] certChain = ui.getKeystoreView().getKeyStore().
                getCertificateChain(selectedAlias);

        if (certChain == null) {
            throw new CertificateException("Certificate not found");
        }

        // A single certificate is added from the keystore by alias as certificate 1 of chain 1; a
        // longer chain is written directly, one Base64 attribute per certificate.
        if (certChain.length == 1) {
            keystoreIs = new FileInputStream(ui.getKeystoreView().getKeystoreFile());
            appDesc.loadKeyStore(keystoreIs,
                                 ui.getKeystoreView().getCharPswdSE());
            appDesc.addCert(selectedAlias, 1, 1);
            keystoreIs.close();
        } else {
            for (int i = 0; i < certChain.length; i++) {
                String certBase64 =
                        Base64.encode(certChain[i].getEncoded());

                String propName = "MIDlet-Certificate-" +
                                  1 + "-";
                // Numbering starts at 1, e.g. a chain of three certificates gives
                // MIDlet-Certificate-1-1 through MIDlet-Certificate-1-3.
                appDesc.setProperty(propName + (i + 1), certBase64);
            }
        }

        keystoreIs = new FileInputStream(ui.getKeystoreView().getKeystoreFile());
        InputStream jarIs = new FileInputStream(localJarFile);

        // The keystore is loaded again here because addJarSignature needs it, including when the
        // certificates were written directly.
        appDesc.loadKeyStore(keystoreIs,ui.getKeystoreView().getCharPswdSE());
        appDesc.addJarSignature(selectedAlias, keyPswd, jarIs);

        keystoreIs.close();
        jarIs.close();
        // The file is opened in append mode, so the new attributes are added after the content
        // that the cleaning step kept.
        FileOutputStream os = new FileOutputStream(jadToSignFile, true);

        try {
            appDesc.store(os, null);
        } finally {
            os.close();
        }

        return true;
    }

    /**
     * Returns password for the given key if it has the same password as
     * the key store, ui asks the user to enter the password.
     *
     * @param alias alias name of key
     */
    private char[] getKeyPswd(String alias) {

        // define return value, set to null
        char[] returnValue = null;

        // key store password
        KeyStore keystore = ui.getKeystoreView().getKeyStore();
        // The keystore password is tried first; the user is prompted only if it does not unlock
        // the key.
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
                        // This second getKey only checks the entered password; its result is not
                        // used.
                        keystore.getKey(alias, returnValue);
                    } catch (UnrecoverableKeyException e) {
                        JOptionPane.showMessageDialog(ui,
                                ToolkitResources.getString("SECTOOL.INCORRECT_PSWD"),
                                ToolkitResources.getString("SECTOOL.TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        // A wrong password, a cancelled prompt or any other lookup error all give
                        // null.
                        returnValue = null;
                    }
                // no password entered
                } else {
                    returnValue = null;
                }
            }
        } catch (Exception e) {
            debug.warning(e.toString());
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * This method shows a password dialog which allows user to specify
     * a password for the key.
     */
    private String promptUserForPassword() {
        // The dialog is modal, so getInputValue runs only after it closes; a cancel returns null.
        SmartInputDialog smartInputDialog = new SmartInputDialog(null, true,
                ToolkitResources.getString("ENTER_PASSWORD"),
                ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD"));
        smartInputDialog.pack();
        WindowUtils.center(smartInputDialog, this.ui);
        smartInputDialog.setVisible(true);
        return smartInputDialog.getInputValue();
    }
}
