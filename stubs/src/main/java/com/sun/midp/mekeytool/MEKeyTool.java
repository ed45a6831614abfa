// Stand-in for the MIDP tools' com.sun.midp.mekeytool.MEKeyTool (not served on Maven Central): the members the project
// calls. Manages the ME key store (appdb/_main.mks): imports the RSA public keys of certificates from a J2SE key store
// (java.security) as trusted keys of a security domain, deletes keys, formats them and saves the store.
package com.sun.midp.mekeytool;

import com.sun.midp.publickeystore.PublicKeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class MEKeyTool {
    private final PublicKeyStoreBuilderBase keystore;

    /** An empty key store. */
    public MEKeyTool() {
        keystore = new PublicKeyStoreBuilderBase();
    }

    /** The key store read from in. */
    public MEKeyTool(InputStream in) throws IOException {
        keystore = new PublicKeyStoreBuilderBase(in);
    }

    public PublicKeyStoreBuilderBase getKeystore() {
        return keystore;
    }

    public void deleteKey(int index) {
        keystore.deleteKey(index);
    }

    /** Imports the key of alias from the J2SE key store file (default type) opened with password. */
    public boolean importKeyFromJcaKeystore(String keystorePath, String password, String alias, String domain)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keystorePath);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return importKeyFromJcaKeystore(ks, alias, domain);
    }

    /**
     * Adds the RSA public key of the X.509 certificate of alias as an enabled key of domain.
     * Returns false if alias has no such certificate.
     */
    public boolean importKeyFromJcaKeystore(KeyStore ks, String alias, String domain)
            throws IOException, GeneralSecurityException {
        Certificate cert = ks.getCertificate(alias);
        if (!(cert instanceof X509Certificate) || !(cert.getPublicKey() instanceof RSAPublicKey)) {
            return false;
        }
        X509Certificate x509 = (X509Certificate) cert;
        RSAPublicKey key = (RSAPublicKey) x509.getPublicKey();
        keystore.addKey(new PublicKeyInfo(x509.getSubjectX500Principal().getName(),
                x509.getNotBefore().getTime(), x509.getNotAfter().getTime(),
                key.getModulus(), key.getPublicExponent(), domain, "enabled"));
        return true;
    }

    public String formatKeyInfo(PublicKeyInfo key) {
        return "Owner: " + key.getOwner() + "\n"
            + "Valid from " + new Date(key.getNotBefore()) + " to " + new Date(key.getNotAfter()) + "\n"
            + "Security domain: " + key.getDomain() + "\n"
            + "State: " + key.getState() + "\n"
            + "Modulus: " + key.getModulus().toString(16) + "\n"
            + "Exponent: " + key.getExponent();
    }

    public void saveKeystore(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            keystore.serialize(out);
        } finally {
            out.close();
        }
    }
}
