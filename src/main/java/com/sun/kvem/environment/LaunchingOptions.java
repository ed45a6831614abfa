package com.sun.kvem.environment;

import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Mutable set of emulator launch settings; the getters derive command line arguments from it, and
 * getClassPath also rewrites the stored class path as a side effect.
 */
public class LaunchingOptions {
    
    /**
     * The debug flags of the LaunchingOptions class.
     */
    private final static Debug debug =
        Debug.create(LaunchingOptions.class);

    /**
     * Flag which determines if we need to start emulator
     * with memory monitoring option.
     */
    private boolean memoryMonitor;
    
    /**
     * The default KDP port number.
     */
    private final static int DEFAULT_KDP_PORT = 5055;
    
    /**
     * Unlimited classpath token count value. 
     * Used to determine if we need shrink classpath
     * to pass to the command line.
     */
    private int classpathTokenCount = 0;
    
    /**
     * Default transport type.
     */
    private final static String DEFAULT_TRANSPORT_TYPE = "dt_socket";
    
    /**
     * Connection transport type to debugger.
     */
    private String transportType;

    /**
     * Flag which determines if we need to start emulator with
     * debug API support.
     */
    private boolean debugMode = false;

    
    /**
     * Flag which determines if emulator connects to debugger to be debugged
     * or waits for debugger to connect to it.
     */
    private boolean serverMode = true;

    /**
     * Flag which determines if emulator starts in suspend state and waits
     * for debugger to be attached or starts in running state.
     */
    private boolean suspendMode = false;

    /**
     * The port number on which the debugger should
     * listen to emulator, or to which emulator should connect.
     */
    private int debuggingPort;

    /**
     * The port number on which the KVM should
     * listen to debugger, or to which debugger should connect.
     */
    private int kvmPort;

    /**
     * The host with a debugger to which emulator should connect
     * or host of emulator from which debugger should connect.
     */
    private String debuggingHost;

    /**
     * The location to the specified JAD file.
     */
    private String jadPath;


    /**
     * The set of paths, separated by the platform path separator, in which the 
     * emulator tries to find MIDlet classes and resources.
     */
    private String classPath;
    
    /**
     * Flag which determines if we need to start emulator
     * in JAM mode.
     */
    private boolean jamMode = false;
    
    /**
     * The command to be sent to the JAMServer.
     */
    private String jamCommand;
    
    /**
     * The value to be sent to the JAMServer.
     */
    private String jamValue;
    
    /**
     * The MIDlet name to affect.
     */
    private String jamMidletName;
    
    /**
     * The value of the jam.force property.
     */
    private boolean jamForce = false;

    /**
     * The heap size allocated by the emulator.
     */
    private int heapSize;
    
    /**
     * Java system property definitions.
     */
    private List<String> propertyDefinitions =
        new ArrayList<>();

    /**
     * Additional platform specific arguments.
     */
    private List<String> additionalArgs =
            new ArrayList<>();
    
    /** Autotest mode */
    private boolean autotestMode;
    
    /** Create an empty LaunchingOptions list. */
    public LaunchingOptions() {
    }

    public List<String> getAdditionalArgs() {
        // The live list is returned, so callers can add arguments to it directly.
        return additionalArgs;
    }

    /**
     * Tell whether we need to use the JAMServer "force" mode.
     *
     * @return true if the "force" mode is active
     */
    public boolean isJamForce() {
        return jamForce;
    }

    /**
     * Switch the JAMServer "force" mode on and off.
     *
     * @param on if true switch "force" on, if false switch "force" off
     */
    public void setJamForce(boolean on) {
        jamForce = on;
    }

    /**
     * Set the name of the MIDlet to affect.
     */
    public void setJamMidletName(String name) {
        jamMidletName = name;
    }

    /**
     * Return the name of the MIDlet to affect.
     *
     * @return the name of the MIDlet to affect
     */
    public String getJamMidletName() {
        return jamMidletName;
    }
    
    /**
     * Returans the jam command.
     *
     * @return    the jam command.
     */
    public String getJamCommand() {
        return jamCommand;
    }

    /**
     * Returans the jam command value.
     *
     * @return    the jam command value.
     */
    public String getJamValue() {
        return jamValue;
    }

    /**
     * Return the class path after fixing it up.
     *
     * @return the class path, or null if no class path
     * could be determined
     */
    public String getClassPath() {
        // Every call rewrites classPath in place, either derived from the JAD or made absolute, so
        // a later setClassPath value is normalized the next time it is read.
        fixClassPath();
        return this.classPath;
    }

    /**
     * Set the jam command.
     */
    public void setJamCommand(String cmd) {
        jamCommand = cmd;
    }

    /**
     * Set the jam command's value.
     */
    public void setJamValue(String value) {
        jamValue = value;
    }

    /**
     * Set the paths in which the emulator tries to find
     * MIDlet classes and resources.
     */
    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    /**
     * Set debug mode of emulator.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Tell if emulator is started with debug option.
     * @return true if emulator is started with debug option.
     */
    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Set server mode of emulator.
     */
    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    /**
     * Tell if emulator is started in server mode. in this
     * mode emulator waits for debugger to connect.
     * Default is server mode.
     * @return true if emulator is started in server mode
     */
    public boolean isServerMode() {
        return this.serverMode;
    }

    /**
     * Set the port number on which the emulator should
     * listen to debugger, or an new port number on which 
     * emulator should listen to debugger.
     */
    public void setKvmPort(int port) {
        this.kvmPort = port;
    }

    /**
     * Get the port number on which the emulator listens to
     * debugger.
     */
    public int getKvmPort() {
        return this.kvmPort;
    }    
    
    
    /**
     * Set the memory monitor view mode of emulator.
     * Memory monitor to work require debug mode in "server" mode
     */ 
    public void setMemoryMonitor(boolean memoryMonitor) {        
        this.memoryMonitor = memoryMonitor;
        
        // Turning the monitor off only clears the flag and leaves the debug settings it turned on.
        if (this.memoryMonitor) {
            
            // The monitor needs a suspended debug session in server mode, so all these modes are
            // forced together.
            setDebugMode(true);
            setServerMode(true);            
            setSuspendMode(true);
            setTransportType(DEFAULT_TRANSPORT_TYPE);
            
            SocketLocator sl = new SocketLocator();
            // findFreePort starts its search at 5055; the result must still fall within the range
            // checked by setDebuggingPort or that call throws.
            setDebuggingPort(sl.findFreePort(DEFAULT_KDP_PORT));
            setDebuggingHost("127.0.0.1");
        }
        
    }

    /**
     * Tells if emulator is started in memory monitor view mode
     * @return true if it's the case
     */
    public boolean isMemoryMonitor() {
        return this.memoryMonitor;
    }
    
    
    /**
     * Tells if emulator is started in suspend mode.
     * In suspend mode emulator waits for debugger before
     * starting application.
     * Default is not suspend mode.
     * @param suspendState true to start emulator in suspend state.
     */
    public void setSuspendMode(boolean suspendState) {
        this.suspendMode = suspendState;
    }

    /**
     * Tells if emulator is started in suspend mode.
     * @return true if emulator is started in suspend state.
     */
    public boolean isSuspendMode() {
        return this.suspendMode;
    }

    /**
     * Set the port number on which the debugger should
     * listen to emulator, or to which emulator should connect.
     */
    public void setDebuggingPort(int port) {
        // check the range of the port number
        if (port < 1024 || port >= 65536) {
            throw new IllegalArgumentException(
                    ToolkitResources.format(
                    "UEI_DEBUG_PORT_RANGE", port));
        }
        this.debuggingPort = port;
    }

    /**
     * Get the port number on which the debugger listens to
     * emulator.
     */
    public int getDebuggingPort() {
        return this.debuggingPort;
    }

    /**
     * Set the host with the debugger to which emulator should connect.
     */
    public void setDebuggingHost(String host) {
        this.debuggingHost = host;
    }

    /**
     * Get the host with the debugger to which emulator should connect.
     * @return Dotted ip address of a host where debugger works.
     */
    public String getDebuggingHost() {
        return this.debuggingHost;
    }

    /**
     * Set the flag telling if we need to start emulator 
     * in JAM mode.
     */
    public void setJamMode(boolean jamMode) {
        this.jamMode = jamMode;
    }
    
    /**
     * Ask if we need to starts the emulator in JAM mode.
     * @return true if we need to start emulator 
     * in JAM mode.
     */
    public boolean isJamMode() {
        return this.jamMode;
    }
    
    /**
     * Set the emulator AutotestMode.
     * 
     */
    public void setAutotestMode(boolean mode) {
        this.autotestMode = mode;
    }
    
    /**
     * Returns the autotest mode
     * @return true if the emulator runs in autotest mode
     */
    public boolean isAutotestMode() {
        return this.autotestMode;
    }

    /**
     * Set the JAD file path.
     * @param jadPath the JAD file path
     */
    public void setJadPath(String jadPath) {
        this.jadPath = jadPath;
    }
    
    /**
     * Get the JAD file path used by the "-descriptor" emulator option
     * @return the JAD file path
     */
    public String getJadPath() {
        return jadPath;
    }
    
    /**
     * Get the JAD file
     * @return the JAD(or JAR) file where the MIDlet attributes are defined
     */
    public File getJadFile() {
        // Throws NullPointerException if no JAD path has been set.
        return new File(this.jadPath);
    }

    /**
     * Set the heap size of the emulator.
     */
    public void setHeapSize(int heapSize) {
        this.heapSize = heapSize;
    }

    /**
     * Set transportType for emulator's debugging mode.
     * @param transport transport type: "dt_socket" or "dt_shmem".
     */
    public void setTransportType(String transport) {
        transportType = transport;
    }

    /**
     * Get transportType for emulator's debugging mode.
     * @return transport type: "dt_socket" or "dt_shmem".
     */
    public String getTransportType() {
        return transportType;
    }

    /**
     * Set the heap size of the emulator taking the shortcuts in account
     * (like 1024K or 1M).
     */
    public void setHeapSize(String size) throws NumberFormatException {
        // Suffixes are not case sensitive: "512k" becomes 512 * 1024 = 524288 and "2M" becomes
        // 2097152. Blank or non-numeric input throws NumberFormatException.
        size = size.toUpperCase();
        int multiplier = 1;
        if (size.endsWith("K")) {
            multiplier = 1024;
            size = size.substring(0, size.length()-1);
        } else if (size.endsWith("M")) {
            multiplier = 1024*1024;
            size = size.substring(0, size.length()-1);
        }
        int value = Integer.parseInt(size);
        // The product is not checked for overflow, so "4096M" wraps around to a negative int.
        setHeapSize(value * multiplier);
    }

        /**
     * Return the heap size of the emulator.
     * @return the heap size of the emulator or zero is not specified.
     */
    public int getHeapSize() {
        return heapSize;
    }

    /**
     * Add a Java system property definition to the emulator.
     * @param property the java system property definition in the form
     * "name=value".
     */
    public void addPropertyDefinition(String property) {
        propertyDefinitions.add(property);
    }

    /**
     * Return the emulator arguments as an array of strings.
     */
    public String[] getEmulatorArguments() {
        // Debug mode ignores the properties, class path, JAD and heap size; only the port is
        // passed on, and the rest is expected to reach the emulator by other means.
        if (isDebugMode()) {
            // in the debug mode we must return only one emulator argument: port
            // number on which it should listen to debugger.
            List lst = new ArrayList();
            String portStr = String.valueOf(getKvmPort());
            
            if (isMemoryMonitor()) {
                // With the memory monitor the port goes as a system property instead of the
                // -debugger flags.
                lst.add("-Dmemmonport=" + portStr);                
            } else {
                lst.add("-debugger");
                lst.add("-port");
                lst.add(portStr);                
            }
            return (String[])lst.toArray(new String[0]);
        } else {
            List lst = getEmulatorArgumentsList();
            return (String[])lst.toArray(new String[0]);
        }
    }

    /**
     * Return the emulator arguments.
     */
    public List<String> getEmulatorArgumentsList() {
        List lst = new ArrayList();
        
        for (Iterator i = propertyDefinitions.iterator(); i.hasNext(); ) {
            String property = (String)i.next();
            lst.add(property);
        }

        // getClassPath normalizes classPath, so the field read on the next line already holds the
        // fixed-up value.
        if (getClassPath() != null) {
            lst.add("-classpath");
            lst.add(classPath);
        }
        
        if (getJadPath() != null) {
            lst.add("-descriptor");
            lst.add(getJadFile().getAbsolutePath());
        }

        // A heap size of zero means unset, and the flag is left out.
        if (heapSize != 0) {
            lst.add("-heapsize");
            lst.add(String.valueOf(heapSize));
        }
        return lst;
    }

    /**
     * Returns the absolute class path.
     * 
     * @return the absolute class path or null if such is not known at the moment.
     */
    public String getAbsoluteClassPath() {
        if (classPath != null) {
            StringTokenizer st = 
                new StringTokenizer(classPath, File.pathSeparator);
            debug.println(2, "Making class path {0} absolute", classPath);
            // Recording the count here is what later allows isSingletonJar to decide; before the
            // first call it stays zero.
            classpathTokenCount = st.countTokens(); 
            debug.println(2, "The classpath contains {0} tokens", 
                    new Integer(classpathTokenCount).toString());
            String cp = "";            
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                File elem = new File(token);
                elem = elem.getAbsoluteFile();
                try {
                    elem = elem.getCanonicalFile();
                } catch (IOException ex) {
                    // When canonicalization fails, the absolute but non-canonical path is still
                    // used.
                    debug.println(1, "Cannot get a canonical path for {0}", elem);
                }
                if (cp.length() > 0) {
                    cp += File.pathSeparator;
                }
                // Example: "lib/a.jar:classes" becomes "/work/lib/a.jar:/work/classes" with the
                // working directory /work and ':' as separator; empty tokens are dropped by
                // StringTokenizer.
                cp += elem.toString();
            }
			debug.println(2, "Absolute class path is {0}", cp);
            return cp;
        }
        return null;
    }

    /**
     * Tells if the classPath is a simple path to just one specific .jar file.
     * Is used to shrink the classpath if needed.
     *
     * @return true if the classPath points to just a valid existing
     * .jar file.
     */
    public boolean isSingletonJar() {
        // A count of zero, meaning nothing has been tokenized yet, is treated as a single jar.
        if (classpathTokenCount == 0) {
            return true;
        }
        if (classpathTokenCount == 1) {
            // getAbsoluteClassPath throws NullPointerException here if classPath was cleared after
            // the count was set.
            if (getAbsoluteClassPath().endsWith(".jar") &&
                    new File(getAbsoluteClassPath()).isFile()) {
                return true;
            }
        }
        return false;
    }
        
    /**
     * Tries to guess the classpath information.
     *
     * @throws IllegalStateException if the JAD file cannot be parsed
     */
    public void fixClassPath() {
        if (classPath == null || 
            "".equals(classPath.trim())) {
            // A blank class path falls back to the one derived from the JAD; if there is no JAD
            // either, classPath becomes null.
            if (jadPath != null && !"".equals(jadPath.trim())) {
                try {
                    classPath = Executor.makeClassPath(
                            new StringBuffer(getJadPath()));
                } catch (IOException ex) {
                    // The IOException is wrapped in an unchecked exception because getClassPath,
                    // which calls this method, declares no exceptions.
                    throw new IllegalStateException(
                            "Error parsing Jad file.", ex);
                }
            } else {
                classPath = null;
            }
                    
        } else {
            classPath = getAbsoluteClassPath();
        }
            
    }
}
