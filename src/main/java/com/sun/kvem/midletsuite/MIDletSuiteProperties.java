package com.sun.kvem.midletsuite;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ToolkitResources;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

public abstract class MIDletSuiteProperties extends PropertiesFile{
	/**
	 * Attribute name for midlet suite name in the jad file
	 */
	private final static String SUITE_NAME_PROP = "MIDlet-Name";
	
	/**
	 * Attribute name for vendor name in the jad file
	 */
	private final static String VENDOR_PROP = "MIDlet-Vendor";
		
	/**
	 * Attribute name for version in the jad file
	 */
	private final static String VERSION_PROP = "MIDlet-Version";

	
    	/**
	 * Attribute name for profile in the jad file
	 */
    	private final static String PROFILE_PROP = "MicroEdition-Profile";
	
    	/**
	 * Attribute name for configuration in the jad file
	 */
	private final static String CONFIGURATION_PROP = "MicroEdition-Configuration";


	/**
	 * Attribute name for midlet in the jad file
	 */
    	private final static String MIDLET_N = "MIDlet-1";


	/**
	 * Vector of Strings of the required header variables in the file
	 */
	List requiredAttributes = new Vector();

	/**
	 * Vector of Integers of the reason codes for the required attributes in the file,
	 * in the same order as requiredAttributes.
	 */
	List reasonCodeReqAtt = new Vector();

	/**
	 * Vector of Strings of the attributes that should be required in at least one file.
	 */
	List requiredAttributesAtLeastInOne = new Vector();

	/**
	 * Vector of Integers of the reason codes for the attributes that should be required in at
	 * least one file.
	 */
	List reasonCodeReqAttAtLeastInOne = new Vector();

	/**
	 * Holds the file name of the property file being read.
	 */
	String propertyFileName;

	/**
	 * An integer indicating the vector requiredAttributes up to which there should be offered
	 * the same values in the Jad and Manifest files.
	 */
	int duplicateAtt;
	
    /**
     * Construct an empty property file named "Manifest".
     */
    public MIDletSuiteProperties (){
		// Used when properties are filled in afterwards by setProperty, as ManifestProperties does
		// from jar attributes.
		super ();
		initialVectors();
		propertyFileName = "Manifest";
    	}

	/**
	 * Creates a property file read from the given stream.
	 * @param inStream The stream where to read the properties from.
	 * @param propFile The name of the property file.
	 */
	public MIDletSuiteProperties (InputStream inStream, String propFile) throws IOException {
		// The vectors are filled after the stream is read, and only the common attributes go in
		// here; subclass ones are added in checkRequired.
		super(inStream);
		initialVectors();
		propertyFileName = propFile;
	}

	/**
	 * Initializes the vectors used for accessing the attributes.
	 */
	private void initialVectors() {
		// Attributes required in every file
		requiredAttributes.add(SUITE_NAME_PROP);
		// The order here fixes the reason code at each index in reasonCodeReqAtt, and the values
		// compared in getDuplicatedAtt.
		requiredAttributes.add(VENDOR_PROP);
		requiredAttributes.add(VERSION_PROP);

		// One code per attribute above, kept at the same index.
		reasonCodeReqAtt.add (new Integer(13));
		reasonCodeReqAtt.add (new Integer(14));
		reasonCodeReqAtt.add (new Integer(15));

		// Initialize the attributes that are duplicated in Jad and Manifest
		duplicateAtt = requiredAttributes.size();

		// Initialize the public variables for the at least in one attributes
		requiredAttributesAtLeastInOne.add(PROFILE_PROP);
		// Each position here pairs with the reason code at the same position in
		// reasonCodeReqAttAtLeastInOne.
		requiredAttributesAtLeastInOne.add(CONFIGURATION_PROP);
		requiredAttributesAtLeastInOne.add(MIDLET_N);

		// 42 for the profile, 41 for the configuration and 22 for MIDlet-1.
		reasonCodeReqAttAtLeastInOne.add(new Integer(42));
		reasonCodeReqAttAtLeastInOne.add(new Integer(41));
		reasonCodeReqAttAtLeastInOne.add(new Integer(22));
		
	}

	/**
	 * Adds the attributes that are required only in this kind of file.
	 */
	protected abstract void updateRequiredAttributes();

	/**
	 * Adds the reason codes for the attributes that are required only in this kind of file,
	 * in the same order as the attributes.
	 */
	protected abstract void updateReasonCodeReqAtt();
			

	/**
	 * Checks which of the attributes that must be defined in at least one file
	 * are defined in this file.
	 * It returns an int[] holding 1 at position i if the attribute at
	 * requiredAttributesAtLeastInOne[i] has a non-empty value, otherwise 0.
	 * Ensures: valid.length == requiredAttributesAtLeastInOne.length
	 */
	protected int[] checkRequiredAtLeastInOne() {
		// Zero-filled by Java, so every slot not set to 1 already reads 0.
		int[] valid = new int[requiredAttributesAtLeastInOne.size()];
		for (int i = 0; i < requiredAttributesAtLeastInOne.size(); i++) {
			String property = getProperty((String) requiredAttributesAtLeastInOne.get(i));
			// A value of only whitespace counts as not defined.
			if ((property != null) && !property.trim().equals("")) {
				valid[i] = 1;
			} else {
				valid[i] = 0;
			}
		}
		return valid;
	}

	/*
	 * Returns the list of the attributes that are required in each file (Jad, Manifest)
	 */
	protected List getRequiredAttributes() {
		return requiredAttributes;
	}

	/*
	 * Returns the list of the attributes that should be defined at least in one file.
	 */
	protected List getRequiredAttributesAtLeastInOne() {
		return requiredAttributesAtLeastInOne;
	}


	/*
	 * Returns the list of the reason codes for the attributes that should be defined at least in one file.
	 */
	protected List getReasonCodeReqAttAtLeastInOne() {
		return reasonCodeReqAttAtLeastInOne;
	}

	/**
	 * Verifies that all the required headers of this file exist, e.g.:<br><ul>
	 * 	 <li>MIDlet-Name
	 * 	 <li>MIDlet-Version
	 * 	 <li>MIDlet-Vendor
	 *       </ul>
	 * If this is not true, an InvalidJadException is thrown and the reason
	 * code corresponding with the attribute missing is set.
	 */
	protected void checkRequired() throws InvalidJadException {
		// Each call appends the subclass attributes and codes again, so calling this twice leaves
		// duplicate entries; the first match still decides the result.
		updateRequiredAttributes();
		updateReasonCodeReqAtt();
		for (int i = 0; i < requiredAttributes.size(); i++) {
			String property = getProperty((String) requiredAttributes.get(i));
			// Stops at the first missing or blank attribute, in list order, so only one reason
			// code is reported.
			if ((property == null) || property.trim().equals("")) {
				String message = MessageFormat.format(ToolkitResources.getString("MIDLETSUITE.MISSING_ATT_IN_FILE"), propertyFileName) + requiredAttributes.get(i);
				throw new InvalidJadException(((Integer)reasonCodeReqAtt.get(i)).intValue(), message);
			}
		}
	}

	/**
	 * Returns an array containing all the values of the attributes that should
	 * be offered in the two files (Jad and Manifest) and must be identical, to
	 * be further used in another Properties to verify that they are identical.
	 */
	protected String[] getDuplicatedAtt() {
		// Only the first duplicateAtt names are read, so subclass names appended later are never
		// included; a missing value gives a null entry.
		String[] args = new String[duplicateAtt];
		for(int i = 0; i < duplicateAtt; i++) {
			args[i] = getProperty((String) requiredAttributes.get(i));
		}
		return args;
	}
}
