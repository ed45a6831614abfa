package com.sun.kvem;

import com.sun.kvem.lime.NullProfiler;
import com.sun.kvem.lime.Profiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The LIME control interface.
 **/

public abstract class Lime {

    /**
     * Whether debugging is enabled for this implementation.
     **/
    protected static boolean debug = Boolean.getBoolean("lime.debug");

    /**
     * Whether this LIME implementation is synchronous.
     **/
    protected static boolean synchronous =
	 Boolean.getBoolean("lime.synchronous");

    /**
     * The profiler for this implementation.
     **/
    protected Profiler profiler = null;

    /**
     * The event queue lock.
     **/
    protected final Object lock = new Object();
    
    /**
     * Factory method to create the LIME implementation.
     * 
     * @return  the default LIME implementation to use or <code>null</code>.
     **/
    public static Lime createLime() {
	// The property lime.implementation may name any class with a public no-argument constructor;
	// it defaults to LimeImpl.
	String className = System.getProperty("lime.implementation", 
	    "com.sun.kvem.lime.LimeImpl");
	try {
	    Class c = Class.forName(className);
	    return (Lime)c.newInstance();
	} catch (Exception e) {
	    System.err.println(e);
	    System.err.println(
		"Cannot instantiate LIME implementation " + className + "'");
	    return null;
	}
    }

    /**
     * Create the profiler object named by system property lime.profiler.
     **/
    protected Lime() {
	// This runs before any subclass constructor body, so createProfiler sees subclass fields still
	// unset.
	profiler = createProfiler();
    }
    
    /**
     * The lime.profiler property picks the class. If it cannot be built, a NullProfiler is used,
     * so profiler is never null.
     */
    protected Profiler createProfiler() {
	String klassname = System.getProperty("lime.profiler", 
	    "com.sun.kvem.lime.NullProfiler");
	try {
	    Class c = Class.forName(klassname);
	    return (Profiler) c.newInstance();
	} catch (Exception e) {
	    System.err.println(e);
	    System.err.println(
		"Cannot instantiate LIME profiler " + klassname + "'");
	    return new NullProfiler();
	}
    }

    /**
     * Run the client with the supplied arguments and environment, using 
     * the current directory as the working directory.
     *
     * @param name the class name of the client to instantiate
     * @param argv the initial arguments to the client
     * @param environ the system environment (takes the place of environ() )
     * @return a Process object for controlling the new client
     **/
    public Process runClient(String name, String[] argv, String[] environ)
	 throws IOException {
	// Relative paths for the client resolve against the JVM's current directory.
	File wd = new File(System.getProperty("user.dir"));
	return runClient(name, argv, environ, wd);
    }

    /**
     * Run the client with the supplied arguments, environment and working
     * directory.
     *
     * @param name the class name of the client to instantiate
     * @param argv the initial arguments to the client
     * @param environ the system environment (takes the place of environ() )
     * @param wd the working directory for the new client
     * @return a Process object for controlling the new client
     **/
    public Process runClient(String name, String[] argv, String[] environ,
	    File wd) throws IOException {
	// The command is the client name followed by argv in order. A null argv makes Arrays.asList
	// throw before anything starts.
	List command = new ArrayList();
	command.add(name);
	command.addAll(Arrays.asList(argv));
	return runClient(new ProcessBuilder(command), environ, wd);
    }

    /**
     * Run the client described by the given process builder.
     *
     * @param builder the command and arguments of the client
     * @param environ the system environment (takes the place of environ() )
     * @param wd the working directory for the new client
     * @return a Process object for controlling the new client
     **/
    protected abstract Process runClient(ProcessBuilder builder,
	String[] environ, File wd) throws IOException;

    public abstract void incrementEventCount();
    
    /**
     * Disconnect this LIME implementation.
     **/
    public abstract void disconnect();

    /**
     * Returns the event queue lock.
     **/
    public Object getLock() {
	return lock;
    }

    /**
     * Stands in for a real child process. The native run is expected to set result when it ends;
     * until then exitValue throws NullPointerException.
     */
    protected class FakeProcess extends Process implements Runnable {
        volatile Integer result;
        public FakeProcess() {
            // The native library must be loaded before the thread starts, or run has no native
            // body to bind to.
            System.loadLibrary("zayit");
            (new Thread(this)).start();
        }
        public native void run();
        public void destroy() {}
        public int exitValue() {
            return result.intValue();
        }
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(new byte[0]);
        }
        public InputStream getInputStream() {
            return new ByteArrayInputStream(new byte[0]);
        }
        /**
         * No input can be fed to this process; callers must not write to it.
         */
        public OutputStream getOutputStream() {
            return null;
        }
        /**
         * Polls once a second rather than waiting on a monitor, so it may return up to a second
         * after result is set. Interrupts are swallowed.
         */
        public int waitFor() {
            while (result == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
            return result.intValue();
        }
    }
}
