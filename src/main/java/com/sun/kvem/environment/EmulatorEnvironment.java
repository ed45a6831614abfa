package com.sun.kvem.environment;

import java.io.IOException;
import java.net.URL;

/**
 * The EmulatorEnvironment object provides configuration capabilities and 
 * startup scripts for various emulator configurations.
 * This interface answers the question: what is needed to create an emulator 
 * configuration?
 */
public interface EmulatorEnvironment {
    
    /** 
     * A Java library of the environment. The value of this property is an 
     * absolute pathname suitable for passing as a compiler parameter. 
     * Typically the useage would be:
     * "-cp {0}".
     */
    public static final String PROP_TOOLS = "kee.tools";

    /**
     * This key returns the name of the emulator's main class so that
     * it can be loaded by an appropriate classloader.
     */
    public static final String PROP_EMULATOR_CLASS = "kee.emulator.class";

    /**
     * An absolute pathname that can be used as a home directory for files
     * (e.g. where emulator jar files could live). 
     */
    public static final String PROP_HOME = "kee.home";


    /**
     * The "kee.preverifier" property provides an absolute pathname to a 
     * script or executable that can be used as the compiler for creating
     * ready-to-run Java class files. It takes a directory as the argument,
     * and processes the .class files in place. If null, then preverification
     * will not be done at all.
     */
    public static final String PROP_PREVERIFIER = "kee.preverifier";

    /**
     * Returns the class which is used to configure the emulator. Note that
     * while the configuration class is required to be Serializable, no 
     * such requirement is placed on the class returned by the createConfiguration
     * method. 
     */
    public Class getConfigurationClass(); 

    /**
     * Creates a configuration object with default properties for that
     * emulator configuration. Configuration properties will be passed
     * to the start method for preparing the emulator. 
     */
    public EmulatorConfiguration createConfiguration();

    /**
     * Starts the emulator session. 
     * Implementations of the emulator environment interfaces will not have
     * to use all of the parameters specified below, though some amount of 
     * runtime output needs to be displayed.  
     * @param mainClass the main application to run in the emulator. Graphical 
     * environtments may optionally use this parameter to display an 
     * application icon, title, etc. in the display. 
     * @param configuration the configuration settings defined through the 
     * configuration class. 
     * @param midletData the application to execute on the emulator. The exact
     * type of the object is specified by the emulator environment's .
     */
    public void start(EmulatorConfiguration configuration, 
           URL mainClass, String midletData) throws java.io.IOException;

    /**
     * Start emulator with stateFile 
     */
    public void start(EmulatorConfiguration configuration, 
           URL mainClass, String midletData, String stateFile) 
               throws java.io.IOException;

    /**
     * Debugs the emulator session. 
     * Implementations of the emulator environment interfaces will not have
     * to use all of the parameters specified below, though some amount of 
     * runtime output needs to be displayed.  
     * @param port the emulator's JPDA port number to which to connect
     * @param configuration the configuration settings defined through the 
     * configuration class. 
     * @param midletData the application to execute on the emulator. The exact
     * type of the object is specified by the emulator environment's .
     */
    public void debug(int port, EmulatorConfiguration configuration, 
           URL mainClass, String midletData) throws java.io.IOException;

    /**
     * Returns the API classpath of the environment. 
     */
    public String getAPIClassPath(EmulatorConfiguration config);

    /**
     * Returns the API classpath of the environment. The scriptfile must
     * generate a System Property definition like:
     *   kee.tools=[APIClasspath]
     */
    public String getAPIClassPath();

    /**
     * Returns the name of the charset of the Java sources
     * in the implementation.
     */
    public String getJavaSourceEncoding();
}
