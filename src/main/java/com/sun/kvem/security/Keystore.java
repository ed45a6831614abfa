package com.sun.kvem.security;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Replaces the toolkit's default keystore file with the keystore file of a
 * given profile.
 */
public class Keystore {

    /** Keystore name for MSA profile. */
    public static final String MSA_KS = ToolkitResources.getString("MSA_KS");

    /** Keystore name for JTWI profile. */
    public static final String JTWI_KS = ToolkitResources.getString("JTWI_KS");

    /** Default keystore file. */
    private static final String DEFAULT_KS_FILE = ToolkitDirs.APPDB
	    + "_main.ks";

    /** Keystore file for MSA profile. */
    private static final String MSA_KS_FILE = DEFAULT_KS_FILE + "." + MSA_KS;

    /** Keystore file for JTWI profile. */
    private static final String JTWI_KS_FILE = DEFAULT_KS_FILE + "." + JTWI_KS;

    /**
     * Copies the keystore file of the given profile over the default one.
     * Returns 0 on success, -1 on failure or an unknown profile.
     */
    public static int forceKeystroe(String leKs) {
	// A null or unrecognised profile name matches neither constant and returns -1 without touching
	// any file.
	if (MSA_KS.equals(leKs))
	    return replaceKeystoreFile(MSA_KS_FILE);
	else if (JTWI_KS.equals(leKs))
	    return replaceKeystoreFile(JTWI_KS_FILE);
	return -1;
    }

    private static int replaceKeystoreFile(String leKSFile) {
	try {
	    // The profile file is named the default keystore file plus "." and the profile name. It is
	    // copied over the default, replacing its contents.
	    copyFile(leKSFile, DEFAULT_KS_FILE);
	} catch (IOException ioe) {
	    // I/O failures, such as a missing profile file, report -1. Any other exception is rethrown
	    // as IllegalArgumentException carrying the source path.
	    return -1;
	} catch (Exception e) {
	    throw new IllegalArgumentException(leKSFile.toString());
	}
	return 0;
    }

    private static void copyFile(String in, String out) throws IOException {
	FileInputStream fis = new FileInputStream(new File(in));
	FileOutputStream fos = new FileOutputStream(new File(out));
	byte[] buf = new byte[255];
	int i = 0;
	while ((i = fis.read(buf)) != -1) {
	    // Write only the i bytes actually read. The final read is usually shorter than the
	    // 255-byte buffer.
	    fos.write(buf, 0, i);
	}
	fis.close();
	fos.close();
    }
}
