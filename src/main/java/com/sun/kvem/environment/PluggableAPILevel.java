package com.sun.kvem.environment;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a level of Pluggable API.
 * Every level has a public key, which is used to verify RSA signatures of
 * the providers, and a set of flags.
 */
public final class PluggableAPILevel
{
    private static final List apiLevels;

    /** 
     * <code>INTERNAL_CLASSPATH</code> flag indicating the level supports
     * the use of the internal classpath region.
     */
    public static final int FLAG_INTERNAL_CLASSPATH    = 1;

    /** 
     * <code>PRIVILEDGES_PACKAGES</code> flag indicating the level supports
     * configurations with specified priviledge packages.
     */
    public static final int FLAG_PRIVILEGED_PACKAGES      = 2;

    /** 
     * <code>API_SETTINGS</code> flag indicating the Pluggable APIs
     * Settings dialog support.
     */
    public static final int FLAG_API_SETTINGS          = 4;

    /** 
     * <code>EAPI_SETTINGS</code> flag indicating the Emulator specific 
     * Pluggable APIs Settings dialog support.
     */
    public static final int FLAG_EAPI_SETTINGS          = 8;


    /**
     * List of available public keys to verify the signatures of the
     * Pluggable API providers.
     */
    private static final byte[][] PUBLIC_KEYS = {
        { },

        { }
    };

    /**
     * The corresponding level flags list for the <code>PUBLIC_KEYS</code>.
     */
    private static final int[] LEVEL_FLAGS = {
        FLAG_INTERNAL_CLASSPATH | 
        FLAG_PRIVILEGED_PACKAGES | 
        FLAG_API_SETTINGS,

        FLAG_INTERNAL_CLASSPATH | 
        FLAG_PRIVILEGED_PACKAGES | 
        FLAG_EAPI_SETTINGS
    };


    /**
     * Returns a read-only list of <code>PluggableAPILevel</code>
     * instances, representing the pluggable API providers' levels supported
     * by the KVEM.
     */
    public static List getSupportedLevels() {
        return apiLevels;
    }


    /** 
     * Returns the level's public key.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** 
     * Returns the level's defined flags.
     */
    public int getFlags() {
        return flags;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if ((flags & FLAG_INTERNAL_CLASSPATH) != 0) {
            buf.append("INTERNAL_CLASSPATH ");
        }
        if ((flags & FLAG_PRIVILEGED_PACKAGES) != 0) {
            buf.append("PRIVILEDGES_PACKAGES ");
        }
        if ((flags & FLAG_API_SETTINGS) != 0) {
            buf.append("API_SETTINGS ");
        }
        if ((flags & FLAG_EAPI_SETTINGS) != 0) {
            buf.append("EAPI_SETTINGS ");
        }
        
        // Drops the trailing space after the last flag name. With no flags set, the result is an
        // empty string.
        return (buf.length() > 0) 
            ? buf.substring(0, buf.length() - 1)
            : buf.toString();
    }

    private PublicKey publicKey;
    private int flags;

    private PluggableAPILevel(PublicKey pKey, int flags) {
        this.publicKey = pKey;
        this.flags = flags;
    }


    static { 
        // Each PUBLIC_KEYS entry is paired with the LEVEL_FLAGS entry at the same index, so the
        // two arrays must have the same length and order. Keys are X.509
        // SubjectPublicKeyInfo-encoded RSA keys.
        PluggableAPILevel[] levels = new PluggableAPILevel[PUBLIC_KEYS.length];
        try {
            KeyFactory rsaFactory = KeyFactory.getInstance("RSA");
            for (int i = 0; i < PUBLIC_KEYS.length; i++) {
                PublicKey pKey = rsaFactory.generatePublic(
                    new X509EncodedKeySpec(PUBLIC_KEYS[i]));
                levels[i] = new PluggableAPILevel(pKey, LEVEL_FLAGS[i]);
            }
        } catch(GeneralSecurityException e) {
            System.err.println("Failed to initialize public keys for " + 
                "pluggable APIs verification");
            System.out.println("Pluggable API support disabled");
            levels = null;
        }
        
        apiLevels = (levels == null) 
                    ? Collections.EMPTY_LIST 
                    : Collections.unmodifiableList(Arrays.asList(levels));
    }
}
