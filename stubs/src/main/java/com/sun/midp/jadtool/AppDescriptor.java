// Stand-in for the MIDP tools' com.sun.midp.jadtool.AppDescriptor (not served on Maven Central): the members the project calls.
// The attributes to add to a MIDlet suite's JAD when it is signed: the certificates of the signer
// (MIDlet-Certificate-<chain>-<n>, Base64 DER) and the JAR's RSA-SHA1 signature (MIDlet-Jar-RSA-SHA1),
// made with java.security from a key store.
package com.sun.midp.jadtool;

import com.sun.midp.io.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class AppDescriptor extends Properties {
    private String type = KeyStore.getDefaultType();
    private String provider;
    private KeyStore keyStore;

    public void setType(String type) {
        this.type = type;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /** Loads the key store the certificates and the signing key come from. */
    public void loadKeyStore(InputStream in, char[] password) throws IOException, GeneralSecurityException {
        keyStore = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
        keyStore.load(in, password);
    }

    /** Adds the certificate of alias as MIDlet-Certificate-chainNum-certNum. */
    public void addCert(String alias, int chainNum, int certNum)
            throws GeneralSecurityException, AppDescriptorException {
        Certificate cert = keyStore.getCertificate(alias);
        if (cert == null) {
            throw new AppDescriptorException("No certificate for alias " + alias);
        }
        setProperty("MIDlet-Certificate-" + chainNum + "-" + certNum, Base64.encode(cert.getEncoded()));
    }

    /** Signs the JAR read from jar with the private key of alias (SHA1withRSA) into MIDlet-Jar-RSA-SHA1. */
    public void addJarSignature(String alias, char[] keyPassword, InputStream jar)
            throws GeneralSecurityException, IOException, AppDescriptorException {
        Key key = keyStore.getKey(alias, keyPassword);
        if (!(key instanceof PrivateKey)) {
            throw new AppDescriptorException("No private key for alias " + alias);
        }
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign((PrivateKey) key);
        byte[] buf = new byte[8192];
        for (int n; (n = jar.read(buf)) > 0;) {
            sig.update(buf, 0, n);
        }
        setProperty("MIDlet-Jar-RSA-SHA1", Base64.encode(sig.sign()));
    }

    /** Writes the attributes as JAD lines (the signers pass no header). */
    public void store(OutputStream out, String header) throws IOException {
        JadWriter.write(this, out);
    }
}
