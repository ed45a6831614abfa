package com.sun.kvem;

import com.sun.kvem.lime.NullProfiler;
import com.sun.kvem.lime.Profiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base for the bridge to a native client process; the concrete class is picked at run time by
 * createLime from the lime.implementation property.
 */
public abstract class Lime {
    protected static boolean debug 
        = Boolean.getBoolean("lime.debug");

    protected static boolean synchronous 
        = Boolean.getBoolean("lime.synchronous");

    protected Profiler profiler = null;

    protected Object lock = new Object(); 

    private static Lime lime = null;

    /**
     * Factory for Lime implementations.
     */
    public static Lime createLime() {
        // Defaults to Sublime, so that class needs a public no-argument constructor for reflection
        // to work.
        String impl 
            = System.getProperty("lime.implementation", 
                                 "com.sun.kvem.Sublime");
        try {
            return (Lime)Class.forName(impl).newInstance();
        } catch (Exception e) {
            System.err.println(e);
            System.err.println(
                    "Cannot instantiate LIME implementation " + impl + "'");
            // Callers must check for null; any failure to load or construct the class only prints
            // to stderr.
            return null;
        }
    }

    protected Lime() {
        // Runs inside the base constructor, so an overriding createProfiler sees subclass fields
        // before they are initialised.
        profiler = createProfiler();
    }

    protected Profiler createProfiler() {
        String profiler = System.getProperty("lime.profiler",
                                             "com.sun.kvem.lime.NullProfiler");
        try {
            return (Profiler)Class.forName(profiler).newInstance();
        } catch (Exception e) {
            System.err.println(e);
            System.err.println("Cannot instantiate LIME profiler " + profiler 
                    + "'");
            // A bad lime.profiler value falls back to profiling nothing rather than failing
            // construction.
            return new NullProfiler();
        }
    }


    /**
     * Run a client program.
     *
     * @param argv the command-line.
     * @return a Process object representing the running client process.
     */
    public Process runClient(String name, String[] argv) throws IOException {
        return runClient(name, argv, null);
    }

    /**
     * Run a client program.
     *
     * @param argv the command-line.
     * @param envp the environment.
     * @return a Process object representing the running client process.
     */
    public Process runClient(String name, String[] argv, String[] envp) 
        throws IOException 
    {
        // A null envp here is passed on unchanged to the four-argument form.
        return runClient(name, argv, envp,
                         new File(System.getProperty("user.dir")));
    }

    /**
     * Run a client program.
     *
     * @param argv the command-line.
     * @param envp the environment.
     * @param dir the working directory.
     * @return a Process object representing the running client process.
     */
    public abstract Process runClient(String name, String[] argv, String[] envp, 
                                      File dir) throws IOException;

    /**
     * Called when connection to the client is ending.
     */
    public abstract void disconnect();

    public abstract void incrementEventCount();

    /**
     * Returns the lock object to be used for this lime thread
     * By default, each lime thread has its own lock, but
     * certain implementations may force a globals lock
     */
    public Object getLock() {
	return lock;
    }


    protected class FakeProcess extends Process implements Runnable {

        volatile Integer result;
        List argv;

        public FakeProcess(List argv) {
            this.argv = argv;
            // The library is loaded before the thread starts, because run is native and needs it
            // bound first.
            System.loadLibrary("zayit");
            new Thread(this).start();
        }

        public native void run();

        public void destroy() {
        }

        public int exitValue()
        {
            // Throws NullPointerException if called before the native run has set result.
            return result.intValue();
        }

        public InputStream getErrorStream()
        {
            return new ByteArrayInputStream(new byte[0]);
        }

        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(new byte[0]);
        }

        public OutputStream getOutputStream()
        {
            // No stdin is offered; callers must handle a null stream.
            return null;
        }

        public int waitFor()
        {
            // Polls once a second, so waitFor can return up to a second after result is set, and
            // never returns if it stays null.
            while (result == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore interruptions and continue to wait
                }
            }
            return result.intValue();
        }
    }
}
