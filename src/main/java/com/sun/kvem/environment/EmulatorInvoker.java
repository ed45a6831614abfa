package com.sun.kvem.environment;

import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Functionality that allows an execution of an emulator. 
 */
public class EmulatorInvoker {
    private static final Debug debug = Debug.create(EmulatorInvoker.class);

    Emulator emu;

    /**
     * Create and run an emulator object in a new VM or same VM. 
     * A new emulator object will be created for each config.
     * @return int the exit status of the runed emulator
     */
    public int runEmulator(String[] classpath, String emuClassName,
                              String[] args, Properties props, 
                              boolean subprocess) 
            throws Exception {

        // Debug.println formats {0} with the array itself, not its elements.
        debug.println(1, subprocess ? "Run emulator {0} in new VM" : "Run emulator {0} in current VM", emuClassName);
        debug.println(1, "Class path = {0}", classpath);
        debug.println(1, "argv = {0}", args);


        if (subprocess) 
            return runEmulatorOtherVM(classpath, emuClassName, args, props);
        else
            return runEmulatorSameVM(classpath, emuClassName, args, props);
    }

    private int runEmulatorOtherVM(String[] classpath, 
            String emuClassName, String[] argv, Properties props) 
                throws Exception {
        // Start another JVM in which to run ourselves.
        JVM jvmExec = new JVM();

        // The child VM runs this class's main, which reads the emulator class name from argv[0]
        // and passes the rest on.
        String[] newargv = StringArrayUtils.prepend(emuClassName, argv);

        String pclass = EmulatorInvoker.class.getName();

        Process p = jvmExec.run(classpath, pclass, newargv, props);
        // Interrupts are ignored so the exit value is read only after the child has really exited.
        while (true) {
            try {
                p.waitFor();
                break;
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        return p.exitValue();

    }

    private ClassLoader makeClassLoader(String[] classpath) 
            throws MalformedURLException {
        // Convert the classpath entries to URLs

        URL[] cpURLs = new URL[classpath.length];
        for (int i = 0; i < classpath.length; i++) {
            cpURLs[i] = (new File(classpath[i])).toURL();
        }

        debug.println(1, "Emulator class path is {0}", cpURLs);

        // Parent is the system class loader, so classes it can see are found there before the
        // given classpath.
        return new URLClassLoader(cpURLs);
    }


    private int runEmulatorSameVM(String[] classpath, 
                                  String emuClassName,
                                  String[] argv, Properties props) 
                throws Exception {

        ClassLoader deviceLoader = makeClassLoader(classpath);
        return runEmulatorImpl(
            deviceLoader,
            emuClassName,
            argv,
            props);
    }

    /*
     * This runs a single instance of an emulator. Error handling
     * needs to be fixed so the caller can tell why the run failed
     */
    private int runEmulatorImpl(ClassLoader cl, String emuClassName,
                               String[] argv, Properties props) throws 
                                        Exception {

        Class emuc;
        Constructor emuConstructor;

        emuc = cl.loadClass(emuClassName);
        // The emulator class must have a public no-argument constructor and implement Emulator,
        // otherwise a reflection or cast exception reaches the caller.
        emuConstructor = emuc.getConstructor();
        emu = (Emulator)emuConstructor.newInstance();
        return emu.run(props, argv);

    }

    public void terminateEmulator() {
        // Only emulators run in this VM are recorded in emu; a subprocess emulator cannot be
        // stopped here. Non-ExternalEmulator instances are left running.
        if (emu != null) {
            try {
                ((ExternalEmulator)emu).terminate();
            } catch (ClassCastException cce) {
            }
        }
    }

    /**
     * Public, so the launcher can invoke it in the child VM. Exit code 1 means
     * the emulator could not start; otherwise the emulator's own exit status is returned.
     */
    public static void main(String[] argv) throws Exception {

        Properties  props = System.getProperties();
        ClassLoader cl = EmulatorInvoker.class.getClassLoader();

        String cname = argv[0];
        String[] cargs = StringArrayUtils.subarray(argv, 1);

        int status = 0;
        try {
            EmulatorInvoker ei = new EmulatorInvoker();
            status = ei.runEmulatorImpl(cl, cname, cargs, props);
        } catch (Exception e) {
            // Print the error message and no further information
            debug.exception(1, e);
            Debug.warning ("Could not start new emulator process:\n  " + e);
            System.exit(1);
        }
	
        System.exit(status);
    }
}
