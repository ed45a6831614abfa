/*
 * Picks a JarSigner from the keystore type and provider. Only the exact, case-sensitive pair "JKS"
 * and "SUN" gets the Java keystore signer; any other pair, including nulls, gets the PKCS#11
 * signer.
 */
package com.sun.kvem.security;

import java.io.File;

public class JarSignerFactory {

    private JarSignerFactory() {}

    public static JarSigner getInstance(SecurityUI ui, File jarFile, String type, String provider) {
        // Default: jks and sun provider
        if ("JKS".equals(type) && "SUN".equals(provider)) {
            return new SUNJavaKeystoreJarSigner(ui, jarFile, type, provider);
        } else {
            // Otherwise use the PKCS#11 signer.
            return new SUNPKCS11JarSigner(ui, jarFile, type, provider);
        }
    }

}
