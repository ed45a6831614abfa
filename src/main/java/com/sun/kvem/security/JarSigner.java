package com.sun.kvem.security;

/**
 * The jar signing interface
 *
 * Signers are created by a factory which instantiates the matching signer:
 *
 *
 *     JarSigner signer = JarSignerFactory.getInstance(ui, jarFile, type, provider);
 *
 *     signer.signJarAction();
 */
public interface JarSigner {

    /**
     * Returns whether the signing took place.
     */
    public boolean signJarAction();
}
