package com.sun.kvem.environment;

import java.io.File;

/**
 * The class gathers all File names and File path names absolute path specific to KVEM. 
 */
public class ToolkitFiles {

    /**
     * These paths are computed when the class initializes, which forces ToolkitDirs to initialize
     * first. prepareWritableFile runs even if the file is never used.
     */
    private static final String SECURITY_PROPERTIES_FILE = "security.properties";
    /**
     * A path pointing to the toolkit's security properties file.
     */
    public static final String SECURITY_PROPERTIES_PATH = 
        FileManager.prepareWritableFile(ToolkitDirs.HOME + File.separator + SECURITY_PROPERTIES_FILE);

    /**
     * The emulator properties file name.
     */
    private static final String EMULATOR_PROPERTIES_FILE = "emulator.properties";

    /**
     * The emulator properties file path.
     */
    public static final String EMULATOR_PROPERTIES_PATH = 
        FileManager.prepareWritableFile(ToolkitDirs.LIB + File.separator + EMULATOR_PROPERTIES_FILE);


    /**
     * Resolved against the user.home system property, independent of the toolkit home.
     */
    private static final String KEYSTORE_FILE = ".keystore";
    /**
     * A path pointing to the toolkit keystore file in the user's home directory.
     */
    public static final String KEYSTORE_PATH = 
        new File(System.getProperty("user.home"), ToolkitFiles.KEYSTORE_FILE).getAbsolutePath();

    
    private static final String ME_KEYSTORE_FILE = "_main.mks";
    /**
     * A path pointing to the MIDP keystore file.
     */
    public static final String ME_KEYSTORE_PATH = 
        new File(ToolkitDirs.APPDB, ToolkitFiles.ME_KEYSTORE_FILE).getAbsolutePath();
}
