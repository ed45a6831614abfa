package com.sun.kvem.midletsuite;

import com.sun.kvem.util.ManifestInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;

/**
 * This is a Property object that reads in a Jar File's Manifest.  
 * You can use getProperty(String key) to actually read the 
 * properties.  Please see PropertiesFile for details.
 *
 */
public class ManifestProperties extends MIDletSuiteProperties {


    /**
     * Construct a Manifest Property File.
     * @param file The manifest file to read the properties in from.
     */
	public ManifestProperties (File file) throws IOException {
		// The file is read through ManifestInputStream rather than as a plain properties stream.
		super ( new ManifestInputStream (new FileInputStream(file)), file.toString() );
    	}

	/**
	 * Constructor used to create a ManifestProperties object from a
	 * attributes object.  This is useful when working with Jar files
	 * because Jar files already extract out the value for the headers.
	 * @param attributes The attributes of the manifest file.
	 */
	public ManifestProperties (Attributes attributes){
		// Every main attribute is copied, not only the required ones, so later checks see the
		// whole manifest.
		Object[] mainAtt = attributes.keySet().toArray();
		for (int i = 0; i < mainAtt.length; i++) {
			// Values come from Attributes, so a manifest continuation line is already joined into
			// one value.
			String stringAtt = attributes.getValue(mainAtt[i].toString());
			setProperty(mainAtt[i].toString(),stringAtt);
		}
	}

	/**
	 * The manifest has no attributes beyond the common required ones.
	 */
	protected void updateRequiredAttributes(){
	}

	/**
	 * The manifest has no reason codes beyond the common ones.
	 */
	protected void updateReasonCodeReqAtt() {
	}
}
