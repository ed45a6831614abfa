/*
 * Builds Runnables that start the KVM debug proxy from a given class path, either inside this VM
 * through a dedicated class loader or as a separate Java process. create turns the debugging
 * options and a VM port into the proxy's argument list, and the returned KDPRunnable chooses the
 * mode each time it runs by reading the kdp.same.vm system property.
 */
package com.sun.kvem.environment;

import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class serves as a factory for Runnable objects associated with
 * KDP.  It knows where the KDP jar is located and knows about the
 * constants and logic.
 */
public class KDP {
    private final static Debug debug = Debug.create(KDP.class);
    private final File classPath;
    private static final String KDP_MAIN_CLASS = "kdp.KVMDebugProxy";
    private static final String SAME_VM_PROPERTY = "kdp.same.vm";

    public KDP(File classPath) {
        this.classPath = classPath;
    }

    /**
     * Create new a Runnable that will invoke KDP in either a new JVM
     * or in the same JVM.  Which method is used, is determined by 
     * a system property "kdp.same.vm".
     */
    public Runnable create(DebuggingOptions debugging, int port, String cp) {
        String debuggingPort = String.valueOf(debugging.getDebuggingPort());
        String[] debuggingArgs = debugging.isServerMode()
            ? new String[] { "-l", debuggingPort }
            : new String[] { "-debugger", debugging.getDebuggingHost(), debuggingPort };
        String[] argv = StringArrayUtils.concatenate(
            debuggingArgs,
            new String[] { "-p", "-r", "127.0.0.1", String.valueOf(port), "-cp", cp, 
                           "-v", System.getProperty("debug.kdp", "0") });
        return new KDPRunnable(argv);
    }

    /**
     * KDPRunnable supports running of the KDP in a separate JVM or in
     * the same JVM.
     */
    class KDPRunnable implements Runnable {

        final String[] argv;

        KDPRunnable(String[] argv) {
            this.argv = argv;
        }

        public void run() {
            // Boolean.getBoolean is true only when the property is set to "true", ignoring case,
            // so running in a new VM is the default.
            if (Boolean.getBoolean(SAME_VM_PROPERTY))
                runInSameVM();
            else
                runInNewVM();
        }

        void runInSameVM() {
            try {
                // give MIDP a chance to start
                try { Thread.sleep(2000); } catch (InterruptedException e) {}

                // The proxy class is loaded through a new URLClassLoader over classPath, so its
                // jar need not be on this VM's class path; the class needs a public no-argument
                // constructor, a parseArgs taking String[] and returning Boolean, and a go
                // returning Integer.
                URL urls[] = new URL[] { classPath.toURL() };
                ClassLoader cl = new URLClassLoader(urls);
                Class kvem = cl.loadClass(KDP_MAIN_CLASS);     // KVMDebugProxy

                Object kdp = kvem.newInstance();
                debug.println(1, "Running KDP with argv = {0}", this.argv);
                Method parseArgs =      // KVMDebugProxy.parseArgs
                    kvem.getMethod("parseArgs", new Class[] { String[].class });
                if (((Boolean) parseArgs.invoke(kdp, new Object[] { this.argv }))
                    .booleanValue()) {
                    Method go = kvem.getMethod("go");         // KVMDebugProxy.go
                    Integer i = (Integer) (go.invoke(kdp));
                    if (i.intValue() == 0)
                        debug.println(1, "KDP returned 0");
                    else
                        debug.println(1, "KDP returned {0}", i);
                } else {
                    debug.println(1, "KDP couldn't parse arguments");
                    System.err.println("Couldn't run the debugging proxy");
                }
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the proxy are unwrapped and printed with their stack
                // trace; any other failure, such as a missing class or method, only prints a short
                // message.
                e.getTargetException().printStackTrace(System.err);
            } catch (Exception e) {
                System.err.println("Couldn't run the debugging proxy");
                debug.println(1, "{0}", e);
            }
        }

        /**
         * The command is java from this VM's java.home, then -classpath with the proxy class path,
         * the proxy main class and argv. The method blocks until the proxy process exits, retrying
         * waitFor after interrupts, and is synchronized on this runnable so overlapping new-VM
         * runs of it execute one after another.
         */
        synchronized void runInNewVM() {
            String javaHome = System.getProperty("java.home");

            String javaPath = javaHome + File.separator + "bin" + File.separator + "java";

            String[] kdp = new String[] {
                "-classpath", KDP.this.classPath.toString(), KDP_MAIN_CLASS
            };

            List v = new ArrayList();
            v.add(javaPath);
            v.addAll(Arrays.asList(kdp));
            v.addAll(Arrays.asList(argv));

            String args[] = (String[]) v.toArray(new String[0]);
            debug.println(1, "Running KDP, argv = {0}", args);
            try {
                Process proxy = Runtime.getRuntime().exec(args);
                proxy = new ChildProcess(proxy);
                while (true) {
                    try {
                        int status = proxy.waitFor();
                        if (status == 0)
                            debug.println(1, "KDP returned 0");
                        else
                            debug.println(1, "KDP returned {0}", status);
                        break;
                    } catch (InterruptedException e) {}
                }

            } catch (IOException e) {
                System.err.println("Error starting a new Java process for KDP");
                e.printStackTrace();
            }
        }
    }
}
