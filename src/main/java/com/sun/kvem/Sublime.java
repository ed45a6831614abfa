package com.sun.kvem;

import com.sun.kvem.lime.Profiler;
import com.sun.kvem.sublime.SublimeExecutorPool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class controls the starting of the Sublime
 * process, and the mapping of native methods for C.
 */
public class Sublime extends Lime{

    private boolean connected = false;


    /**
     * Used to wait until the native process loop
     * signals that it has initialized.
     */
    private static Object initLock = new Object();

    /**
     * Static so the static profiling hooks called from native code can reach the profiler of the
     * most recently built instance.
     */
    private static Profiler globalProfiler;

    private static String tempFilesDirectory;


    /**
     * Loads the native sublime library from the
     * bin directory under kvem.home.
     */
    public Sublime(){

        //Load the JNI wrapper for sublime/zayit
        String kvemHome 
            = System.getProperty("kvem.home").replace('/', 
                                                      File.separatorChar);
        String libpath = new File(kvemHome, "bin").toString() 
            + File.separatorChar;
        // Library file name is sublime.dll on Windows and sublime.so elsewhere; kvem.home must be
        // set or replace throws NullPointerException.
        System.load(libpath + "sublime"
                + (isWindows() ? ".dll" : ".so"));

        globalProfiler = profiler;

    }

    public static boolean isWindows() {
        String OS = System.getProperties().getProperty("os.name");
        // Names shorter than seven characters cannot start with "windows"; the check also avoids
        // substring throwing.
        if(OS.length() < 7)return false;
        return OS.substring(0,7).equalsIgnoreCase("windows");
    }

    public static void processRequest(byte[] request) {
        try {
            SublimeExecutorPool.processRequest(request);
        } catch (InterruptedException e) {
            System.err.println("LIME call interrupted: " + e);
        }
    }

    /**
     * Native function to return a processed result.
     */
    public static native void returnResult(byte[] result);

    /**
     * Native main loop of the Sublime process.
     */
    public static native void process();

    /**
     * Returns the process ID of this process as seen
     * by the native library.
     */
    public static native int getSublimeProcessId();


    /**
     * Sets the location of the native LIME temporary files
     * directory.
     *
     * @param tempFilesDir
     */
    public static native void setTempFilesDirectory(String tempFilesDir);

    public static void profileMethodCallStart(Method method, Object[] args) {
        globalProfiler.profileMethodCallStart(method, args);
    }

    public static void profileMethodCallEnd(Method method, Object[] args) {
        globalProfiler.profileMethodCallEnd(method, args);
    }


    /**
     * Called from the native loop once it is ready; it wakes the single thread waiting in
     * runClient.
     */
    public static void releaseInitLock() {
        synchronized(initLock){
            initLock.notify();
        }
    }


    /**
     * Starts the native process loop, waits for it to
     * initialize and then executes the client.
     */
    public Process runClient( final String execString, String argv[], String[] envp, 
                              File dir) throws IOException {

        // Read a system property to determine whether or not
        // to include the trace flag.
        boolean trace = Boolean.getBoolean("lime.debug");

        // Create the new argv table that maps our arguments to
        // The LIME_TRACE flag.
        Vector argv2 = new Vector();

        argv2.add(execString);
        argv2.add("LIME_TRACE=" + (trace ? "1" : "0"));
        argv2.add("LIME_SYNCH=1");
        // The native process id is passed so the client can attach to this Sublime process.
        argv2.add("SUBLIME_PROC_ID=" + new Integer(getSublimeProcessId()).toString());

        if (!isWindows()) {
            // createTempFile reserves a unique name; the file is then deleted and a directory of
            // the same path is made in its place.
            File f = File.createTempFile("tmpFiles", "");
            tempFilesDirectory = f.getAbsolutePath();
            f.delete();
            f = new File(tempFilesDirectory);
            if (!f.mkdir()) {
                throw new IOException("Unable to create directory " + tempFilesDirectory);
            }
            tempFilesDirectory = f.getAbsolutePath();
            setTempFilesDirectory(tempFilesDirectory);

            // Add an extra parameter for the VM to read the LIME temporary files
            // directory.
            argv2.add(new String("LIME_TMP_DIR=" + f.getAbsolutePath()));
        }
                
        // Append all values from the current argv list to
        // our new argv table against which we'll make the
        // exec call.
        argv2.add("--");
        // Caller arguments follow the "--" marker, after the LIME settings.
        argv2.addAll(Arrays.asList(argv));

        if (trace) {
            System.out.println("LIME: argv = " + argv2);
            System.out.flush();
        }


        // Start thread for listening and servicing requests.
        connected = true;

        // The lock is held before the native thread starts, so a releaseInitLock from that thread
        // cannot notify before wait is entered; wait releases the lock.
        synchronized(initLock){
            try{

                // Now start the process.
                new Thread(new Runnable() {
                    public void run() {
                        process();

                    }
                    }).start();

                // Wait on the init lock for Sublime to signal that
                // it has initialized.
                initLock.wait();
            }
            catch(InterruptedException ex){
                ex.printStackTrace();
            }
        }

        // Copies element by element because toArray returns Object[], which cannot be cast to
        // String[].
        Object[] temp = argv2.toArray();
        String[] finalArgv = new String[argv2.size()];
        for (int i = 0; i < finalArgv.length; i++) {
            finalArgv[i] = (String)temp[i];
        }
        return Runtime.getRuntime().exec(finalArgv, envp, dir);
    }

    /**
     * Reports only once per connection; later calls do nothing until runClient connects again.
     */
    public synchronized void disconnect() {
        if (connected) {
            if (debug) {
                System.out.println("LIME: disconnect");
            }

            PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
            profiler.writeReport(pw);
            pw.flush();

            connected = false;
        }
    }


    public Object getLock() {
	return lock;
    }


    public void incrementEventCount()
    {
    }
}
