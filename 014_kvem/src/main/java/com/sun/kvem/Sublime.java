/*
 * Sublime links Java LIME methods to a native runtime loaded from the "sublime" library. runClient
 * builds the child's environment, hands a packed process id to the native side, starts a thread
 * running the native process() loop and waits on initLock until releaseInitLock is called, then
 * launches the child with SUBLIME_PROC_ID. Native requests enter through processRequest and go to
 * SublimeExecutorPool. disconnect stops the native loop, joins its thread and prints the profiler
 * report. setDeviceIdHolder must be called before runClient.
 */
package com.sun.kvem;

import com.sun.kvem.lime.Profiler;
import com.sun.kvem.sublime.SublimeExecutorPool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Sublime LIME runtime---receives requests from native runtime and calls
 * appropriate LIME methods.
 */
public class Sublime extends Lime {
    final static public Logger LOGGER = Logger.getLogger(Sublime.class);
    
    private static Object initLock = new Object();
    private static Profiler globalProfiler;
    
    private AtomicInteger deviceIdHolder;
    private int productUniqueId;
    private boolean connected;
    private Thread processThread;

    /**
     * Static, so the temp directory is shared by every instance.
     */
    private static String tempFilesDirectory; 
    
    public Sublime() {
        System.loadLibrary("sublime");
        // The static profiling hooks use the profiler of whichever instance was constructed last.
        globalProfiler = profiler;
    }
    
    public void setProductUniqueId(int productUniqueId) {
        this.productUniqueId = productUniqueId;
    }
    
    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }
    
    /**
     * Returns true if we're running under Windows, and false otherwise.
     *
     * @return True if running under Windows
     */
    public static boolean isWindows() {
        //Check the OS.
        Properties properties = System.getProperties();
        String osName = properties.getProperty("os.name");
	// Names shorter than seven characters cannot start with "windows", and this check also keeps
	// substring from throwing; "Linux" returns false and "Windows 10" returns true.
	if (osName.length() < 7) return false;
        return (osName.substring(0, 7).equalsIgnoreCase("windows"));
    }
    
    public static void processRequest(byte[] requestBuffer) {
        try {
            // An interruption is only printed to stderr, and the call then returns normally.
            SublimeExecutorPool.processRequest(requestBuffer);
        } catch (InterruptedException ie) {
            System.err.println("LIME call interrupted: " + ie);
        }
    }
    
    public static native void returnResult(byte[] requestBuffer);

    /**
     * Process sublime requests from core sublime runtime
     */
    public static native void process();
    
    /**
     * Stop core sublime runtime request-processing thread
     */
    public static native void stopProcess();
    
    public static native int getSublimeProcessId();
    public static native void setSublimeProcessId(int sublimeProcessId);
    public static native void setTempFilesDirectory(String tempFilesDirectory);
    
    public static void profileMethodCallStart(Method method, Object[] params) {
        globalProfiler.profileMethodCallStart(method, params);
    }
    
    public static void profileMethodCallEnd(Method method, Object[] params) {
        globalProfiler.profileMethodCallEnd(method, params);
    }
    
    public Process runClient(String command, String[] args, String[] env, File directory) throws IOException {
        ArrayList commandList = new ArrayList();
        commandList.add(command);
        commandList.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(commandList).directory(directory);
        Map environment = pb.environment();
        environment.put("LIME_TRACE", debug ? "1" : "0");
        environment.put("LIME_SYNCH", "1");
        
        // Outside Windows the child's working directory doubles as the temp directory: delete
        // removes it only if it is empty, mkdir recreates it, and the path goes to the native side
        // and to the child as LIME_TMP_DIR.
        if (!isWindows()) {
            File tempFilesParentDirectory = directory;
            tempFilesDirectory = tempFilesParentDirectory.getAbsolutePath();
            tempFilesParentDirectory.delete();
            
            File tmpFilesDir = new File(tempFilesDirectory);

            tmpFilesDir.mkdir();
            tempFilesDirectory = tmpFilesDir.getAbsolutePath();
            setTempFilesDirectory(tempFilesDirectory);
            environment.put("LIME_TMP_DIR", tmpFilesDir.getAbsolutePath());
        }
        
        if (env != null) {
            for (int i = 0; i < env.length; i++) {
                String envString = env[i];
                // Splitting at the first '=' turns "A=b=c" into key "A" and value "b=c"; entries
                // without '=' are skipped, and later entries override the defaults set above.
                int splitIndex = envString.indexOf("=");
                if (splitIndex != -1) {
                    String key = envString.substring(0, splitIndex);
                    String value = envString.substring(splitIndex + 1);
                    environment.put(key, value);
                }
            }
        }
        
        if (debug) {
            System.out.println("LIME: argv = " + commandList);
            System.out.println("LIME: env = " + environment);
            System.out.flush();
        }
        connected = true;
        // Packs the device id into bits 17 and up and the product id into bits 1 and up, leaving
        // bit 0 zero; device 2 and product 3 give 262144 | 6 = 262150.
        setSublimeProcessId(deviceIdHolder.get() << 17 | productUniqueId << 1);
        // The thread is started while initLock is held, so releaseInitLock cannot notify until
        // wait has released the monitor, and no wake-up is lost.
        synchronized (initLock) {
            processThread = new Thread(new Runnable() {
                public void run() {
                    process();
                }
            }, "Sublime process thread");
            processThread.start();
            try {
                initLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The id is read back from the native side after its loop has started and is passed to the
        // child.
        pb.environment().put("SUBLIME_PROC_ID", String.valueOf(getSublimeProcessId()));
        return pb.start();
    }
    
    /**
     * Synchronized, with the connected flag, so a repeat call does nothing.
     */
    public synchronized void disconnect() {
        if (connected) {
            if (debug) {
                System.out.println("LIME: disconnect");
            }
            stopProcess();
            try {
                // Waits for the native process() loop to return after stopProcess.
                processThread.join();
            } catch (InterruptedException e) {}
            OutputStreamWriter w = new OutputStreamWriter(System.out);
            PrintWriter pw = new PrintWriter(w);
            profiler.writeReport(pw);
            // Flushes without closing, so System.out stays open.
            pw.flush();
            connected = false;
        }
    }
    
    public Object getLock() {
        return lock;
    }

    public void incrementEventCount() {
    }

    public static void releaseInitLock() {
        synchronized(initLock) {
            // Wakes one thread waiting in runClient.
            initLock.notify();
        }
    }
}
