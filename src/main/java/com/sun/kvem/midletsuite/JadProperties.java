package com.sun.kvem.midletsuite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This is a Property object that reads in a default Jad File
 * You can use getProperty(String key) to actually read the 
 * properties.  Please see PropertiesFile for details.
 *
 */

public class JadProperties extends MIDletSuiteProperties {
	/**
	 * Attribute name for jar size in the jad file
	 */
    	private final static String JAR_SIZE_PROP = "MIDlet-Jar-Size";

	/**
	 * Attribute name for jar url in the jad file
	 */
    	protected final static String JAR_URL_PROP = "MIDlet-Jar-URL";

    /**
     * Construct a Jad Property File.
     * @param file The Jad file to read the properties in from.
     */
    public JadProperties(File file) throws IOException{
		super (new FileInputStream(file), file.toString());
    }

	/**
	 * Adds the attributes that are required only in the Jad File.
	 */
	protected void updateRequiredAttributes() {
		// These two names follow the three common ones from initialVectors, so they sit at indexes
		// three and four of requiredAttributes.
		requiredAttributes.add(JAR_SIZE_PROP);
		requiredAttributes.add(JAR_URL_PROP);
	}

	/**
	 * Adds the reason codes for the attributes that are required only in the Jad File,
	 * in the same order as the attributes.
	 */
	protected void updateReasonCodeReqAtt() {
		// Must be added in the same order as the names in updateRequiredAttributes, since
		// checkRequired pairs a name with the reason code at the same index.
		reasonCodeReqAtt.add(new Integer (21));
		reasonCodeReqAtt.add(new Integer (18));
	}

	/**
	 * Returns the property for the jar size
	 * @return the property for the jar size
	 */
	protected String getJarSizeProp() {
		// Returns the raw text of the attribute, or null if the jad lacks it; checkJarSize
		// compares it as a string.
		return getProperty(JAR_SIZE_PROP);
	}
}
