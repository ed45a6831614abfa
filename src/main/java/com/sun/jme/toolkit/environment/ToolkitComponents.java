package com.sun.jme.toolkit.environment;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;

/**
 * Summary of the toolkit version of the ToolkitComponents class.
 */
public class ToolkitComponents {
    /**
     * File containing the security permissions used in this toolkit.
     */
    private static final String SECURITY_PROPERTIES_FILE = "security.properties";
    /**
     * Name of the keystore file, which lives in the toolkit home directory next to the security
     * properties file.
     */
    private static final String KEYSTORE_FILE = ".keystore";

    /**
     * Gets the path where the security management properties file is placed.
     * @return complete path of the properties file
     */
    public static String securityPropertiesPath() {
        // ToolkitDirs.HOME comes from KvemHome, so the first read runs that class's setup, which
        // can end the JVM when no home directory is found.
        return ToolkitDirs.HOME + File.separator + SECURITY_PROPERTIES_FILE;
    }
    
    /**
     * Gets the path where the keystore file is placed.
     * @return complete path of the keystore file location
     */
    public static String keystorePath() {
        return ToolkitDirs.HOME + File.separator + KEYSTORE_FILE;
    }
}
