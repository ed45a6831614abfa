package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.ToolkitDirs;

import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;

public class Main {
	/** Debug support */
	private static Debug debug = Debug.create(Main.class);

	/** The number of tests run in this session */
	private static int testsRun = 0;

    /**
     * Name of the JAD property holding the MIDlet JAR URL
     */
    private static final String JAR_URL = "MIDlet-Jar-URL";

    /**
	 * Java 2 ME Wireless Toolkit main program. This class sets the proper
	 * environment then starts the Java 2 ME Wireless Toolkit
	 * 
	 * @param argv
	 *            The command-line arguments <br>
	 *            <code>com.sun.kvem.midp.Main <device_name> <class></code><br>
	 *            <code>com.sun.kvem.midp.Main <device_name> -descriptor <jad></code><br>
	 */
	public static void main(String[] argv) {
		debug.println(2, "argv = {0}", argv);

		// If the Java API is out of date, put up a dialog and exit
        if (!checkVMVersion()) {
            debug.println(2, "Java API is out-of-date; exiting");
            System.exit(1);
        }

		// Verify that the user specified the required class name on
		// the command-line
		if (argv.length < 2) {
			syntax_and_quit();
		}

		// Initialize the environment
		initializeEnvironment();

		// Start the sequence of tests
		ProfileEnvironment env = new ProfileEnvironment();

		// Run the emulator in synchronous mode
		ProfileEnvironment.setSynchronousMode(true);

		ProfileConfiguration configuration = (ProfileConfiguration) env.createConfiguration();
        setDevice(argv[0], configuration);

		try {
            if (Boolean.getBoolean("kvem.autotest")
					&& argv[1].equals("-autotest")) {
                debug.println(3, "Starting AWT threads");
                URL testURL = null;
                try {
                    String url = null;
                    // With three arguments the URL is the third one; with four the third must be
                    // "-transient" and the URL is the fourth. Any other count prints the syntax
                    // and exits.
                    if (argv.length == 3) {
                        url = argv[2];
                    } else if (argv.length == 4 && argv[2].equals("-transient")) {
                        url = argv[3];
                    } else {
                        syntax_and_quit();
                    }
                    // If the URL is malformed, only a message is printed and testURL stays null,
                    // so the loop below runs with a null URL.
                    testURL = new URL(url);
                } catch (MalformedURLException e) {
                    System.err.println("Not a valid test URL:\n" + e);
                }

                debug.println(2, "JAD URL is {0}", testURL);

                // Each pass fetches and runs one JAD. The loop ends only when runTest returns
                // false, which happens on an empty JAD, repeated missing files, or a lost
                // connection after the first attempt.
                boolean again = true;
                while (again) {
                    // testsRun == 0 is true only until the first emulator run finishes. Before
                    // that, a refused connection is retried indefinitely instead of ending the
                    // run.
                    again = runTest(env, configuration, testURL, testsRun == 0);
                    debug.println(2, "{0} tests run", Integer.valueOf(testsRun));
                }
            } else {
                // The device name is dropped and the remaining arguments go to the emulator
                // unchanged. "-autotest" stays in the list and also switches the JAM mode.
                String[] args = new String[argv.length - 1];
                System.arraycopy(argv, 1, args, 0, argv.length - 1);
                for (int i = 0; i < args.length; i++) {
                    if (args[i].equals("-autotest")) {
                        configuration.setJamMode("autotest");
                        break;
                    }
                }
                ProfileEnvironment.start(configuration, args);
            }
        } catch (IOException e) {
            // Print the problem and fall through to exit
            e.printStackTrace();
        }


        // System.exit can throw IllegalThreadStateException in some environments, so it is caught
        // so that main can return normally.
        try {
            System.exit(0);
        } catch (IllegalThreadStateException e) {
            // Ignore
        }
    }

	/**
	 * Run a single test
	 * 
	 * @param env
	 *            The profile environment
	 * @param envt
	 *            The configuration used for the profile
	 * @param url
	 *            Where to get the test
	 * @param first
	 *            True if this is the first time this method has been called
	 * @exception IOException
	 *                if the temporary JAD file cannot be written
	 * @return An indication of whether the test run should be continued
	 */
	private static boolean runTest(ProfileEnvironment env, ProfileConfiguration envt,
			URL url, boolean first) throws IOException {
		byte[] jadBytes = null;
		boolean done = false;
		// Number of times we've tried to load the JAD
		int tryCount = 1;

		// Try to get the JAD several times. If it is lost forever, bail out
		while (!done) {
			// A missing file allows three attempts at 2 s intervals. Other IO errors exit the
			// process with status 1.
			try {
				jadBytes = getURLData(url);
				done = true;
			} catch (ConnectException e) {
				// On the first attempt of the first test, report the failure
				// and pause before trying again
				if (first && tryCount == 1) {
                    System.err.println("Cannot connect to " + url);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ex) {
						// Ignore
					}
					return true;
				} else {
					// Otherwise there are no more tests
					debug.println(2, "No more tests");
					return false;
				}
			} catch (FileNotFoundException e) {
				// Continue if we haven't tried three times yet
				if (tryCount == 3) {
					debug.println(2, "No JAD file found; stopping test run");
					return false;
				}
				debug.println(2, "No JAD file found; trying again");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					// Ignore
				}
			} catch (IOException e) {
				// Bail out now
				System.err.println(e);
				e.printStackTrace();
				System.exit(1);
			}
			tryCount++;
		}

		// An empty JAD file means there are no more tests
		if (jadBytes.length == 0) {
			debug.println(2, "Empty JAD file; stopping test run");
			return false;
		}

		// Parse the JAD
		ByteArrayInputStream bais = new ByteArrayInputStream(jadBytes);
		Properties jad = new Properties();
		try {
			jad.load(bais);
		} catch (IOException e) {
			// If there was a problem, then this is not a valid JAD file
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(jadBytes));
			System.exit(1);
		}

		// Find the JAR and store the URL to it in the new JAD
		URL jarURL = null;
		try {
            String jarURLString = jad.getProperty(JAR_URL);
			jarURL = new URL(url, jarURLString);
		} catch (NullPointerException e) {
			// If there was a problem, then this is not a valid JAD file
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(jadBytes));
            System.err.println("\nNo JAR file defined");
			System.exit(1);
		} catch (MalformedURLException e) {
			// If there was a problem, then this is not a valid JAD file
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(jadBytes));
            System.err.println("\nJAR file reference is not a valid URL");
			System.exit(1);
		}
        // The absolute form is written back because the rewritten JAD lives in a temp directory,
        // where a relative reference would no longer resolve.
        jad.setProperty(JAR_URL, jarURL.toExternalForm());

		// Create a temporary JAD file to contain this test
		File tempFile = File.createTempFile("J2MEWTK", ".jad");
		// Copy the contents of the specified JAD to the temporary file. This
		// file will be used by the emulator.
		FileWriter fw = new FileWriter(tempFile);
		PrintWriter out = new PrintWriter(fw);
		try {
			// Properties iteration order is unspecified, so attributes may come out in a different
			// order than in the source JAD. Values are written as-is, one "name: value" per line.
			Enumeration e = jad.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = jad.getProperty(name);
				out.println(name + ": " + value);
			}
		} finally {
			out.close();
		}
		debug.println(3, "JAD = {0}", jad);

		// Create arguments to and start the emulator, running the
		// temporary JAD with -transient
        String[] emuArgs = { "-transient", fileToURLText(tempFile) };
		debug.println(3, "Running emulator, argv = {0}", emuArgs);

        // Synchronous mode was set in main, so start blocks until the emulator exits. Only then is
        // the test counted.
        ProfileEnvironment.start(envt, emuArgs);

        testsRun++;

        debug.println(3, "Emulator returned");

		// Return true to indicate that the test run should be continued
		return true;
	}

	/**
	 * Initialize the environment for the emulator
	 */
	private static void initializeEnvironment() {
		// This runs before the configuration is created, so lime.loader is already absolute when
		// the environment reads it.
		checkPathProperty("lime.loader", ToolkitDirs.BIN + "kwrapper");
	}

	private static String correctPath(String propName) {
		// Both separator styles are normalised so the property can be given in either form on any
		// platform.
		propName = propName.replace('/', File.separatorChar);
		propName = propName.replace('\\', File.separatorChar);
		return propName;
	}

	/**
	 * An existing system property takes precedence over propValue. The result is made absolute
	 * relative to the current directory and stored back. It returns null only if neither value is
	 * set.
	 */
	private static String checkPathProperty(String propName, String propValue) {
		if (propValue != null) {
			checkProperty(propName, propValue);
		}

		propValue = System.getProperty(propName);
		if (propValue != null) {
			String corrected = correctPath(propValue);
			// Get the absolute path of the file
			File file = new File(corrected);
			// Store the absolute path as the property value
			propValue = file.getAbsolutePath();
			System.getProperties().put(propName, propValue);
            debug.println(2, "Set system property {0} = {1}", propName,
                    propValue);
		}

		return propValue;
	}

	// Check the value of a specified property. If it is not set, then set it
	// to the value provided. This is likely to be a path
	private static void checkProperty(String name, String value) {
		if (System.getProperty(name) == null) {
            debug.println(2,
                    "Adding to system properties:\n  {0} = {1}", name, value);
			System.getProperties().put(name, value);
		} else {
            debug.println(3, "System property {0} exists", name);
		}
	}

	/**
	 * Set the device for the specified configuration
	 * 
	 * @param name
	 *            The name of the device
	 * @param configuration
	 *            The configuration
	 */
	private static void setDevice(String name,
			ProfileConfiguration configuration) {
		// Validate the device
		String list[] = configuration.getDeviceList();
		// A null device list is treated as empty.
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].equals(name)) {
				try {
                    debug.println(2, "Setting the device to {0}", name);
					configuration.setDeviceName(name);
				} catch (PropertyVetoException e) {
					// Ignore
				}
				return;
			}
		}

        System.err.println("Specified device template not found: " + name);
		// If the configuration lists no devices, the name is reported but the run continues with
		// whatever device is already configured.
		if (list != null && list.length != 0) {
            System.err.println("Avaliable templates are:");
			for (int i = 0; i < list.length; i++) {
				System.out.println(list[i]);
			}
			System.exit(1);
		}
	}

	/**
	 * Retrieve the data pointed to by the given URL
	 * 
	 * @param url
	 *            The URL to retrieve
	 * @exception IOException
	 *                Thrown if there is any kind of IO error
	 * @return The data pointed to by the given URL
	 */
	private static byte[] getURLData(URL url) throws IOException {
		debug.println(2, "Downloading URL {0}", url);
		byte[] bytes = null;
		InputStream is = url.openStream();
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			bis = new BufferedInputStream(is);
			baos = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until -1. An EOFException ends the data the same way.
			byte[] buffer = new byte[4096];
			int n;
			try {
				while (true) {
					n = bis.read(buffer);
					if (n == -1) {
						break;
					}
					baos.write(buffer, 0, n);
				}
			} catch (EOFException e) {
				// Treated as the end of the data
			}
			debug.println(3, "Read {0} bytes", Integer.valueOf(baos.size()));
			bytes = baos.toByteArray();
		} finally {
			// The nested finally still closes baos if closing bis throws.
			try {
				if (bis != null) {
					bis.close();
				}
			} finally {
				if (baos != null) {
					baos.close();
				}
			}
		}
		return bytes;
	}

	/**
	 * Convert the given temporary file to URL text for the loader. The text
	 * always starts with "file://"; if the URL from File.toURL does not, the
	 * leading "file:" is replaced by "file://", keeping the path's slash.
	 * 
	 * @param file
	 *            The temporary file being referred to
	 * @exception MalformedURLException
	 *                Thrown if the URL cannot be constructed
	 * @return Text representing the file
	 */
	private static String fileToURLText(File file)
			throws MalformedURLException {
		String jadURLStripped = file.toURL().toExternalForm();
		if (!jadURLStripped.startsWith("file://")) {
			jadURLStripped = "file://"
					+ jadURLStripped.substring("file:".length());
		}
		return jadURLStripped;
	}

	/**
	 * Check that the Java environment is up-to-date. If it is not, report
	 * the error on the console and in a dialog box.
	 * 
	 * @return true if the Java environment is recent enough; false otherwise
	 */
	private static boolean checkVMVersion() {
		// Check the class file version number to determine if this is a
		// sufficient Java API
		String versionString = System.getProperty("java.class.version");
		debug.println(3, "Java API version {0}", versionString);
		Double classVersion = Double.valueOf(versionString);
		// java.class.version is compared as a number. Values below 47.0 are rejected.
		if (classVersion.doubleValue() < 47.0) {
			// Get the VM version for the error message
			String vmVersion = System.getProperty("java.vm.version");
			debug.println(1, "Java VM version {0} is too old", vmVersion);
			System.err.println(format("WRONG_JDK_VERSION", vmVersion));

			// Post a Swing dialog box if Swing is available
			try {
                // The explicit lookup makes a missing Swing surface as ClassNotFoundException,
                // handled below, rather than failing later at the dialog call.
                Class.forName("javax.swing.JOptionPane");
				JOptionPane.showMessageDialog(null,
						format("WRONG_JDK_VERSION", vmVersion), "Error",
						JOptionPane.ERROR_MESSAGE);
			} catch (ClassNotFoundException e) {
				// Swing is not available
				System.err.println("Cannot find Swing classes");
			}
			return false;
		}
		return true;
	}

	/** Class loader for the toolkit's ktools.zip, created on first use */
	private static ClassLoader toolbarClassLoader = null;

	/**
	 * Load the given class. If it is not on the class path, load it from the
	 * toolkit's ktools.zip instead.
	 */
	private static Class getToolbarClass(String name)
			throws ClassNotFoundException {
		try {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Make sure we have the toolbar JAR file
				if (toolbarClassLoader == null) {
	                debug.println(2, "Loading {0}", name);
					String ktoolsPath = ToolkitDirs.LIB + "ktools.zip";
					URL ktoolsURL = fileToURL(new File(ktoolsPath));
					toolbarClassLoader = new URLClassLoader(
							new URL[] { ktoolsURL });
				}
				return toolbarClassLoader.loadClass(name);
			}
		} catch (Throwable e) {
			if (debug.level(1)) {
                debug.println(1, "Could not load class {0}: {1}", name, e);
				e.printStackTrace();
			}
			throw new ClassNotFoundException(name);
		}
	}

	/**
	 * Convert a file to a URL, building the URL by hand if File.toURL is not
	 * available.
	 */
	private static URL fileToURL(File file) throws MalformedURLException {
		// If toURL does not exist on the running VM, the URL is built from the absolute path with
		// separators turned into '/'.
		try {
			return file.toURL();
		} catch (NoSuchMethodError e) {
		}
		String path = file.getAbsolutePath().replace(File.separatorChar, '/');
		return new URL("file://" + path);
	}

	/**
	 * Format the message for the given key and argument, using the format
	 * method of the ToolbarResources class loaded by reflection. If that
	 * fails, the key itself is returned.
	 * 
	 * @param key
	 *            The message's key
	 * @param argument
	 *            The argument to pass to the message
	 * @return The formatted message
	 */
	private static String format(String key, String argument) {
		// The key itself is the fallback, so the error message still names the problem when the
		// resource class cannot be loaded.
		String result = key;
		try {
            Class cls = getToolbarClass("com.sun.kvem.toolbar.ToolbarResources");
			java.lang.reflect.Method method = cls.getMethod("format",
                    new Class[] { String.class, Object.class });
			result = (String) method.invoke(null, new Object[] { key, argument });
		} catch (Exception e) {
			if (debug.level(1)) {
                debug.println(1, "Error using {0}:\n  {1}", "com.sun.kvem.toolbar.ToolbarResources", e);
				e.printStackTrace();
			}
			System.err.println("Cannot load resource manager");
		}
		return result;
	}

	/**
	 * Print an error message and exit
	 */
	private static void syntax_and_quit() {
        System.err.println("Syntax: "
                + "com.sun.kvem.midp.Main <device_name> <class> | -descriptor <jad>");
        System.exit(1);
	}
}
