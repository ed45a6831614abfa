/*
 * Launches the emulator from the command line. It checks the JVM class-file version, seeds the
 * lime.loader system property, builds a profile configuration and selects the named device. It
 * then either passes the remaining arguments to ProfileEnvironment.start, or, in autotest mode,
 * repeatedly downloads a JAD descriptor from a URL, rewrites its JAR URL to an absolute form,
 * writes it to a temporary file and starts the emulator on that file. Localized messages come from
 * a resource class loaded reflectively, from the default class path or from ktools.zip through a
 * cached loader. The static testsRun counter tells runTest whether any emulator run has started
 * yet.
 */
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
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;

public class Main {
    private static final String JAR_URL = "MIDlet-Jar-URL";
    private static Debug debug = Debug.create(Main.class);
    
    /**
     * Counts emulator runs started by runTest; main passes testsRun == 0 as firstTest, so it stays
     * true until the first run actually starts.
     */
    private static int testsRun = 0;
    
    
    /**
     * Prints usage to stderr and exits with status 1, so callers never continue past it.
     */
    private static void syntax_and_quit() {
        System.err.println("Syntax: " + 
        "com.sun.kvem.midp.Main <device_name> <class> | -descriptor <jad>");
        System.exit(1);
    }
    
    /**
     * Check the Java VM version and warn the user if the version is older
     * than intended
     */
    private static boolean checkVMVersion() {
        String version = System.getProperty("java.class.version");
        debug.println(3, "Java API version {0}", version);
        // The property is parsed as a double, so "46.0" is rejected and "48.0" passes.
        if (Double.valueOf(version).doubleValue() < 47.0) {
            String vmVersion = System.getProperty("java.vm.version");
            debug.println(1, "Java VM version {0} is too old",
                    vmVersion);
            System.err.println(format("WRONG_JDK_VERSION", vmVersion));
            try {
                // Probes for Swing before showing the dialog; if the probe fails, only the stderr
                // message is shown.
                Class.forName("javax.swing.JOptionPane");
                JOptionPane.showMessageDialog(null, format("WRONG_JDK_VERSION",
                        vmVersion), "Error", JOptionPane.ERROR_MESSAGE);
            } catch(ClassNotFoundException e) {
                System.err.println("Cannot find Swing classes");
            }
            return false;
        } else return true;
    }

    /**
     * Loads a class, falling back to the toolbar binaries when the
     * default loader cannot find it.
     */
    private static ClassLoader toolbarClassLoader = null;
    /**
     * Tries the default loader first. On the first miss it creates a URLClassLoader over
     * ktools.zip in ToolkitDirs.LIB and keeps it in toolbarClassLoader for later lookups. Any
     * failure is rethrown as a ClassNotFoundException that carries only the class name.
     */
    private static Class getToolbarClass(String name)
            throws ClassNotFoundException {
        try {
            try {
                // Try the class in the default loader first
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                if (toolbarClassLoader == null) {
                    debug.println(2, "Loading {0}", name);
                    String toolbarBinaries = ToolkitDirs.LIB + "ktools.zip";
                    URL[] toolbarURL = {
                        fileToURL(new File(toolbarBinaries))
                    };
                    toolbarClassLoader = new URLClassLoader(toolbarURL);
                }
                return toolbarClassLoader.loadClass(name);
            }
        } catch (Throwable e) {
            if (debug.level(1)) {
                debug.println(1,
                        "Could not load class {0}: {1}", name, e);
                e.printStackTrace();
            }
            throw new ClassNotFoundException(name);
        }
    }


private static URL fileToURL(File f) throws MalformedURLException {
    try {
        return f.toURL();
    } catch (NoSuchMethodError e) {
        // File.toURL() is unavailable; build the URL from the
        // absolute path instead.
        String path = f.getAbsolutePath();
        path = path.replace(File.separatorChar, '/');
        return new URL("file://" + path);
    }
}



/**
 * Invokes the static format(String, Object) of ToolbarResources reflectively, resolved through
 * getToolbarClass. On any failure it returns the key itself, so callers always get a non-null
 * string to print.
 */
private static String format(String key, String param) {
    try {
        Class resourceClass = getToolbarClass("com.sun.kvem.toolbar.ToolbarResources");
        Method format = resourceClass.getMethod("format", 
                                               new Class[]{String.class, Object.class});
        Object[] args = { key, param };
        return (String)format.invoke(null, args);
    } catch(Exception e) {
        if(debug.level(1)) {
            debug.println(1, "Error using {0}:\n  {1}", 
                         "com.sun.kvem.toolbar.ToolbarResources", e);
            e.printStackTrace();
        }
        
        System.err.println("Cannot load resource manager");
        return key;
    }
}
    
    /**
     * argv[0] names the device template; argv[1] onward are either forwarded to the emulator or,
     * in autotest mode, name the JAD URL.
     */
    public static void main(String argv[]) {
        //
        // Debug information
        //
        debug.println(2, "argv = {0}", argv);

        //
        // Check the VM version
        //
        if (!checkVMVersion()) {
            debug.println(2, "Java API is out-of-date; exiting");
            System.exit(1);
        }

        //
        // Pick up the device name
        //
        if (argv.length < 2) {
            // At least two arguments are required, the device name and one more.
            syntax_and_quit();
        }

        //
        // Provide a context for the emulator
        //
        com.sun.kvem.midp.Main.initializeEnvironment();
        ProfileEnvironment env = new ProfileEnvironment();
        // Set before either start call below.
        ProfileEnvironment.setSynchronousMode(true);
        

        //
        // Set up the device
        //
        ProfileConfiguration configuration =
            (ProfileConfiguration) env.createConfiguration();
        // An unknown device name exits the VM when templates exist; with a missing or empty device
        // list it only prints a message and startup continues.
        com.sun.kvem.midp.Main.setDevice(argv[0], configuration);

        try {
            //
            // Pick up all the JAM parameters
            //
            if (!Boolean.getBoolean("kvem.autotest") || 
                    !argv[1].equals("-autotest")) {
                String[] args = new String[argv.length - 1];
                System.arraycopy(argv, 1, args, 0, argv.length - 1);
                // The first "-autotest" found switches the jam mode, and the flag itself is still
                // forwarded inside args.
                for (int i = 0; i < args.length; i++) {
                    if (args[i].equals("-autotest")) {
                        configuration.setJamMode("autotest");
                        break;
                    }
                }

                com.sun.kvem.environment.ProfileEnvironment.start(configuration, args);
            } else {
                debug.println(3, "Starting AWT threads");
                URL url = null;
                // argv[1] will be "-autotest"
                try {
                    String urlString = null;
                    // Accepts only "-autotest <url>" or "-autotest -transient <url>"; any other
                    // shape exits through syntax_and_quit.
                    if (argv.length == 3) {
                        urlString = argv[2];
                    } else if (argv.length == 4 && 
                            argv[2].equals("-transient")) {
                        urlString = argv[3];
                    } else {
                        syntax_and_quit();
                    }
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    System.err.println("Not a valid test URL:\n" + e);
                }

                debug.println(2, "JAD URL is {0}", url);

                boolean testRemaining = true;
                // Each successful runTest call starts one emulator run, and the loop stops when
                // runTest returns false. Because testsRun stays 0 until a run starts, a refused
                // connection before the first test is retried every two seconds with no limit.
                while (testRemaining) {
                    testRemaining = runTest(env, configuration, url, 
                                            testsRun == 0);
                    debug.println(2, "{0} tests run", 
                                  new Integer(testsRun));
                }
            }
            
        } catch(IOException e) {
            e.printStackTrace();
        }


        //
        // Terminate the VM
        //
        try {
            // The exit status is 0 even when an IOException was printed above.
            System.exit(0);
        } catch (IllegalThreadStateException e) {
        }
    }

    /**
     * Returns true when main should call again, either after a completed run or while it waits for
     * the first connection, and false to stop. A FileNotFoundException is retried, up to three
     * attempts in total. Any other IOException while reading the JAD exits with status 1.
     */
    private static boolean runTest(ProfileEnvironment env, 
                           ProfileConfiguration configuration, 
                           URL url, boolean firstTest) throws IOException {
        byte[] data = null;

        boolean getOK = false;

        int trials = 0;
        while (!getOK) {
            trials++;

            // Read JAD file
            try {
                data = getURLData(url);
                getOK = true;
            } catch (ConnectException e) {
                // Waits only when the very first attempt of the first test is refused. A refusal
                // after earlier FileNotFoundException retries, or after any run has completed,
                // ends the test run.
                if (firstTest && trials == 1) {
                    System.err.println("Cannot connect to " + url);
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e2) {}
                    return true;
                } else {
                    debug.println(2, "No more tests");
                    return false;
                }
            } catch (FileNotFoundException e) {
                // Attempts 1 and 2 sleep two seconds and loop again; the third consecutive
                // FileNotFoundException ends the run.
                if (trials == 3) {
                    debug.println(2, 
                                  "No JAD file found; stopping test run");
                    return false;
                } else {
                    debug.println(2, 
                                  "No JAD file found; trying again");
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e2) {}
                }
            } catch (IOException e) {
                System.err.println(e);
                e.printStackTrace();
                System.exit(1);
            }
        }

        // A descriptor with no bytes is the signal that no tests remain.
        if (data.length == 0) {
            debug.println(2, 
                          "Empty JAD file; stopping test run");
            return false;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(data);

        // Parse JAD file
        Properties props = new Properties();

        try {
            // Properties.load accepts "key: value" lines, so each JAD attribute becomes one entry.
            props.load(is);
        } catch (IOException ie) {
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(data));
            System.exit(1);
        }

        // Get JAR URL
        URL jarURL = null;
        try {
            String urlString = props.getProperty(JAR_URL);
            jarURL = new URL(url, urlString);
        } catch (NullPointerException e) {
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(data));
            System.err.println("\nNo JAR file defined");
            System.exit(1);
        } catch (MalformedURLException e) {
            System.err.println("Malformed JAD file:\n");
            System.err.println(new String(data));
            System.err.println("\nJAR file reference is not a valid URL");
            System.exit(1);
        }
        // The absolute form is stored because the rewritten JAD is saved in the temp directory,
        // where a relative reference would no longer resolve against the server.
        props.setProperty(JAR_URL, jarURL.toExternalForm());

        // The file is created in the default temp directory with a unique J2MEWTK...jad name.
        File jad = File.createTempFile("J2MEWTK", ".jad");
        FileWriter w = new FileWriter(jad);
        PrintWriter pw = new PrintWriter(w);
        try {
            Enumeration enumeration = props.keys();
            while(enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                String value = props.getProperty(key);
                
                // Writes entries back in JAD "key: value" form; their order follows Hashtable
                // enumeration, not the downloaded file.
                pw.println(key + ": " + value);
            }
        } finally {
            pw.close();
        }

        debug.println(3, "JAD = {0}", props);

        // The emulator receives the temp file as a file URL after -transient.
        String[] args = {"-transient", fileToURLText(jad)};

        debug.println(3, "Running emulator, argv = {0}", args);
        com.sun.kvem.environment.ProfileEnvironment.start(configuration, args);
        // Incremented only after start returns, so later calls pass firstTest as false.
        testsRun++;
        debug.println(3, "Emulator returned");

        return true;
    }

    private static void initializeEnvironment() {
       //
       // Set properties if they haven't already been set
       //
        String binDir = ToolkitDirs.BIN;
        // Defaults lime.loader to the kwrapper path under ToolkitDirs.BIN only when it is unset,
        // then normalizes it to an absolute path.
        checkPathProperty("lime.loader", binDir + "kwrapper");
    }

    /**
     * Both '/' and '\\' become the platform separator; on Unix, "a\\b/c" becomes "a/b/c".
     */
    private static String correctPath(String s) {
        // Fixup incorrect slashes

        // Replace '/' with correct separator character
        s = s.replace('/', File.separatorChar);

        // Replace '\\" with correct separator character
        s = s.replace('\\', File.separatorChar);   // Win32

        return s;
    }

    /**
     * When value is non-null, the property is set only if absent. Whatever the property then holds
     * has its separators corrected, is made absolute against the working directory, and is written
     * back and returned. The result is null when the property is unset and value is null.
     */
    private static String checkPathProperty(String propertyName, 
                                            String value) {
        //
        // The real point of this method.
        //
        if (value != null) {
            checkProperty(propertyName, value);
        }
        String propValue = System.getProperty(propertyName);

        // Make sure the value returned is an absolute path
        if (propValue != null) {
            propValue = correctPath(propValue);
            propValue = new File(propValue).getAbsolutePath();
            // Put the absolute path back in the property space
            System.getProperties().put(propertyName, propValue);
            debug.println(2,
                          "Set system property {0} = {1}", 
                          propertyName, value);
        }


        return propValue;
    }

    /**
     * An existing system property always wins over the supplied default.
     */
    private static void checkProperty(String propertyName, String value) {
        //
        // Check for particular properties and make sure they 
        // are set
        //
        if (System.getProperty(propertyName) == null) {
            debug.println(2,
                          "Adding to system properties:\n  {0} = {1}",
                          propertyName, value);
            System.getProperties().put(propertyName, value);
        } else {
            debug.println(3, "System property {0} exists",
                          propertyName);
        }
    }
    
    /**
     * Determines if the named device is known, and if so,
     * sets it active on the configuration object
     *
     */
    private static void setDevice(String deviceName, ProfileConfiguration 
                                  configuration) {
        String[] deviceList = configuration.getDeviceList();
        
        // The null check in the loop condition lets a missing device list fall through to the
        // not-found message.
        for (int i = 0; deviceList != null && i < deviceList.length; i++) {
            if (deviceList[i].equals(deviceName)) {
                try {
                    // Found the appropriate device
                    debug.println(2, "Setting the device to {0}", 
                                  deviceName);
                    // A vetoed name is ignored, and the method still returns without exiting.
                    configuration.setDeviceName(deviceName);
                } catch (PropertyVetoException e) {
                    // The device name was rejected; ignore it
                }
                return;
            }
        }
        System.err.println("Specified device template not found: " + 
                           deviceName);
        // With no templates to list, it returns instead of exiting.
        if (deviceList == null || deviceList.length == 0) {
            return;
        }
        System.err.println("Avaliable templates are:");
        for (int i = 0; i < deviceList.length; i++) {
            // Template names go to stdout, while the header above goes to stderr.
            System.out.println(deviceList[i]);
        }
        System.exit(1);
    }

    /**
     * Reads the whole resource into memory in 4 KB chunks until read returns -1. The nested
     * finally blocks close the byte stream even if closing the buffered stream throws.
     */
    private static byte[] getURLData(URL url) throws IOException {
	debug.println(2, "Downloading URL {0}", url);

        InputStream in = url.openStream();
        BufferedInputStream bufferedIn = null;
	ByteArrayOutputStream os = null;

        try {
    	    bufferedIn = new BufferedInputStream(in);
	    os = new ByteArrayOutputStream(); 
            byte[] b = new byte[0x1000];  // 4 kbytes
            try {
                while (true) {
                    int n = bufferedIn.read(b);
                    if (n == -1) {
                        break;
                    }
		    os.write(b, 0, n);
                }
            } catch (EOFException e) {
                // Don't treat as error
            }

	    debug.println(3, "Read {0} bytes", os.size());
            return os.toByteArray();
        } finally {
            try {
                if (bufferedIn != null) {
                    bufferedIn.close();
                }
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } 
    }

    /**
     * Returns a URL-formatted text representation of a <code>File</code>
     * object
     */
    private static String fileToURLText(File f) throws MalformedURLException {
        String url = f.toURL().toExternalForm();
        // File.toURL() may not put three slashes.
        // Make sure that it has.
        
        // Take the "file:/" part off and replace it with a 
        // "file:///" part.
        if (!url.startsWith("file://")) {
            url = "file:///" + url.substring("file:/".length());
        }

        return url;
    }

}
