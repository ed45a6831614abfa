package com.sun.kvem.environment;

import com.sun.kvem.toolbar.ApiSettings;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.PathUtils;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Implementation of MPowerEmulator-specific features.
 */
public class ProfileEnvironment implements EmulatorEnvironment, Serializable {
    /**
     * Name of the JAD/manifest attribute holding the MIDlet suite jar location; exposed only
     * through getMidletJarProperty().
     */
    private final static String MIDLET_JAR_PROPERTY = "MIDlet-Jar-URL";

    public final static String KVEM_CLASS_PATH = "kvem.class.path";

    public final static String KVEM_MAIN = "kvem.main";

    private final static String LIME_LOADER = "lime.loader";

    public final static String KVM_EXECUTABLE_PATH = "kvm.executable.path";

    public final static String API_CLASS_PATH = "api.class.path";

    public final static String API_CLASS_PATH_DEBUG = "api.class.path.debug";

    public final static String STUB_API_CLASS_PATH = "stub.api.class.path";

    public final static String APIS = "apis";

    /**
     * Stored into the lime.loader system property by getEmulatorThread before any emulator thread
     * is created.
     */
    private final static String KWRAPPER_PATH = ToolkitDirs.BIN + "kwrapper";

    /**
     * Two jars joined with the platform path separator; getClassPath splits this back into
     * elements and appends them after any device-specific entries.
     */
    private final static String DEFAULT_KVEM_CLASS_PATH = ToolkitDirs.LIB +
            "kvem.jar" + File.pathSeparator + ToolkitDirs.LIB + "lime.jar";

    private final static String DEFAULT_KVM_EXECUTABLE_PATH =
            ToolkitDirs.BIN + "zayit";

    private final static String DEFAULT_API_CLASS_PATH =
            ToolkitDirs.API + "midpapi.zip";

    /**
     * Default API classpath for STUB APIs
     */
    private final static String DEFAULT_STUB_API_CLASS_PATH = "";

    private final static String DEFAULT_KVEM_MAIN =
            "com.sun.kvem.midp.MIDP";

    /**
     * Shared by all instances; null means the system default encoding, and setJavaSourceEncoding
     * maps blank strings to null.
     */
    private static String compilerEncoding = null;

    public Class getConfigurationClass() {
        return ProfileConfiguration.class;
    }

    public EmulatorConfiguration createConfiguration() {
        return new ProfileConfiguration(this);
    }

    private static boolean synchronousMode = false;

    /**
     * Flags whether emulator startup methods should block until
     * the emulated application terminates. The default value of
     * this flag is <code>false</code>.
     *
     * @param synchronousMode The new value of the flag.
     */
    public static synchronized void setSynchronousMode(boolean synchronousMode) {
        ProfileEnvironment.synchronousMode = synchronousMode;
    }

    /**
     * Returns a flag whether emulator startup methods should block
     * until the emulated application terminates.
     *
     * @return Start-up method blocking flag.
     */
    static synchronized boolean isSynchronousMode() {
        return synchronousMode;
    }

    /**
     * Exits the whole process with status 1 after the dialog when the running JVM fails the
     * version test, so callers never receive a thread on an unsupported JDK.
     */
    private static void verifyVMVersion() {
        if (!JavaVersionTester.test()) {
            JOptionPane.showMessageDialog(null,
                ToolkitResources.format("WRONG_JDK_VERSION",
                    System.getProperty("java.vm.version")),
                "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Runs one emulator session on its own thread; exitValue holds the invoker's result, or 1 when
     * setup or the run throws.
     */
    static class KVMThread extends Thread {
        private int exitValue;
        private String[] argv;
        private ProfileConfiguration configuration;
        private  EmulatorInvoker invoker;

        KVMThread(String[] argv, EmulatorConfiguration configuration) {
            super("KVM Emulator");
            this.argv = argv;
            this.configuration = (ProfileConfiguration) configuration;
            setPriority(Thread.NORM_PRIORITY);
        }

        public int exitValue() {
            return exitValue;
        }

        String getEmulatorClass(Properties properties) {
            String emulatorClass = properties.getProperty(KVEM_MAIN,
                    DEFAULT_KVEM_MAIN);
            debug.println(1, "Emulator class is {0}", emulatorClass);
            return emulatorClass;
        }

        /**
         * Device-specific kvem.class.path entries are resolved against the device resources and
         * placed before the default jars, so device classes are found first; a missing property
         * yields only the defaults.
         */
        String[] getClassPath(Properties properties) {
            String kvemClassPathDefault = DEFAULT_KVEM_CLASS_PATH;
            String kvemClassPath = properties.getProperty(KVEM_CLASS_PATH);
            String[] path = PathUtils.parsePathElements(kvemClassPathDefault);
            String[] deviceSpecificPath = PathUtils.parsePathElements(kvemClassPath);

            for(int i = 0; i < deviceSpecificPath.length; ++i){
                String filename = deviceSpecificPath[i];
                File res = DevicePropertyManager.getResourceFile(
                        properties, filename);
                deviceSpecificPath[i] = res.toString();
            }

            return StringArrayUtils.concatenate(deviceSpecificPath, path);
        }

        /**
         * Builds a loader over the same ordered path that getClassPath returns; a path element
         * that cannot form a URL makes the whole call fail with MalformedURLException.
         */
        ClassLoader makeClassLoader(Properties properties)
                throws MalformedURLException {
            String[] classPath = getClassPath(properties);
            URL[] urls = new URL[classPath.length];
            for (int i = 0; i < classPath.length; i++)
                urls[i] = new File(classPath[i]).toURL();
            debug.println(1, "Emulator class path is {0}", urls);
            return new URLClassLoader(urls);
        }

        private void runEmulator(Properties properties, String[] args)
                    throws Exception {
            String classPath[] = getClassPath(properties);
            String emulatorClass = getEmulatorClass(properties);

            // the system property "kvem.otherVM" takes precedence over
            // the value from the emulator properties; defaults to "false"
            boolean kvemOtherVM =
            System.getProperty("kvem.otherVM", 
                               properties.getProperty("kvem.otherVM", "false")).
            equals("true");

            // Kept in a field so terminate() can reach the running emulator from another thread.
            invoker = new EmulatorInvoker();

            // Blocks until the invoker returns; its result becomes the thread's exit value.
            exitValue = invoker.runEmulator(classPath, emulatorClass, args, properties, kvemOtherVM);
        }

        public void run() {
            try {
                Debug.loadSystemProperties();
                
                File emulatorPropertiesFile =
                        new File (ToolkitFiles.EMULATOR_PROPERTIES_PATH);
                Properties emulatorProperties = (new PropertiesFile(
                        emulatorPropertiesFile)).getPropertiesList();
                
                Properties deviceProperties =
                        getConfigurationProperties(configuration);

                Properties userProperties =
                        ProfileEnvironment.cmdLineProperties == null ?
                            new Properties() :
                            ProfileEnvironment.cmdLineProperties.
                                getPropertiesList();

                // Later putAll calls override earlier ones, so precedence is command line over
                // device over emulator.properties; changing this order changes which setting wins.
                Properties properties = new Properties();

                properties.putAll(emulatorProperties);
                properties.putAll(deviceProperties);
                properties.putAll(userProperties);

                runEmulator(properties, argv);
            } catch (MissingResourceException e) {
                System.err.println(e.getMessage() + ": " + e.getKey());
                exitValue = 1;
            } catch (Throwable e) {
                e.printStackTrace();
                exitValue = 1;
            }
        }

        /**
         * A no-op when called before runEmulator has created the invoker.
         */
        public void terminate() {
            if (invoker != null) {
                invoker.terminateEmulator();
            }
        }
    }

    /**
     * The JVM check and the lime.loader setting happen before the thread exists; the caller must
     * still start the returned thread.
     */
    static synchronized Thread getEmulatorThread(
            EmulatorConfiguration ec, String[] argv) {
        verifyVMVersion();
        System.getProperties().setProperty(LIME_LOADER, KWRAPPER_PATH);
        return new KVMThread(argv, ec);
    }

    /**
     * Returns the list of APIs supported by MPowerEmulator
     * <br>A device specific list is built from its properties and, in case, the
     * default one is returned
     * @param deviceName - device name
     * @return String - class path
     */
    public String getAPIs(String deviceName) {
        // Stays null when the device properties cannot be read.
        String apis = null;
        try {
            Properties deviceProperties =
                    devices.getDeviceProperties(deviceName);
            debug.println(4, "Device: {0}", deviceName);
            // The choice runs in this order: an explicit apis list, then api.class.path through
            // getAPIClassPath, then the global ApiSettings list.
            if (deviceProperties.getProperty(APIS) == null) {
                if (deviceProperties.
                        getProperty(API_CLASS_PATH) == null) {
                    apis = ApiSettings.getInstance().getAPIs();
                } else {
                    apis = getAPIClassPath(deviceName);
                }
            } else {
                apis = createFullQualifiedClasspath(deviceProperties,
                        PathUtils.parsePathElements(deviceProperties.
                            getProperty(APIS))).toString();
            }
        } catch (IOException e) {
            debug.exception(1, e);
        }
        return apis;
    }

    /**
     * Returns the class path for API supported by MPowerEmulator for a
     * specified device.
     * <br>A device specific list is built from its properties and, in case, the
     * default one is returned
     * @param deviceName - device name
     * @return String - class path
     */
    public String getAPIClassPath(String deviceName) {
        return getAPIClassPathImpl(deviceName, API_CLASS_PATH);
    }

    /**
     * Returns full API class path for a specified emulator configuration;
     */
    public String getAPIClassPath(EmulatorConfiguration configuration) {
        return getAPIClassPathImpl(configuration, API_CLASS_PATH);
    }

    /**
     * Returns full API class path intended for emulation in debug mode for
     * a specified emulator configuration;
     */
    public String getDebugAPIClassPath(EmulatorConfiguration configuration) {
        // Prefers api.class.path.debug, then api.class.path; when neither is set, the project's
        // full classpath is used as the base.
        return getAPIClassPathImpl(
                ((ProfileConfiguration) configuration).getDeviceName(),
                API_CLASS_PATH_DEBUG, API_CLASS_PATH,
                ProjectSettings.getInstance().getFullClasspath());
    }

    protected String getAPIClassPathImpl(EmulatorConfiguration configuration,
            String key) {
        String deviceName =
              ((ProfileConfiguration) configuration).getDeviceName();
        return getAPIClassPathImpl(deviceName, key);
    }

    protected String getAPIClassPathImpl(String deviceName, String key) {
        return getAPIClassPathImpl(deviceName, key, API_CLASS_PATH, getAPIClassPath());
    }

    /**
     * The key falls back to defKey when the device lacks it. If the chosen property is empty or
     * absent, the resolved defValue elements are used instead. Unreadable device properties return
     * defValue unresolved.
     */
    private String getAPIClassPathImpl
            (String deviceName, String key, String defKey, String defValue)
    {
        try {
            Properties deviceProperties =
                    devices.getDeviceProperties(deviceName);

            debug.println(4, "Device: {0}", deviceName);
            debug.println(3, "Custom proprty: {0}; Default property: {1}",
                          key, defKey);
            debug.println(3, "Base Path: {0}", defValue);

            String[] defaultPath = PathUtils.parsePathElements(defValue);

            if (deviceProperties.getProperty(key) == null)
                key = defKey;
                
            String deviceSpecificPath =
                    deviceProperties.getProperty(key);

            String[] path = PathUtils.parsePathElements(deviceSpecificPath);
            
            debug.println(2, "API class path is: {0}", "{");
            StringBuffer fullApiPath = new StringBuffer();
            // The first result is thrown away when path is empty, because the default path
            // replaces it.
            fullApiPath = createFullQualifiedClasspath(deviceProperties, path);
            if (path.length == 0) { // No api.class.path defined in properties
                fullApiPath = createFullQualifiedClasspath(deviceProperties, 
                                                           defaultPath);
            }
            debug.println(2, "{0}", "}");
            
            return fullApiPath.toString();

        } catch (IOException ioe) {
            debug.exception(1, ioe);
            debug.println(1, "Cannot open properties for " +
                    "device {0}", deviceName);
            return defValue;
        }
    }
    /**
     * Each element is resolved through the device resources and joined with the path separator,
     * with no leading or trailing separator; an empty array gives an empty buffer.
     */
    private StringBuffer createFullQualifiedClasspath(
            final Properties p, final String[] path) {

        final StringBuffer fullPath = new StringBuffer();

        class PathProcessor {

            void add(String filename)
            {
                File f = DevicePropertyManager.getResourceFile(p, filename);
                String fp = f.toString();

                // add path separator char if buffer already contains files
                if (fullPath.length() > 0)
                    fullPath.append(File.pathSeparator); 
                fullPath.append(fp);

                debug.println(2, "    {0}", fp);
            }
        }

        class PathArrayProcessor {

            void add(String[] p){

                PathProcessor pp = new PathProcessor();

                for(int i = 0; i < p.length; ++i)
                    pp.add(p[i]);
            }
        }

        PathArrayProcessor pap = new PathArrayProcessor();
        pap.add(path);
            
        return fullPath;
    }

    /**
     * Returns full API class path (as a string) for MPowerEmulator.
     * @return String - full API class path
     */
    public String getAPIClassPath() {
        // Builds the buffer from api.properties and DEFAULT_API_CLASS_PATH but returns
        // ProjectSettings' API classpath; the buffer only affects the log.
        StringBuffer apiClassPath = new StringBuffer();
        try {
            // Load the api.properties file
            PropertiesFile apiProps = new PropertiesFile(
                new File(ToolkitDirs.API + "api.properties"));

            // Retrieve any list of APIs to ignore from emulator.properties
            PropertiesFile emulatorProperties = new PropertiesFile(
                    new File (ToolkitFiles.EMULATOR_PROPERTIES_PATH));
            // Command-line properties are merged over emulator.properties, so a command-line
            // kvem.api.exclude overrides the file.
            if (cmdLineProperties != null) {
                emulatorProperties.setPropertiesList(
                    cmdLineProperties.getPropertiesList());
            }
            String apisToIgnore = emulatorProperties.getProperty("kvem.api.exclude");
            if (apisToIgnore == null) {
                apisToIgnore = "";
            }

            // Append each API listed in api.properties to the path,
            // so long as we're not explicitly ignoring the api
            Enumeration enm = apiProps.getProperties().keys();
            while (enm.hasMoreElements()) {
                String zipFile = (String)enm.nextElement();
                // This is a substring test, so an exclude value "foo.zip,bar.zip" skips both; the
                // default zip is skipped here because it is appended once at the end.
                if (apisToIgnore.indexOf(zipFile) == -1 &&
                    DEFAULT_API_CLASS_PATH.indexOf(zipFile) == -1)
                {
                    // The separator goes before each entry, so a non-empty buffer starts with a
                    // separator.
                    apiClassPath.append(File.pathSeparator);
                    apiClassPath.append(ToolkitDirs.API + zipFile);
                }
            }
        } catch (IOException e) {
            debug.println(1, "Could not load api.properties file due to: {0}", e);
        }

        if (apiClassPath.length() > 0) {
            apiClassPath.append(File.pathSeparator);
        }
        apiClassPath.append(DEFAULT_API_CLASS_PATH);
        StringBuffer p = new StringBuffer
                    (ProjectSettings.getInstance().getAPIClasspath());
        debug.println(1, "API classpath is {0}", p);
        return p.toString();
    }

    public String getStubAPIClassPath(EmulatorConfiguration configuration) {
        return getStubAPIClassPath((
                   (ProfileConfiguration) configuration).getDeviceName());
    }

    public String getStubAPIClassPath(String deviceName) {
        // Stub APIs have no fallback key or default path, so a device without stub.api.class.path
        // yields an empty string.
        return getAPIClassPathImpl(deviceName, STUB_API_CLASS_PATH, "", "");
    }

    public static Properties getDeviceProperties(String deviceName) {
        try {
            return devices.getDeviceProperties(deviceName);
        } catch (IOException e) {
            debug.exception(1, e);
            debug.println(1, "Cannot read properties for {0}", deviceName);
            // When the device file cannot be read, the JVM system properties are returned; callers
            // such as getConfigurationProperties then modify that live object.
            return System.getProperties();
        }
    }

    public static DevicePropertyManager getDevicePropertyManager() {
        return devices;
    }

    static Properties getConfigurationProperties(ProfileConfiguration config) {
        Properties deviceProperties = getDeviceProperties(config.getDeviceName());
        checkExecutableProp(deviceProperties);
        config.setIntoProperties(deviceProperties);
        return deviceProperties;
    }

    /**
     * Replaces the executable entry with its resolved resource path, so later readers get a
     * concrete file location; zayit is used when the device sets none.
     */
    static void checkExecutableProp(Properties deviceProperties) {
        String exeDefault = DEFAULT_KVM_EXECUTABLE_PATH;
        String path = deviceProperties.getProperty(KVM_EXECUTABLE_PATH,
                exeDefault);

        File res = DevicePropertyManager.getResourceFile(deviceProperties, path);
        String exePath = res.toString();
        debug.println(1, "Emulator executable is {0}", exePath);

        deviceProperties.put(KVM_EXECUTABLE_PATH, exePath);
    }

    static String[] getDeviceList() {
        return devices.getDeviceList();
    }

    public String getJavaSourceEncoding() {
        return compilerEncoding;
    }

    /**
     * Sets value of the characters encoding to use in compilation of
     * Java source files generated from mixed classes.
     *
     * @param encoding The java encoding name, null is equivalent
     *                 of empty string that means system default
     */
    public static void setJavaSourceEncoding(String encoding) {
        // An empty or whitespace-only name is stored as null, meaning the system default.
        if ((encoding != null) && (encoding.trim().length() == 0)) {
            encoding = null;
        }
        compilerEncoding = encoding;
    }

    private static final int DEBUGGING_PORT = 2800;   
    private static PropertiesFile cmdLineProperties;   
    private static final DevicePropertyManager devices = new
            DevicePropertyManager(new File(ToolkitDirs.DEVICES));
    
    static final Debug debug = Debug.create(ProfileEnvironment.class);

    /**
    * Sets value of the properties read from command line
    */
    public void setCmdLineProperties(File f) {
         if (f != null) {
             try {
                 // The previous command-line properties are kept if this file cannot be read.
                 cmdLineProperties = new PropertiesFile(f);
             } catch (IOException e) {
               // if exception occured then incorrect options
               // was specified - ignore them
             }
         }
    }


    /**
     * Returns the default value of the socket port to use
     * for remote debugging.
     *
     * @return  Debugging port.
     */
    static int getDefaultDebuggingPort() {
        return DEBUGGING_PORT;
    }

    /**
     * Returns a default device specific classpath for lime.jar and kvem.jar
     * @return <code>String</code> device specific classpath
     */
    public static String getDefaultKvemClassPath() {
        return DEFAULT_KVEM_CLASS_PATH;
    }

    /**
     * Returns the name of the property holding the device specific classpath
     * @return <code>String</code> property name
     */
    static String getKvemClassPath() {
        return KVEM_CLASS_PATH;
    }

    /**
     * Returns a default device specific main class for lime.jar and kvem.jar
     * @return <code>String</code> default main class name
     */
    static String getDefaultKvemMain() {
        return DEFAULT_KVEM_MAIN;
    }

    /**
     * Returns the name of the property holding the device specific main class
     * @return <code>String</code> property name
     */
    static String getKvemMain() {
        return KVEM_MAIN;
    }

    /**
     * Returns a MIDlet jar property
     * @return <code>String</code> a MIDlet jar property
     */
    static String getMidletJarProperty() {
        return MIDLET_JAR_PROPERTY;
    }

    public static Properties getProperties(EmulatorConfiguration ec)
            throws IOException {
        String deviceName = ((ProfileConfiguration) ec).getDeviceName();
        return devices.getDeviceProperties(deviceName);
    }

    /**
     * Asynchronously starts emulation of the application
     * from its JAD file.
     *
     * @param configuration Emulator configuration to use.
     * @param jadFile JAD-file of the application
     */
    public static void start(EmulatorConfiguration configuration, File jadFile) {
        new Runner(configuration, jadFile).start();
    }

    /**
     * Asynchronously starts emulation of the application
     * from its JAD file URL.
     *
     * @param configuration Emulator configuration to use.
     * @param jadURL URL of the JAD-file of the application
     * @param path Additional classpath; it is only logged
     */
    public void start(EmulatorConfiguration configuration, URL jadURL,
            String path) {
        debug.println(3, "Additional classpath: {0}", path);
        startInternal(configuration, jadURL);  
    }
    
    /**
     * Asynchronously starts emulation of the application
     * from its JAD file URL.
     *
     * @param configuration Emulator configuration to use.
     * @param jadURL URL of the JAD-file of the application
     */
    public void start(EmulatorConfiguration configuration, URL jadURL) {
        startInternal(configuration, jadURL);
    }
    
    /**
     * Returns the runner's result, or 1 when the JAD URL is malformed.
     */
    public int startInternal(EmulatorConfiguration configuration, URL jadURL) {
    try {
        return (new Runner(configuration, jadURL)).start();
    } catch (MalformedURLException e) {
        e.printStackTrace();
    }
    return 1;
    }
     /**
     * Does nothing; included for compatibility with other emulator
     * implementations.
     *
     * @param configuration Emulator configuration.
     * @param jadURL URL of the JAD-file of the application
     * @param midletPath path to MIDlet suite jar file
     * @param serPath path to suite ser file
     */
    public void start(EmulatorConfiguration configuration, URL jadURL,
                      String midletPath, String serPath) {

                      }

    /**
     * Starts emulation of the application and waits for its completion.
     *
     * @param configuration Emulator configuration to use.
     * @param args Emulator command line directives
     */
    public static int start(EmulatorConfiguration configuration,
                             String[] args) {
         return Runner.start(configuration, args);
    }

    /**
     * Asynchronously starts emulation of the application
     * from its JAD file in the debugging mode.
     *
     * @param options Debugging options to use.
     * @param configuration Emulator configuration to use.
     * @param jadFile JAD-file of the application
     */
    public static void debug(DebuggingOptions options,
                             EmulatorConfiguration configuration,
                             File jadFile) {
        new Debugger(options, configuration, jadFile).start();
    }


    /**
     * Asynchronously starts emulation of the application
     * from its JAD file URL in the debugging mode.
     *
     * @param debuggingPort socket port for remote debugging.
     * @param configuration Emulator configuration to use.
     * @param jadURL URL of the JAD-file of the application
     * @param path unused
     */
    public void debug(int debuggingPort,
                      EmulatorConfiguration configuration,
                      URL jadURL,
                      String path)
    {
        try {
            DebuggingOptions options = new DebuggingOptions();
            options.setDebugMode(true);
            options.setDebuggingPort(debuggingPort);
            (new Debugger(options, configuration, jadURL)).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts emulation of the application in the debugging mode
     * and waits for its completion.
     *
     * @param debuggingPort socket port for remote debugging.
     * @param configuration Emulator configuration to use.
     * @param args Emulator command line directives
     */
    public void debug(int debuggingPort,
                      EmulatorConfiguration configuration,
                      String[] args)
    {
        DebuggingOptions options = new DebuggingOptions();
        options.setDebugMode(true);
        options.setDebuggingPort(debuggingPort);

        Debugger.start(options, configuration, args);
    }


    /**
     * Starts emulation of the application
     * from its JAD file URL in the debugging mode.
     *
     * @param options Debugging options to use.
     * @param configuration Emulator configuration to use.
     * @param jadURL URL of the JAD-file of the application
     */
    public int debug(DebuggingOptions options,
                     EmulatorConfiguration configuration,
                     URL jadURL)
    {
        try {
            return (new Debugger(options, configuration, jadURL)).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return 1;
    }


    /**
     * Starts emulation of the application in the debugging mode
     * and waits for its completion.
     *
     * @param options Debugging options to use.
     * @param configuration Emulator configuration to use.
     * @param args Emulator command line directives
     */
    public static int debug(DebuggingOptions options,
                             EmulatorConfiguration configuration,
                             String[] args)
    {
         return Debugger.start(options, configuration, args);
    }

}
