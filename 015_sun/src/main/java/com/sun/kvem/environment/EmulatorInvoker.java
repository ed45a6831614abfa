package com.sun.kvem.environment;

import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Runs an emulator setting a proper class loader.
 */
public class EmulatorInvoker {
    
    /**
     * The class object is cached in a static field on first use, so Class.forName runs at most
     * once.
     */
    private static final Debug debug = Debug.create(
            EmulatorInvoker.emulatorInvokerClass == null
                ? (EmulatorInvoker.emulatorInvokerClass = classForName("com.sun.kvem.environment.EmulatorInvoker"))
                : EmulatorInvoker.emulatorInvokerClass);
    
    private final DevicePropertyManager devices;
    Emulator emu;
    static Class emulatorInvokerClass;
    
    /**
     * Create a new EmulatorInvoker instance.
     */
    public EmulatorInvoker(DevicePropertyManager devices) {
        this.devices = devices;
    }
    
    /**
     * Run a new emulator.
     *
     * @param emulatorClassPath class path for the emulator, encoded as an array
     * of Strings.
     * @param className class name of an emulator class to instantiate.
     * @param emulatorArgs arguments to pass to the emulator.
     * @param props properties to pass to the emulator.
     * @param otherVM run the emulator in another virtual machine
     */
    public int runEmulator(String[] emulatorClassPath, String className,
            String[] emulatorArgs, Properties props, boolean otherVM)
            throws Exception {
        debug.println(1, otherVM ? "Run emulator {0} in new VM" : "Run emulator {0} in current VM", className);
        debug.println(1, "Class path = {0}", emulatorClassPath);
        debug.println(1, "argv = {0}", emulatorArgs);
        
        int ret;
        if (otherVM) {
            ret = runEmulatorOtherVM(emulatorClassPath, className, emulatorArgs, props);
        } else {
            ret = runEmulatorSameVM(emulatorClassPath, className, emulatorArgs, props);
        }
        return ret;
    }
    
    /**
     * Run an emulated MIDlet in a new virtual machine.
     */
    private int runEmulatorOtherVM(String[] emulatorClassPath, String className,
            String[] emulatorArgs, Properties props)
            throws Exception {
        
        JVM vm = new JVM();
        // Start the other VM with this class specifying the real class to invoke
        String[] argv = StringArrayUtils.prepend(className, emulatorArgs);
        // The child VM's main class is EmulatorInvoker itself. argv[0] carries the real emulator
        // class name for main to load.
        Process proc = vm.run(emulatorClassPath, (emulatorInvokerClass == null
                ? (emulatorInvokerClass = classForName("com.sun.kvem.environment.EmulatorInvoker"))
                : emulatorInvokerClass).getName(), argv, props);
        // Interrupts are ignored, so this call always blocks until the child process exits.
        for (;;) {
            try {
                proc.waitFor();
                break;
            } catch (InterruptedException ex) {
            }
        }
        return proc.exitValue();
    }
    
    /**
     * Construct a ClassLoader instance for looking for classes referred to in
     * a class path.
     */
    private ClassLoader makeClassLoader(String[] classPaths) throws MalformedURLException {
        URL[] urls = new URL[classPaths.length];
        for (int i = 0; i < classPaths.length; i++) {
            // Each class-path entry is treated as a local file path, never as a URL string.
            urls[i] = new File(classPaths[i]).toURL();
        }
        debug.println(1, "Emulator class path is {0}", urls);
        // The default parent is the system class loader. Classes it can see are loaded from there
        // before these URLs.
        URLClassLoader cl = new URLClassLoader(urls);
        return cl;
    }
    
    /**
     * Run an emulated MIDlet in the current virtual machine.
     */
    private int runEmulatorSameVM(String[] emulatorClassPath, String className,
            String[] emulatorArgs, Properties props)
            throws Exception {
        ClassLoader cl = makeClassLoader(emulatorClassPath);
        return runEmulatorImpl(cl, className, emulatorArgs, props);
    }
    
    /**
     * Implementation method: load the emulator class from the given class
     * loader and run it.
     */
    private int runEmulatorImpl(ClassLoader cl, String className, String[] emulatorArgs,
            Properties props)
            throws Exception {
        
        Class cls = cl.loadClass(className);

        // create a new instance and cast to the Emulator interface
        emu = (Emulator) cls.getConstructor().newInstance();
        // The instance is stored in emu before run is called, so terminateEmulator can reach it
        // while it runs.
        return emu.run(props, emulatorArgs);
    }
    
    public void terminateEmulator() {
        // This only affects an emulator in the same VM. An emulator started in another VM never
        // sets emu.
        if (emu != null) {
            try {
                ((ExternalEmulator) emu).terminate();
            } catch (ClassCastException ex) {
                // If emulator doesn't implement the ExternalEmulator
                // interface then we couldn't terminate it, sowe'll just
                // let it run.  It will die when our VM is killed.
            }
        }
    }
    
    /**
     * Main method run by the new emulator VM, to instantiate the class
     * specified in argv[0].
     */
    static void main(String[] argv) throws Exception {
        // In the child VM, the properties passed to JVM.run are read back from the system
        // properties.
        Properties props = System.getProperties();
        ClassLoader cl = (emulatorInvokerClass == null
                ? (emulatorInvokerClass = classForName("com.sun.kvem.environment.EmulatorInvoker"))
                : emulatorInvokerClass).getClassLoader();
        // argv[0] is the emulator class name and must be present. The remaining arguments go to
        // the emulator.
        String className = argv[0];
        String[] emulatorArgs = StringArrayUtils.subarray(argv, 1);
        try {
            // Set up device path property list
            DevicePropertyManager devices = new DevicePropertyManager(
                    new File(ToolkitDirs.DEVICES));
            
            new EmulatorInvoker(devices).
                   runEmulatorImpl(cl, className, emulatorArgs, props);
       } catch (Exception ex) {
            debug.exception(1, ex);
            Debug.warning("Could not start new emulator process:\n  " + ex);
            // Any failure exits with status 1. The exit value returned by the emulator is ignored,
            // and success always exits 0.
            System.exit(1);
        }
        System.exit(0);
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
