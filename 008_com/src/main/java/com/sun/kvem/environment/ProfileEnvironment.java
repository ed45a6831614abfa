/*
 * Works out the class paths a device needs and starts or debugs the emulator for a configuration.
 * Device property files are read through one static DevicePropertyManager over the toolkit devices
 * directory. A class path is built from a device key, or a fallback key if that key is missing, or
 * a base path if the chosen key lists nothing, and PathProcessor resolves each entry. An emulator
 * run goes through KVMThread, which layers emulator.properties, then the configuration's device
 * properties, then any command-line properties, each overriding the one before. It then hands
 * classpath, main class and arguments to EmulatorInvoker.
 */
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

/** Emulator environment for profile devices. Resolves the API classpaths of a device
  * from its properties and starts or debugs the emulator.
  */
public class ProfileEnvironment implements EmulatorEnvironment, Serializable
{
    private static final String MIDLET_JAR_PROPERTY = "MIDlet-Jar-URL";

    /** The kvem classpath property.
      */
    public static final String KVEM_CLASS_PATH = "kvem.class.path";

    /** The kvem main class property. This specifies the emulator class to run.
      */
    public static final String KVEM_MAIN = "kvem.main";

    /** The lime.loader property for KWrapper.
      */
    private static final String LIME_LOADER = "lime.loader";


    /** This property specifies the property name used to get the zayit
      * Executable's full path name.
      */
    public static final String KVM_EXECUTABLE_PATH = "kvm.executable.path";

    /**
      * This is the device property name of the default API path.
      */
    public static final String API_CLASS_PATH = "api.class.path";

    /**
      * This is the device property name of the debug API path.
      */
    public static final String API_CLASS_PATH_DEBUG = "api.class.path.debug";

    /**
      * This is the device property name of the stub API path.
      */
    public static final String STUB_API_CLASS_PATH = "stub.api.class.path";

    /** Device property listing the device's APIs.
      */

    public static final String APIS = "apis";

    /**
     * Written into the lime.loader system property each time getEmulatorThread creates an emulator
     * thread.
     */
    private static final String KWRAPPER_PATH = ToolkitDirs.BIN + "kwrapper";

    /**
     * Two toolkit jars joined by the platform path separator; getClassPath appends them after the
     * device's own kvem.class.path entries without resolving them.
     */
    private static final String DEFAULT_KVEM_CLASS_PATH =
        ToolkitDirs.LIB + "kvem.jar" +
                File.pathSeparator +
        ToolkitDirs.LIB + "lime.jar";

    private static final String DEFAULT_KVM_EXECUTABLE_PATH =
        ToolkitDirs.BIN+"zayit";

    private static final String DEFAULT_API_CLASS_PATH =
        ToolkitDirs.API+"midpapi.zip";

    private static final String DEFAULT_STUB_API_CLASS_PATH =
        ToolkitDirs.LIB+"emptyapi.zip";

    private static final String DEFAULT_KVEM_MAIN =
            "com.sun.kvem.midp.MIDP";

    /**
     * Static, so a call to setJavaSourceEncoding changes what getJavaSourceEncoding returns on
     * every instance; null means no encoding is set.
     */
    private static String compilerEncoding = null;

    /**
     * Read and written only through the synchronized static accessors below, so both use the class
     * lock.
     */
    private static boolean synchronousMode = false;

    private static final int DEBUGGING_PORT = 2800;

    /**
     * One manager shared by all instances and static helpers; every device property lookup in this
     * class goes through it.
     */
    private static final DevicePropertyManager devices
        = new DevicePropertyManager( new File( ToolkitDirs.DEVICES ) );

    /**
     * Package-visible so PathProcessor and KVMThread log through the same channel.
     */
    static final Debug debug = Debug.create( ProfileEnvironment.class );

    /**
     * Set by setCmdLineProperties and kept until a later file loads. When present, it overrides
     * emulator and device settings in KVMThread.run, and getAPIClassPath hands its list to the
     * emulator.properties view.
     */
    private static PropertiesFile cmdLineProperties;

    /**
     * Returns the configuration class specific in this environment.
     */
    public Class getConfigurationClass()
    {
        return ProfileConfiguration.class;
    }

    public EmulatorConfiguration createConfiguration()
    {
        return new ProfileConfiguration( this );
    }

    //========================================================================
    // Methods
    //========================================================================

    /** Set true to operate in Synchronous mode.
     */
    public static synchronized void setSynchronousMode( boolean sMode )
    {
        synchronousMode = sMode;
    }

    /** Return true if operating in Synchronous mode.
     */
    static synchronized boolean isSynchronousMode()
    {
        return synchronousMode;
    }

    /** Verify that this is a version of Java that will work.
      */

    private static void verifyVMVersion()
    {
        // On an unsupported VM the user gets a modal error dialog and the whole JVM exits with
        // status 1, so callers do not return in that case.
        if ( !JavaVersionTester.test() )
        {
            JOptionPane.showMessageDialog(
                                        null,
                                        ToolkitResources.format( "WRONG_JDK_VERSION", System.getProperty( "java.vm.version" ) ),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE );

            System.exit( 1 );
        }
    }

    /**
     * Returns a thread that has not been started; the caller must start it. The version check and
     * the lime.loader system property happen first, so both are settled before the emulator runs.
     */
    static synchronized Thread getEmulatorThread( EmulatorConfiguration conf, String[] commandArgs )
    {
        verifyVMVersion();

        System.getProperties().setProperty( LIME_LOADER, KWRAPPER_PATH );
        return new KVMThread( commandArgs, conf );
    }

    /**
     * Chooses one of three sources. A device apis list is resolved entry by entry. Otherwise, a
     * device with no api.class.path falls back to the global ApiSettings. Otherwise the result is
     * getAPIClassPath for the device. Returns null if the device properties cannot be read.
     */
    public String getAPIs( String zayitCommand )
    {
        String apis = null;
        try
        {
            Properties props = devices.getDeviceProperties( zayitCommand );
            debug.println( 4, "Device: {0}", zayitCommand );
            if ( props.getProperty( APIS ) != null )
            {
                apis = createFullQualifiedClasspath( props, PathUtils.parsePathElements( props.getProperty( APIS ) ) ).toString();
            }
            else if ( props.getProperty( API_CLASS_PATH ) == null )
            {
                apis = ApiSettings.getInstance().getAPIs();
            }
            else
            {
                apis = getAPIClassPath( zayitCommand );
            }
        }
        catch ( IOException e )
        {
            debug.exception( 1, e );
        }
        return apis;
    }

    public String getAPIClassPath( String command )
    {
        return getAPIClassPathImpl( command, API_CLASS_PATH );
    }

    /**
      * Return a default classpath used to bootstrap the MIDlet.
      */
    public String getAPIClassPath( EmulatorConfiguration conf )
    {
        return getAPIClassPathImpl( conf, API_CLASS_PATH );
    }

    /**
      * Return the classpath of the device's debug api.
      */

    public String getDebugAPIClassPath( EmulatorConfiguration conf )
    {
        // Tries api.class.path.debug, then api.class.path, and resolves the project's full
        // classpath as the base when the chosen key lists no entries.
        return getAPIClassPathImpl( ((ProfileConfiguration)conf).getDeviceName(),
                                    API_CLASS_PATH_DEBUG, API_CLASS_PATH, ProjectSettings.getInstance().getFullClasspath() );
    }

    /**
      * Return the classpath named by the given device property.
      */

    protected String getAPIClassPathImpl( EmulatorConfiguration conf, String key )
    {
        return getAPIClassPathImpl( ((ProfileConfiguration)conf).getDeviceName(), key );
    }

    protected String getAPIClassPathImpl( String deviceName, String key )
    {
        // The fallback key is api.class.path and the base is the project API classpath from
        // getAPIClassPath(); when key is already api.class.path, the fallback is the same key.
        return getAPIClassPathImpl( deviceName, key, API_CLASS_PATH, getAPIClassPath() );
    }

    /**
     * Resolves the entries of key, or of altKey when the device does not define key, into one
     * separator-joined string. If the chosen property lists no entries, the base path entries are
     * resolved into the same buffer. If the device file cannot be read, defaultClasspath is
     * returned as given, unresolved. Example: key missing and altKey listing two entries gives r1,
     * separator, r2, where each r is that entry passed through
     * DevicePropertyManager.getResourceFile.
     */
    private String getAPIClassPathImpl( String deviceName, String key, String altKey, String defaultClasspath )
    {
        try
        {
            Properties props = devices.getDeviceProperties( deviceName );
            debug.println( 4, "Device: {0}", deviceName );
            debug.println( 3, "Custom proprty: {0}; Default property: {1}", key, altKey );
            debug.println( 3, "Base Path: {0}", defaultClasspath );

            final String[] basePaths = PathUtils.parsePathElements( defaultClasspath );

            // Local helper whose one buffer is shared by every add call, so repeated calls extend
            // the same path string with separators placed by PathProcessor.
            class PathArrayProcessor
            {
                void add( String[] paths )
                {
                    PathProcessor gp = new PathProcessor( ProfileEnvironment.this, props, pathsStr );
                    for ( int i = 0; i < paths.length; i++ )
                    {
                        gp.add( paths[ i ] );
                    }
                }

                /**
                 * Created once per helper; the string returned below is this buffer.
                 */
                StringBuffer pathsStr = new StringBuffer();
            }

            PathArrayProcessor apap = new PathArrayProcessor();

            // Only a missing property triggers the fallback; a key that is present wins over
            // altKey even if it lists nothing, and then the base path is used.
            if ( props.getProperty( key ) == null )
            {
                key = altKey;
            }

            final String[] paths = PathUtils.parsePathElements( props.getProperty( key ) );

            // The braces bracket the per-entry lines that PathProcessor logs at level 2.
            debug.println( 2, "API class path is: {0}", "{" );
            StringBuffer pathsStr = apap.pathsStr;
            apap.add( paths );
            // Both references are the same buffer, and nothing was added for an empty list, so the
            // result holds only the resolved base entries.
            if ( paths.length == 0 )
            {
                pathsStr = apap.pathsStr;
                apap.add( basePaths );
            }
            debug.println( 2, "{0}", "}" );
            return pathsStr.toString();
        }
        catch ( IOException e )
        {
            debug.exception( 1, e );
            debug.println( 1, "Cannot open properties for device {0}", deviceName );
            return defaultClasspath;
        }
    }

    /**
     * Resolves every entry against props into one separator-joined buffer, with no fallback key or
     * base path; an empty array gives an empty buffer.
     */
    private StringBuffer createFullQualifiedClasspath( Properties props, String[] paths )
    {
        class PathArrayProcessor
        {
            void add( String[] paths )
            {
                PathProcessor gp = new PathProcessor( ProfileEnvironment.this, props, pathsStr );
                for ( int i = 0; i < paths.length; i++ )
                {
                    gp.add( paths[ i ] );
                }
            }

            StringBuffer pathsStr = new StringBuffer();
        }

        PathArrayProcessor apap = new PathArrayProcessor();
        apap.add( paths );
        return apap.pathsStr;

    }

    /**
      * Returns the project's API classpath.
      */
    public String getAPIClassPath()
    {
        StringBuffer apis = new StringBuffer();

        try
        {
            final PropertiesFile apiProps = new PropertiesFile( new File( ToolkitDirs.API + "api.properties" ) );

            final PropertiesFile props = new PropertiesFile( new File( ToolkitDirs.LIB + "emulator.properties" ) );
            if ( cmdLineProperties != null )
                props.setPropertiesList( cmdLineProperties.getPropertiesList() );
            String optionalAPIs = props.getProperty( "kvem.api.exclude" );
            if ( optionalAPIs == null )
            {
                optionalAPIs = "";
            }

            Enumeration keys = apiProps.getProperties().keys();
            while ( keys.hasMoreElements() )
            {
                String key = ( String ) keys.nextElement();
                if ( optionalAPIs.indexOf( key ) == -1
                    && DEFAULT_API_CLASS_PATH.indexOf( key ) == -1 )
                {
                    apis.append( File.pathSeparator );
                    apis.append( ToolkitDirs.API + key );
                }
            }

        }
        catch ( IOException ex )
        {
            // A read failure is only logged; the method still returns the classpath below.
            debug.println( 1, "Could not load api.properties file due to: {0}", ex );
        }

        //add the default api
        if ( apis.length() > 0 )
        {
            apis.append( File.pathSeparator );
        }
        apis.append( DEFAULT_API_CLASS_PATH );

        // The value returned comes from the project settings' API classpath.
        StringBuffer fullclasspath = new StringBuffer(
                ProjectSettings.getInstance().getAPIClasspath() );


        debug.println( 1, "API classpath is {0}", fullclasspath );

        return fullclasspath.toString();
    }

    /**
      * Return a classpath used to bootstrap the MIDlet in a null api.
      */
    public String getStubAPIClassPath( EmulatorConfiguration conf )
    {
        return getStubAPIClassPath( ((ProfileConfiguration)conf).getDeviceName() );
    }


    /**
      * Return a classpath used to bootstrap the MIDlet in a null api.
      */
    public String getStubAPIClassPath( String command )
    {
        // Uses stub.api.class.path with emptyapi.zip from the toolkit lib directory as the base
        // path; if the device properties cannot be read, that base is returned unresolved.
        String result = getAPIClassPathImpl( command, STUB_API_CLASS_PATH, "", DEFAULT_STUB_API_CLASS_PATH );

        return result;
    }

    /** Return the device properties for the named device, or the system
     *  properties if they cannot be read.
     */

    public static Properties getDeviceProperties( String command )
    {
        // On a read failure the JVM-wide system properties object itself is returned, so callers
        // that write into the result, such as checkExecutableProp, then change system properties.
        Properties props = null;
        try
        {
            props = devices.getDeviceProperties( command );
        }
        catch ( IOException e )
        {
            debug.exception( 1, e );
            debug.println( 1, "Cannot read properties for {0}", command );
            props = System.getProperties();
        }
        return props;
    }

    /** Get the {@link DevicePropertyManager}.
     *
     */

    public static DevicePropertyManager getDevicePropertyManager()
    {
        return devices;
    }

    /** Get the device properties of the configuration, with the emulator
     *  executable resolved and the configuration settings applied.
     */

    static Properties getConfigurationProperties( ProfileConfiguration config )
    {
        // The executable path is resolved first; the configuration then writes its settings into
        // the same object, which is returned.
        Properties props = getDeviceProperties( config.getDeviceName() );

        checkExecutableProp( props );

        config.setIntoProperties( props );
        return props;
    }

    /**
     * Replaces kvm.executable.path with the path that getResourceFile resolves for it, using zayit
     * in the toolkit bin directory when the device sets none.
     */
    static void checkExecutableProp( Properties props )
    {
        String executable = props.getProperty( KVM_EXECUTABLE_PATH, DEFAULT_KVM_EXECUTABLE_PATH );

        String kvmExecutable = DevicePropertyManager.getResourceFile( props, executable ).toString();

        debug.println( 1, "Emulator executable is {0}", kvmExecutable );

        props.put( KVM_EXECUTABLE_PATH, kvmExecutable );
    }

    static String[] getDeviceList()
    {
        return devices.getDeviceList();
    }

    /** Returns the environment encoding or null if not set.
     */

    public String getJavaSourceEncoding()
    {
        return compilerEncoding;
    }

    /**
      * Sets the environment encoding
      */

    public static void setJavaSourceEncoding( String encoding )
    {
        // Whitespace-only input counts as unset: a blank string becomes null, while " UTF-8 " is
        // stored as given, untrimmed.
        if ( encoding != null &&
                encoding.trim().length() == 0 )
        {
            encoding = null;
        }
        compilerEncoding = encoding;
    }

    //------------------------------------------------------------------------------
    //
    // Stuff to deal with using some other system's properties
    //
    //------------------------------------------------------------------------------

    public void setCmdLineProperties( File configFile )
    {
        // A null file, or one whose load throws IOException, leaves any earlier command-line
        // properties in place; the exception is dropped without logging.
        if ( configFile != null )
        {
            try
            {
                cmdLineProperties = new PropertiesFile( configFile );
            }
            catch ( IOException e )
            {
            }
        }
    }

    //------------------------------------------------------------------------------
    //
    // Stuff to deal with configuration
    //
    //------------------------------------------------------------------------------

    static int getDefaultDebuggingPort()
    {
        return DEBUGGING_PORT;
    }

    /**
     * Returns the default kvem.class.path property.
     */

    public static String getDefaultKvemClassPath()
    {
        return DEFAULT_KVEM_CLASS_PATH;
    }

    /**
     * Returns the property name kvem.class.path, not a class path value.
     */
    static String getKvemClassPath()
    {
        return KVEM_CLASS_PATH;
    }

    static String getDefaultKvemMain()
    {
        return DEFAULT_KVEM_MAIN;
    }

    /**
     * Returns the property name kvem.main, not a class name.
     */
    static String getKvemMain()
    {
        return KVEM_MAIN;
    }

    static String getMidletJarProperty()
    {
        return MIDLET_JAR_PROPERTY;
    }

    /**
     * Unlike getDeviceProperties, an IOException reading the device propagates here instead of
     * falling back to system properties.
     */
    public static Properties getProperties( EmulatorConfiguration config ) throws IOException
    {
        String command = ((ProfileConfiguration) config).getDeviceName();

        return devices.getDeviceProperties( command );
    }

    //------------------------------------------------------------------------------
    //
    // The stuff that actually fires up the emulator starts here.
    //
    //------------------------------------------------------------------------------

    public static void start( EmulatorConfiguration config, File argsFile )
    {
        new Runner( config, argsFile ).start();
    }

    public void start( EmulatorConfiguration config, URL jadURL )
    {
        startInternal( config, jadURL );
    }

    public void start( EmulatorConfiguration config, URL jadURL, String classpath )
    {
        debug.println( 3, "Additional classpath: {0}", classpath );

        startInternal( config, jadURL );
    }

    /**
     * Returns the Runner's exit value, or 1 when the Runner cannot be built because jadURL is
     * malformed, in which case the stack trace is printed.
     */
    public int startInternal( EmulatorConfiguration config, URL jadURL )
    {
        int exitVal = 1;
        try
        {
            Runner r = new Runner( config, jadURL );
            exitVal = r.start();
        }
        catch ( MalformedURLException e )
        {
            e.printStackTrace();
        }
        return exitVal;
    }

    public void start( EmulatorConfiguration config, URL jadURL, String classpath,
            String parms )
    {

    }

    public static int start( EmulatorConfiguration config, String[] commandLine )
    {
        return Runner.start( config, commandLine );
    }

    public static void debug( DebuggingOptions opt, EmulatorConfiguration config,
            File argFile )
    {
        new Debugger( opt, config, argFile ).start();
    }

    /**
     * Builds options with debug mode on and the given port, then starts a Debugger for the JAD; a
     * malformed URL only prints a stack trace.
     */
    public void debug( int port, EmulatorConfiguration config, URL jadURL,
            String classpath )
    {
        try
        {
	    DebuggingOptions opt = new DebuggingOptions();
            opt.setDebugMode( true );
            opt.setDebuggingPort( port );
            new Debugger( opt, config, jadURL ).start();
        }
        catch ( MalformedURLException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Same options as the JAD variant, started from a command line through the static
     * Debugger.start.
     */
    public void debug( int port, EmulatorConfiguration config, String[] commandLine )
    {
	DebuggingOptions opt = new DebuggingOptions();
        opt.setDebugMode( true );
        opt.setDebuggingPort( port );
        Debugger.start( opt, config, commandLine );
    }

    /**
     * Returns the Debugger's exit value, or 1 when the JAD URL is malformed.
     */
    public int debug( DebuggingOptions opt, EmulatorConfiguration config, URL jadURL )
    {
        int exitVal = 0;
        try
        {
            exitVal = new Debugger( opt, config, jadURL ).start();
        }
        catch ( MalformedURLException e )
        {
            e.printStackTrace();
            exitVal = 1;
        }

        return exitVal;
    }

    public static int debug( DebuggingOptions opt, EmulatorConfiguration config, String[] commandLine )
    {
        return Debugger.start( opt, config, commandLine );
    }

    //------------------------------------------------------------------------------
    //
    // The thread that runs the emulator.
    //
    //------------------------------------------------------------------------------
    static class KVMThread extends Thread
    {
        /**
         * Stays 0 until run completes; then it holds the invoker's result, or 1 after a missing
         * resource or any other throwable.
         */
        private int exitValue;

        private String[] argv;
        private ProfileConfiguration profileConfiguration;
        /**
         * Assigned inside run just before the emulator is invoked; terminate does nothing while it
         * is still null.
         */
        private EmulatorInvoker invoker;

        KVMThread( String[] commandArgs, EmulatorConfiguration conf )
        {
            super( "KVM Emulator" );
            argv = commandArgs;
            profileConfiguration = (ProfileConfiguration)conf;
            setPriority( NORM_PRIORITY );
        }

        public int exitValue()
        {
            return exitValue;
        }

        String getEmulatorClass( Properties props )
        {
            // A device kvem.main wins; otherwise the emulator class is com.sun.kvem.midp.MIDP.
            String emulatorClass = props.getProperty( KVEM_MAIN, DEFAULT_KVEM_MAIN );

            debug.println( 1, "Emulator class is {0}", emulatorClass );
            return emulatorClass;
        }

        String[] getClassPath( Properties props )
        {
            // Device classpath elements first, then the default kvem classpath.

            String defaultPath = DEFAULT_KVEM_CLASS_PATH;
            // Only the device entries are resolved against props; the default jars follow as built
            // from the lib directory. Example: a kvem.class.path holding one entry x.jar gives the
            // resolved x.jar, then lib kvem.jar, then lib lime.jar.
            String emulatorPath = props.getProperty( KVEM_CLASS_PATH );
            String[] defaultElements = PathUtils.parsePathElements( defaultPath );
            String[] emulatorElements = PathUtils.parsePathElements( emulatorPath );

            // make sure we qualify these.

            for ( int i = 0; i < emulatorElements.length; i++ )
            {
                String element = emulatorElements[ i ];
                // Overwrites the parsed array in place with the resolved path.
                emulatorElements[ i ] = DevicePropertyManager.getResourceFile( props, element ).toString();
            }
            String[] classpathStr = StringArrayUtils.concatenate( emulatorElements, defaultElements );
            return classpathStr;
        }

        // Make a classloader over the emulator classpath.

        ClassLoader makeClassLoader( Properties props ) throws MalformedURLException
        {
            // Load our classpath.

            String[] classPaths = getClassPath( props );

            // One URL per classpath entry, in the same order, so the loader searches device
            // entries before the default jars.
            URL[] urls = new URL[ classPaths.length ];
            for ( int i = 0; i < classPaths.length; i++ )
            {
                urls[ i ] = new File( classPaths[ i ] ).toURL();
            }

            debug.println( 1, "Emulator class path is {0}", urls );

            return new URLClassLoader( urls );
        }

        void runEmulator( Properties props, String[] arguments ) throws Exception
        {
            String[] kvemClasspath = getClassPath( props );
            String kvemMainClass = getEmulatorClass( props );

            // Boolean.getBoolean is true only when the kvem.otherVM system property equals "true",
            // ignoring case; the flag goes to the invoker.
            boolean isInSeparateVM = Boolean.getBoolean( "kvem.otherVM" );

            // Stored in the field before running so terminate, called from another thread, can
            // reach it.
            invoker = new EmulatorInvoker();
            exitValue = invoker.runEmulator( kvemClasspath, kvemMainClass, arguments, props, isInSeparateVM );
        }

        public void run()
        {
            try
            {
                Debug.loadSystemProperties();

                File emulatorProperties = new File( ToolkitDirs.LIB, "emulator.properties" );
                PropertiesFile emulatorPropertiesFile = new PropertiesFile( emulatorProperties );
                Properties props = emulatorPropertiesFile.getPropertiesList();

                Properties deviceProperties = getConfigurationProperties( profileConfiguration );
                props.putAll( deviceProperties );

                // Command-line properties override the rest.
                if ( cmdLineProperties != null )
                    props.putAll( cmdLineProperties.getPropertiesList() );

                runEmulator( props, argv );
            }
            catch ( MissingResourceException mre )
            {
                // A missing resource prints its message and key instead of a stack trace; both
                // failure paths set exitValue to 1.
                System.err.println( mre.getMessage() + ": " + mre.getKey() );
                exitValue = 1;
            }
            catch ( Throwable e )
            {
                e.printStackTrace();
                exitValue = 1;
            }
        }


        /** Stops the running emulator, if any.
          */
        public void terminate()
        {
            // Nothing to stop before run has created the invoker.
            if ( invoker != null )
            {
                invoker.terminateEmulator();
            }
        }
    }
}
