package com.sun.kvem.midletsuite;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Executor;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.jar.JarFile;

/**
 * The MIDletSuite class is a wrapper around the jad and jar files
 * that make up the deployed representation of a MIDlet suite.  This
 * class does attribute error checking.
 * Please see checkAttributes() for details.
 *
 */
public class MIDletSuite {
	
	/** Debug variable set with the MIDletSuite debugging options */
	private final static Debug debug = Debug.create(MIDletSuite.class);

	/** Name of the property defining whether the verification of the MIDlets is on */
	private static final String VERIFY_OFF = "midletsuite.verify.off";

	/** If true, the verification of the MIDlets will be off by default */
	private final boolean verifyOff = Resources.getResources().getBoolean(VERIFY_OFF, false);

	/** Holds the JAD File Properties for the MIDlet Suite */ 
	private JadProperties jadProps; // The Jad File Properties	

	/** Holds the Jar File Manifest Properties for the MIDlet Suite */ 
	private ManifestProperties manifestProps; //The Jar File Manifest Properties

	/** Holds the Jad File for the MIDlet Suite */ 
	private File jadFile; // The JAD File

	/** Holds the Jar File for the MIDlet Suite */ 
	private File jarFile; // The Jar File

	/**
	* Create a new instance of the MIDletSuite with the given Jad and Jar
	* files.  If either of the files cannot be read, a warning is logged.
        *
        * @param jadFile The Jad file designating the MIDlet Suite's properties.
        * @param jarFile The manifest file of the MIDlet Suite.
	*/
	public MIDletSuite (File jadFile, File jarFile) {
		// An IOException here is only logged, so either property object may be left null and later
		// checks can fail on it.
		try {
			this.jadFile = jadFile;
			// The jar File is not stored by this constructor, so checkJarSize will resolve it from
			// MIDlet-Jar-URL.
			jadProps = new JadProperties(jadFile);
			manifestProps = new ManifestProperties(jarFile);
		} catch (IOException e) {
			debug.exception(1, e);
			debug.warning(e.toString());
		}
	}

	/**
	 * Creates an instance of the MIDletSuite with the given jadFile name
	 * and jar file. The manifest properties are read from the jar file.
	 * The given jadFile must be the absolute or relative path to an 
	 * existing file.
	 */
	public MIDletSuite (String jadFile, File jarFile) throws InvalidJadException {
		this.jadFile = new File(jadFile);
		try {
			jadProps = new JadProperties(new File(jadFile));
		} catch (IOException e)
		{
			debug.exception(1, e);
			debug.warning(e.toString());
			throw new InvalidJadException(0, e.getMessage());
		}

		// A null jarFile passes through here and makes the JarFile constructor throw the
		// NullPointerException caught below.
		setJarFile(jarFile);
		try {
			// Reads the main manifest attributes straight from the jar rather than from a separate
			// manifest file.
			manifestProps = new ManifestProperties( (new JarFile(this.jarFile)).getManifest().getMainAttributes() );
									    
		} catch (NullPointerException e){
			debug.exception(1, e);
		        // This NullPointerException is thrown when the jarFile is null, means the jad descriptor
		        // doesn't have MIDlet-Jar-URL. 
			throw new InvalidJadException(18, "Missing Jar URL in the jad descriptor");
		} catch (IOException e){
		        debug.exception(1, e);
                        throw new InvalidJadException(36, "Error in opening jar file: " + jarFile);
		}

	}

	/**
	 * Initialize the jar file from the MIDlet-Jar-URL attribute of the jad file.
	 */
	private void setJarFileFromJadAttributes() throws InvalidJadException {
		JadProperties jad = this.jadProps;
		String jarFileStr = jad.getProperty(JadProperties.JAR_URL_PROP);
		if (jarFileStr == null) {
			throw new InvalidJadException(18, "Missing Jar URL in the jad descriptor");
		}
		try {
			// The attribute value is first tried as a URL; any text that is not a valid URL is
			// taken as a file path.
			URL url = new URL(jarFileStr);
			this.jarFile = Executor.getFileFromURL(url);
		} catch (MalformedURLException e) {
			this.jarFile = new File(jarFileStr);
		}
		// Fall back to a path relative to the jad file's directory
		if (this.jarFile != null && ! this.jarFile.isFile()) {
			// A relative MIDlet-Jar-URL such as "app.jar" next to "/suite/app.jad" becomes
			// "/suite/app.jar".
			this.jarFile = new File(
			    this.jadFile.getParent() + File.separator + jarFileStr);
		}
		// A null jarFile from getFileFromURL skips both checks, and the length read in
		// checkJarSize would then fail.
		if (this.jarFile != null && ! this.jarFile.isFile()) {
			Debug.error("Could not find jar file at " + jarFileStr);
			throw new InvalidJadException(20, 
						    "Could not locate MIDlet-Jar-URL: " + jarFileStr);
		}
	}
			

	/**
	 * Sets the Jar File for this class.  This method is useful if
	 * jarFilePath in the jad descriptor is a remote path that needs
	 * to be converted to a local path
	 */
	public void setJarFile(File jarFile){ 
	    	this.jarFile = jarFile;
	}

	/**
	 * Verify the jar size matches the number in the jad file.  Throws an
	 * InvalidJadException if they don't match.
	 */
	public void checkJarSize() throws InvalidJadException { 
		checkJarSize(false);
	}

	/**
	 * Verify the jar size matches the number in the jad file.  Throws an
	 * InvalidJadException if they don't match.
	 * @param reloadJad reloads the JAD file while calculating.
	 */
	public void checkJarSize(boolean reloadJad) throws InvalidJadException { 
		// With verification off the size is never compared, even when a reload is asked for.
		if (verifyOff) {
			return;
		}
		if (reloadJad) {
			try {
				// Reloading picks up a jad edited after this object was built.
				jadProps = new JadProperties(jadFile);
			} catch (IOException e)
			{
				debug.exception(1, e);
				debug.warning(e.toString());
				throw new InvalidJadException(0, e.getMessage());
			}
		}
		if (jarFile == null) {
			setJarFileFromJadAttributes();
		}
		// The size is compared as text, so "1024" matches a 1024-byte jar but "01024" or " 1024"
		// does not, and a missing attribute always fails.
		String actualSize = String.valueOf(jarFile.length());
		String expectedSize = jadProps.getJarSizeProp();
		if (!actualSize.equals(expectedSize)) {
			throw new InvalidJadException(31, ToolkitResources.getString("MIDLETSUITE.JAR_SIZE_MISTAKE"));
		}
	}

	/**
	 * Made to use with default manifest and jad keys.
	 * Verify that both manifest and jad files contain all the
	 * required attributes from the list of required attributes from the Jad and Manifest files, as
	 * well as, the list of atttributes that are required at least in one, and the list of the
	 * duplicate attributes, defined in the two files.
	 * The method throws an InvalidJadException with the reason code set to the one defined in
	 * the lists of required attribute in the Manifest and JadProperties files.
	 */
	public void checkAttributes() throws InvalidJadException {
		if (verifyOff) {
			return;
		}
		// Checks the required attributes
		jadProps.checkRequired();
		manifestProps.checkRequired();

		// Checks the at least in one attributes
		int[] validJad = jadProps.checkRequiredAtLeastInOne();
		int[] validMan = manifestProps.checkRequiredAtLeastInOne();
		for(int i = 0; i < validJad.length; i++) {
			// Fails only when neither file defines the attribute; one file is enough.
			if ((validJad[i] == 0) && (validMan[i] == 0)) {
				Object[] args = { manifestProps.getRequiredAttributesAtLeastInOne().get(i)};
				String message = MessageFormat.format(ToolkitResources.getString("MIDLETSUITE.MISSING_ATT_AT_LEAST_IN_ONE"), args);
				throw new InvalidJadException(((Integer)manifestProps.getReasonCodeReqAttAtLeastInOne().get(i)).intValue(), message );
			}
		}

		String[] dupJad = jadProps.getDuplicatedAtt();
		String[] dupMan = manifestProps.getDuplicatedAtt();
		// Compares MIDlet-Name, MIDlet-Vendor and MIDlet-Version values pairwise; both arrays have
		// duplicateAtt entries.
		for(int i = 0; i < dupJad.length; i++) {
			if (!dupJad[i].equals(dupMan[i])) {
				// Index i also points at the matching name, since the first duplicateAtt required
				// attributes are the duplicated ones.
				Object[] args = { manifestProps.getRequiredAttributes().get(i)};
				String message = MessageFormat.format(ToolkitResources.getString("MIDLETSUITE.DUPLICATED_ATT_NOT_IDENTICAL"), args);
				throw new InvalidJadException(50, message );
			}
		}
	}

}
