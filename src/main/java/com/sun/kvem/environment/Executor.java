package com.sun.kvem.environment;

import com.sun.kvem.midletsuite.InvalidJadException;
import com.sun.kvem.midletsuite.MIDletSuite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Abstract class representing an execution agent.  An executor is an object
 * responsible for gathering all the elements necessary for execution (MIDlet's
 * JAR, JAD file, and JAR URL, if applicable) and starting the execution on
 * the specific emulator.
 */
public abstract class Executor {
        
    /** the jad file of the midlet to run */
    protected File jadFile;
    
    /** the emulator configuration to use */
    EmulatorConfiguration cfg;
    
    /** the MIDletSuite created */
    static MIDletSuite midletSuite;
    
    /** string used to make the midletSuite */
    static String descriptor;
    
    /**
     * Map describing all valid OTA-specific options to Emulator
     */
    private static Set otaPropertyKeys = new TreeSet(Arrays.asList(
	new String[] { "-install", "-run", "-remove", "-list", 
		       "-storageNames" }));
    
    private static final Debug debug = Debug.create(Executor.class);
    
    /**
     * Create a new executor with the specified emulator configuration and
     * JAD file.
     */
    public Executor(EmulatorConfiguration cfg, File jadFile) {
	this.jadFile = jadFile;
	this.cfg = cfg;
    }    
    public abstract int  start();
    
    /**
     * Returns a File object for a file specified by an URL. 
     * Throws MalformedURLException if the file cannot be obtained.
     */
    public static File getFileFromURL(URL url) throws MalformedURLException {

	File localFile = null;
	String sUrl = url.toExternalForm();

	// Only URLs starting with "file:/" are read in place; every other scheme, http included, is
	// downloaded to a local temporary copy.
	if (sUrl.startsWith("file:/")) {
	    // get local file
	    try {
		// The URL path is percent-decoded as UTF-8 before it becomes a File, so "%20" turns into a
		// space. If decoding or canonicalization fails, localFile stays null and the exception
		// below is thrown.
		localFile = new File(URLDecoder.decode(
				         url.getFile(), "UTF-8")).getCanonicalFile();
	    } catch (UnsupportedEncodingException use) {
		debug.error("could not decode url = " + url.getFile());
	    } catch (IOException ioe) {
		debug.error("could not getCanonicalFile for= " + 
			     url.getFile());
	    }
	    debug.println(1, "localFile = " + localFile);
	    
	} else {
	    // copy the remote file to a temporary file
	    try {
		// The temp file reuses the last four characters of the URL as its suffix, so ".../app.jad"
		// yields "wtk....jad". A URL shorter than four characters would make substring throw.
		localFile = File.createTempFile("wtk", sUrl.substring(
					    sUrl.length() - 4));
		// Downloaded copies live only until the JVM exits.
		localFile.deleteOnExit();
		URLConnection urlCon = url.openConnection();
		DownloadProgressIndicator downloadIndicator = 
			new DownloadProgressIndicator(
			null, urlCon.getContentLength());

		downloadIndicator.setVisible(true);
		BufferedInputStream bi = null;
		FileOutputStream fos = null;

		try {
		    // read from the URL
		    bi = new BufferedInputStream(urlCon.getInputStream());
		    // write to a temp file
		    fos = new FileOutputStream(localFile);
		    int progress = 0, len = 1024 ;
		    byte[] buf = new byte[len];

		    // This reads until end of stream (-1). len is reassigned to each chunk's size and then
		    // used as the next read limit, so after a short read the later reads are capped at
		    // that smaller size.
		    while ((len = bi.read(buf, 0, len)) > -1)  {
			fos.write(buf, 0, len);
			progress += len;
			// Progress counts the bytes written so far, in the same units as the content length
			// passed to the indicator.
			downloadIndicator.update(progress);
		    }
		} finally {
		    // close the streams
		    try {
			// The nested finally makes sure the output stream is closed even when closing the
			// input stream throws.
			if (bi != null)  {
			    bi.close();    
			}
		    } finally {
			if (fos != null)  {
			    fos.close();
			}
		    }
		}
		// The indicator is not disposed if the download throws.
		downloadIndicator.dispose();
	    } catch(IOException e) {
		debug.error("Download of " + sUrl + " failed.");
		debug.error("Please check again the URL location " +
			     "and proxy settings");
		// Any I/O failure during download is reported as MalformedURLException. Callers rely on
		// that to fall back to treating the string as a plain file path.
		throw new MalformedURLException("Specified URL could " +
						"be found");
	    }
	}

	// This is reached for a local URL whose decoding or canonicalization failed.
	if (localFile == null) {
	    throw new MalformedURLException("Specified URL format " + 
					    "is not supported");
	}

	return localFile;
    }

    /**
     * Parses the arguments to the emulator and makes sure that they are
     * a valid set of arguments.  In particular, we need to ensure that
     * either (1) autotest is on, or (2) a descriptor is defined.  We calculate
     * the class path if it is not defined.
     *
     * @param argv List of arguments to the emulator
     * @return the fixed arguments
     * @exception IOException
     */
    protected static String[] fixEmulatorArgv(String[] argv, 
	    EmulatorConfiguration cfg) throws IOException {

	// If the arguments contain only -D properties and -heapsize pairs, they are returned unchanged
	// without requiring a descriptor.
	boolean hasOnlyDebugProp = true;

	for (int i = 0; i < argv.length; i++) {
	    String a = argv[i];
	    if (a.equals("-heapsize")) {
		// This skips the value that follows -heapsize so it is not counted as a non -D argument.
		i++;
	    } else if (!a.startsWith("-D")) {
		hasOnlyDebugProp = false;
	    }
	}

	if (hasOnlyDebugProp) {
	    return argv;
	}

	int descriptorIx = 0;
	String classpath = null;
	// This resets the shared static descriptor; a leftover value from an earlier call must not
	// leak into this one.
	descriptor = null;
	List listArgv = new ArrayList(Arrays.asList(argv));

	// The loop examines every argument; an option that takes a value is read only when a value
	// follows it.
	for (int i = 0; i < listArgv.size(); i++) {
	    String a = (String)listArgv.get(i);

	    if (a.equals("-autotest") || a.equals("-transient")) {
		// no need to anything
		return argv;
	    } else if (otaPropertyKeys.contains(a)) {
		// OTA modes such as -install or -run are passed through unchanged, with no descriptor or
		// class path check.
		return argv;
	    } else if (a.equals("-descriptor") && i + 1 < listArgv.size()) {
		descriptor = (String)listArgv.get(i + 1);
		File e = null;

		try {
		    URL url = new URL(descriptor);
		    e = getFileFromURL(url);
		} catch (MalformedURLException me) {
		    // A string that is not a valid URL, or one whose download failed, is treated as a
		    // local path.
		    e = new File(descriptor);
		}

		if (e == null || !e.exists()) {
		    debug.error("Could not find Application " +
			    "descriptor at " + descriptor );
		    throw new IOException(
				"No valid application descriptor defined");
		}
		descriptor = e.getAbsolutePath();
		// The argument is replaced by the resolved absolute path, which may be a downloaded temp
		// file.
		listArgv.set(i + 1, descriptor);
		descriptorIx = i + 1;
	    } else if (a.equals("-classpath") && i + 1 < listArgv.size()) {
		classpath = (String)listArgv.get(i + 1);
	    }
	}

	if (classpath == null) {
	    if (descriptor == null) {
		throw new IOException("No application descriptor or class " + 
				      "path defined");
	    }
	    // It was not specified as a parameter.  Therefore, calculate it.
	    StringBuffer descriptorBuffer = new StringBuffer(descriptor);
	    // makeClassPath may rewrite the buffer to point at a temporary JAD, so the descriptor
	    // argument is replaced with the buffer's new contents.
	    classpath = makeClassPath(descriptorBuffer);
	    // The JAD file can be a temporary file, in which case,
	    // it's utility is over.
	    listArgv.set(descriptorIx, descriptorBuffer.toString());
	    listArgv.add("-classpath");
	    listArgv.add(classpath);
	    debug.println(2, "Set class path to\n  {0}", classpath);
	}

	// Make sure everything is set
	Debug.assertValid(classpath);

	// This returns a new array; the caller's argv is not modified.
	return (String[]) listArgv.toArray(new String[listArgv.size()]);
    }


    /**
     * Parses the arguments to the emulator and makes sure that they are
     * a valid set of arguments.  In particular, we need to ensure that
     * either (1) autotest is on, or (2) a descriptor is defined.  We calculate
     * the class path if it is not defined.
     *
     * @param listArgv List of arguments to the emulator, fixed in place
     * @exception IOException
     */
    public static void fixEmulatorArgv(List<String> listArgv, 
				EmulatorConfiguration cfg) throws IOException {

	// This is the list form of the method above: it makes the same checks but edits listArgv in
	// place instead of returning a copy.
	boolean hasOnlyDebugProp = true;

	for (int i = 0; i < listArgv.size(); i++) {
	    String a = listArgv.get(i);
	    if (a.equals("-heapsize")) {
		i++;
	    } else if (!a.startsWith("-D")) {
		hasOnlyDebugProp = false;
	    }
	}

	if (hasOnlyDebugProp) {
	    return;
	}
	
	int descriptorIx = 0;
	String classpath = null;
	descriptor = null;
	
	// Every argument is examined; get(i + 1) is read only when a value follows the option.
	for (int i = 0; i < listArgv.size(); i++) {
	    String a = listArgv.get(i);
	    
	    if (a.equals("-autotest") || a.equals("-transient")) {
		// no need to anything
		return;
	    } else if (otaPropertyKeys.contains(a)) {
		return;
	    } else if (a.equals("-descriptor") && i + 1 < listArgv.size()) {
		descriptor = listArgv.get(i + 1);
		File e = null;
		
		try {
		    URL url = new URL(descriptor);
		    e = getFileFromURL(url);
		} catch (MalformedURLException me) {
		    e = new File(descriptor);
		}
		
		if (e == null || !e.exists()) {
		    debug.error("Could not find Application descriptor at " + 
				 descriptor);
		    throw new IOException(
				"No valid application descriptor defined");
		}
		descriptor = e.getAbsolutePath();
		listArgv.set(i + 1, descriptor);
		descriptorIx = i + 1;
	    } else if (a.equals("-classpath") && i + 1 < listArgv.size()) {
		classpath = listArgv.get(i + 1);
	    }
	}

	if (classpath == null) {
	    if (descriptor == null) {
		throw new IOException("No application descriptor or class " + 
				     "path defined");
	    }
	    // It was not specified as a parameter.  Therefore, calculate it.
	    StringBuffer descriptorBuffer = new StringBuffer(descriptor);
	    classpath = makeClassPath(descriptorBuffer);
	    // The JAD file can be a temporary file, in which case,
	    // it's utility is over.
	    listArgv.set(descriptorIx, descriptorBuffer.toString());
	    listArgv.add("-classpath");
	    listArgv.add(classpath);
	    debug.println(2, "Set class path to\n  {0}", classpath);
	}

	// Make sure everything is set
	Debug.assertValid(classpath);
    }


     /**
     * Checks attributes of the jad file.
     * 
     * @param newJarFile
     * @throws InvalidJadException - thrown if Attribute check fails
     */
    public static void checkMIDletSuite(File newJarFile) 
					throws InvalidJadException {

	// This uses the static descriptor, so it depends on fixEmulatorArgv or makeClassPath having
	// set it first.
	midletSuite = new MIDletSuite(descriptor, newJarFile);
	midletSuite.checkAttributes();
	// checks emulator heap size with jar size in jad
	midletSuite.checkJarSize();

    }

    /**
     * Calculates the class path information by reading the MIDlet descriptor
     * from the specified StringBuffer, and then changes the contents of the
     * buffer to the location of a new MIDlet descriptor that points to the
     * JAR specified in descriptor property.
     *
     * @param descriptor A strinbuffer containing an path to a MIDlet
     * descriptor.
     * @return the class path for the specified MIDlet descriptor
     * @exception IOException
     */
    protected static String makeClassPath(StringBuffer descriptor)
                      throws IOException
    {
	File descriptorFile = new File(descriptor.toString());
	PropertiesFile props;

	try {
	    props = new PropertiesFile(descriptorFile);
	} catch (IOException e) {
	    debug.exception(1, e);
	    throw new IOException("Cannot read JAD file " + descriptor);
	}

	// The JAR location comes from the profile's JAR property in the JAD. It may be a URL, an
	// absolute path or a path relative to the JAD.
	String absolutePath = 
	    props.getProperty(ProfileEnvironment.getMidletJarProperty());
    
	if ((absolutePath != null) && (!absolutePath.trim().equals(""))) {
	    File jarFile = null;
	    // Check if the JAR property is represented as a URL
	    try {
		jarFile = getFileFromURL(new URL(absolutePath));

		debug.println(2, "Got .jar from .jad in URL format");

	    } catch (MalformedURLException me) {
		debug.println(2, "Got .jar from .jad in local path format");
		jarFile = new File(absolutePath);
	    }

	    // A relative JAR path is resolved against the directory containing the JAD.
	    if (!jarFile.isAbsolute()) {
		// The class path is given in relative path format
		// This can happen if the class path is given as a
		// relative path to a JAR file, or a relative path
		// to a manifest.jad file.
		jarFile = new File(descriptorFile.getParentFile(), absolutePath);
		// The base path for the class path is given
		// by the JAD file.
		Executor.descriptor = descriptorFile.toString();
	    }
	    // If the resolved location is not a file, the raw property value is tried as given,
	    // relative to the working directory.
	    if (!jarFile.isFile()) {
		debug.println(1, "{0} doesn't exist", jarFile);
		// check if it is a jar in the midlet directory
		jarFile = new File(absolutePath);
	    }

	    // Suite attributes and JAR size are checked before the class path is returned; a failure
	    // raises InvalidJadException.
	    checkMIDletSuite(jarFile);
            
	    // jarFile is never null here, so the method always returns at this point and the manifest
	    // handling below is not reached.
	    if (jarFile != null) {
		return jarFile.toString();
	    }
	    
	    JarFile jar = new JarFile(jarFile, true);
	    Manifest mf = jar.getManifest();
            
	    if (mf == null) {
		throw new IOException("Illegal JAR file " + jarFile + 
				" : does not contain a manifest");
	    }
	    // get the manifest's main attributes
	    Attributes attr = mf.getMainAttributes();
            
	    // Ensure that MIDlet-1 is defined.
	    int i = 1;
	    String midletInstall = null;
            
	    // MIDlet-n entries are copied from the manifest only when the JAD has no MIDlet-1. Copying
	    // stops at the first missing index, so MIDlet-1..3 is copied but a gap before MIDlet-4
	    // ends it.
	    if (props.getProperty("MIDlet-" + i) == null) {
		midletInstall =
		    attr.getValue("MIDlet-" + i);
                
		boolean made_new =false;

		// Copy over the MIDlet property if necessary.
		while (midletInstall != null) {
		    made_new = true;
		    props.setProperty("MIDlet-" + i, midletInstall);
		    i++;
		    midletInstall = attr.getValue("MIDlet-" + i);
		}

		if (made_new) {
		    File tmp;
				    
		    try {
			tmp = File.createTempFile("wtk", ".jad");
			tmp.deleteOnExit();
		    } catch (IOException e) {		 
			Debug.error("Failed to create temporary JAD copy.");
			Debug.error("Please check permissions to the " +
				     "directory containing your JAD file");
			throw e;
		    }
                    
		    // open the temporary file for the new jad
		    FileOutputStream jw = new FileOutputStream(tmp);
                    
		    try {
			//write to jad file
			props.save(jw);
		    } finally {
			jw.close();
		    }

		    // Finally, update the descriptor to point to 
		    // the temporary file we just created.
		    descriptor.delete(0, descriptor.length());
		    descriptor.append(tmp.getAbsolutePath());
		}
	    }	

	    return jarFile.toString();
	} else {
	    debug.println(1, "No class path in JAD file");
	    // Reason code 18 is passed to InvalidJadException together with the message.
	    throw new InvalidJadException(18,
		    "Missing Jar URL in the jad descriptor");
	}
    }
    
}
