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
 * Implements a Jar Signer, Sign an external jar with one of the selected
 * key entries in the security manager
 *
 */
public class JarSigner {
    static Class jarSignerClass;
    /** Debug instance */
    private static Debug debug = Debug.create(jarSignerClass == null ? (jarSignerClass = loadClass("com.sun.kvem.security.JarSigner")) : jarSignerClass);
    /** Companion Security UI */
    SecurityUI ui ;
    /** Jad file extension */
    private static final String JAD_FILE_EXT = "jad";
    /** File object of jad file */
    private File currentProjectJadFile = null;

    public JarSigner(SecurityUI sui) {
        ui = sui;
    }

    public JarSigner(SecurityUI sui, File file) {
        ui = sui;
        currentProjectJadFile = file;
    }

    public boolean signJarAction() {
        // check if an alias is selcted and we have its private key
        if (!checkSelectedAlias()) {
            return false;
        }

        File jadFile;
        // call for jad file dialog
        int rVal = 1;
        // When the dialog was given a JAD file, the chooser is skipped and rVal keeps its
        // non-approve value, so the check below must also test currentProjectJadFile.
        jadFile = currentProjectJadFile;
        if(currentProjectJadFile == null) {
            SmartFileChooser fc = new SmartFileChooser(ToolkitDirs.APPS);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setApproveButtonText(ToolkitResources.getString("SECTOOL.SIGN_JAR"));
            fc.addExtFilter(JAD_FILE_EXT, ToolkitResources.getString("SECTOOL.JAD_TAB"));
            fc.setDialogTitle(ToolkitResources.getString("SECTOOL.SELECT_JADFILE"));
            fc.setApproveButtonMnemonic(fc.getApproveButtonText().charAt(0));

            rVal = fc.showOpenDialog(ui);
            jadFile = fc.getSelectedFile();
        }

        // check return value from dialog
        if (rVal != JFileChooser.APPROVE_OPTION && currentProjectJadFile == null) {
            return false;
        }

        // Check the jar url
        String jarURL;
        try {
            PropertiesFile jadFileEntries = new PropertiesFile(jadFile);
            jarURL = jadFileEntries.getProperty("MIDlet-Jar-URL");
        } catch (IOException e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            return false;
        }

        File jarFile;
        // check if jar exists
        try {
            // An absolute URL is resolved to a local file; a plain name that is not a URL is
            // treated as a path.
            jarFile = Executor.getFileFromURL(new URL(jarURL));
        } catch (MalformedURLException e) {
            jarFile = new File(jarURL);
        }
        // A jar not found as given is looked up relative to the JAD's directory, e.g. "app.jar"
        // next to "apps/x/x.jad".
        if (jarFile != null && !jarFile.isFile()) {
            //if not found, try relative path
            jarFile = new File(jadFile.getParent() + File.separator + jarURL);
        }
        if (jarFile != null && !jarFile.isFile()) {
            JOptionPane.showMessageDialog(ui, "Could not locate MIDlet-Jar-URL: "+jarURL, ToolkitResources.getString("WARNING"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // add certificate and signature
        cleanJadBeforSiging(jadFile);
        try {
            if (!addCertAndSignatureToJad(jadFile, jarFile))
                return false;
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            return false;
        }

        // done
        JOptionPane.showMessageDialog(ui, ToolkitResources.getString("SECTOOL.SUCCESS_SIGN"), ToolkitResources.getString("SECTOOL.TITLE"), JOptionPane.INFORMATION_MESSAGE);

        return true;
    }

    private boolean checkSelectedAlias() {
        try {
            // check if an entry is selected
            String alias = (String)ui.getSEKeystoreView().getKeyList().getSelectedValue();
            // check if this entry has a private key
            if (!ui.getSEKeystoreView().getKeyStore().isKeyEntry(alias)) {
                JOptionPane.showMessageDialog(ui, ToolkitResources.getString("SECTOOL.MISSING_PRIVATE_KEY"), ToolkitResources.getString("WARNING"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            String[] value1 = new String[] {ToolkitResources.getString("SECTOOL.SAVE_AND_CONTINUE"),ToolkitResources.getString("CANCEL")};
            // make sure the security database has been saved, so that we can locate the private key
            KeyStore a1 = KeyStore.getInstance("JKS", "SUN");
            a1.load(new java.io.FileInputStream(ui.getSEKeystoreView().getKeystoreFile()), ui.getSEKeystoreView().getCharPswdSE());
            if (!a1.containsAlias(alias)) {
                if (JOptionPane.showOptionDialog(ui, ToolkitResources.getString("SECTOOL.PLEASE_SAVE"), ToolkitResources.getString("WARNING"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, value1, value1[1]) == 0)
                    ui.getSEKeystoreView().saveKeystore();
                else
                    return false;
            }
            return true;
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
            return false;
        }
    }

    /**
     * Remove old certificate and signature properties from the jad
     */
    private void cleanJadBeforSiging(File jadFile) {
        try {
        PropertiesFile entries = new PropertiesFile(jadFile);
        // remove certificates
        Enumeration e = entries.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            // Only chain 1 certificates are removed, the same chain number that is written below.
            if (k.startsWith("MIDlet-Certificate-1-"))
                entries.remove(k);
        }
        // remove the old signature
        entries.remove("MIDlet-Jar-RSA-SHA1");
        entries.save(new java.io.FileOutputStream(jadFile));

        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }

    /**
     * Do the job of:Add certificates and Add JAR Signature
     */
    private boolean addCertAndSignatureToJad(File jadFile, File jarFile) throws GeneralSecurityException, IOException, AppDescriptorException, Exception {
        // check if an entry is selected
        String alias = (String)ui.getSEKeystoreView().getKeyList().getSelectedValue();

        // get the password of the signature key
        char[] pswd = getKeyPswd(alias);
        debug.println(1, "Key pair pswd {0}", pswd == null ? "null" : "****");
        if (pswd == null)
            return false;

        AppDescriptor jadFileEntries = new AppDescriptor();

        // load the signer certificates
        java.security.cert.Certificate[] cchain =
                ui.getSEKeystoreView().getKeyStore().getCertificateChain(alias);
        if (cchain == null)
            throw new java.security.cert.CertificateException("Certificate not found");
        // A single certificate is taken from the key store file by alias; a longer chain is
        // written in Base64 from memory as MIDlet-Certificate-1-1, -1-2 and so on, in chain order.
        if (cchain.length == 1) {
            // load the security entries and the certificates
            java.io.FileInputStream a1 = new java.io.FileInputStream(ui.getSEKeystoreView().getKeystoreFile());
            jadFileEntries.loadKeyStore(a1, ui.getSEKeystoreView().getCharPswdSE());
            jadFileEntries.addCert(alias, 1, 1);
            a1.close();
        } else {
            // when having a chain of certificates, we must add all of them, alias will be ignored
            for (int i = 0; i < cchain.length ; i++) {
	            String cert = Base64.encode(cchain[i].getEncoded());
                String baseName = "MIDlet-Certificate-" + 1 + "-";
                jadFileEntries.setProperty(baseName + (i+1), cert);
            }
        }

        // load the security entries and add the jar signature to the jad
        java.io.FileInputStream a2 = new java.io.FileInputStream(ui.getSEKeystoreView().getKeystoreFile());
        java.io.FileInputStream a3 = new java.io.FileInputStream(jarFile);

        jadFileEntries.loadKeyStore(a2, ui.getSEKeystoreView().getCharPswdSE());
        jadFileEntries.addJarSignature(alias, pswd, a3);
        a2.close();
        a3.close();

        // store in Jad
        java.io.FileOutputStream a4 = new java.io.FileOutputStream(jadFile, true);
        try {
            jadFileEntries.store(a4, null);
        } finally {
            a4.close();
        }
        return true;
    }

    /**
     * Prompt for the password of a given key pair
     * @return null if the password is incorrect or not given
     */
    private char[] getKeyPswd(String alias) {
        // The key store password is tried first; the user is asked for a password only when that
        // does not unlock the key.
        KeyStore a = ui.getSEKeystoreView().getKeyStore();
        char[] defaultPW = ui.getSEKeystoreView().getCharPswdSE();
        try {
            Key key = null;
            try {
                key = a.getKey(alias, defaultPW);
            } catch (UnrecoverableKeyException e) {
                String password = promptUserForPassword();
                if (password != null) {
                    char [] pswd = password.toCharArray();
                    try {
                        key = a.getKey(alias, pswd);
                        // The typed password is returned only after it has unlocked the key, so
                        // callers get a password that works or null.
                        return pswd;
                    } catch (UnrecoverableKeyException ex) {
                        JOptionPane.showMessageDialog(ui, ToolkitResources.getString("SECTOOL.INCORRECT_PSWD"), ToolkitResources.getString("SECTOOL.TITLE"), JOptionPane.WARNING_MESSAGE);
                        return null;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            debug.warning(e.toString());
            return null;
        }
        // Reached only when the key store password unlocked the key.
        return defaultPW;
    }

    /**
     * Prompts for password
     */
    private String promptUserForPassword() {
        // prompt for a password
        SmartInputDialog sd = new SmartInputDialog(null, true, ToolkitResources.getString("ENTER_PASSWORD"), ToolkitResources.getString("SECTOOL.ENTER_KEY_PSWD"));
        // pack sizes the dialog before it is centered, so the centering uses its real size.
        sd.pack();
        WindowUtils.center(sd, ui);
        sd.setVisible(true);   //this will block, untill the dialog is closed
        return sd.getInputValue();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
        }
    }
}
