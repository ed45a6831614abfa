/*
 * Warns on standard output when a profiled call runs longer than a threshold in milliseconds, read
 * from lime.profiler.threshold with a default of 1000. Each calling thread gets its own watcher
 * thread, which is created and started on the thread's first profiled call and kept in a
 * ThreadLocal. Start and end only set or clear the watcher's current method and notify it.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;

public class DeadlockProfiler implements Profiler {
    
    /**
     * One watcher thread per calling thread. It ends once the calling thread has ended.
     */
    private static class TrackingThread extends Thread {
	Method currentMethod;
	long threshold;
	/**
	 * Initialised on the thread that builds the watcher, which is the profiled caller, because
	 * profileMethodCallStart constructs it.
	 */
	Thread caller = Thread.currentThread();

	TrackingThread(long threshold) {
	    super("LIME Deadlock Profiler");
	    this.threshold = threshold;
	}
	
	synchronized void enter(Method m) {
	    currentMethod = m;
	    notify();
	}
	
	synchronized void exit() {
	    currentMethod = null;
	    notify();
	}
	
	/**
	 * Holding the monitor here works because wait releases it, which lets enter and exit run. With
	 * a threshold of 1000 and a call of 2500 ms, the warning prints after about 1000 ms and the OK
	 * line reports about 2500 ms.
	 */
	public synchronized void run() {
	    while (caller.isAlive()) {
		if (currentMethod == null) {
		    try {
			// Interrupts are ignored; the loop just checks the state, and each
			// second whether the caller has ended, again.
			wait(1000);
		    } catch (InterruptedException ex1) {
		    }
		    continue;
		}
		long time0 = System.currentTimeMillis();
		long timeout = time0 + threshold;
		long time1;
		while ((time1 = System.currentTimeMillis()) < timeout 
			&& currentMethod != null) {
		    try {
			wait(timeout - time1);
		    } catch (InterruptedException ex2) {
		    }
		}
		// The call ended within the threshold, so no message is printed.
		if (currentMethod == null) {
		    continue;
		}
		System.out.println("!!! Call to " + currentMethod + 
		    " has not completed after " + (time1 - time0) + "ms");
		Method pendingMethod = currentMethod;
		while (currentMethod != null) {
		    try {
			wait();
		    } catch (InterruptedException ex3) {
		    }
		}
		long time2 = System.currentTimeMillis();
		System.out.println("OK: Call to " + pendingMethod + 
		    " has finally completed after " + (time2 - time0) + "ms");
		
	    }
	}
    }
    
    private ThreadLocal trackingThreads = new ThreadLocal();
    private long threshold = 1000L;
    
    public DeadlockProfiler() {
	String property = System.getProperty("lime.profiler.threshold");
	if (property == null) {
	    System.err.println(
		"lime.profiler.threshold not defined, using default of " + 
		threshold);
	} else {
	    try {
		threshold = Long.parseLong(property);
	    } catch (NumberFormatException e) {
		System.err.println(
		    "lime.profiler.threshold: " + property);
		System.err.println("Malformed threshold value,  " +
		    "using default of " + threshold);
	    }
	}
    }
    
    public void profileMethodCallStart(Method m, Object args[]) {
	TrackingThread tt = (TrackingThread) trackingThreads.get();
	if (tt == null) {
	    tt = new TrackingThread(threshold);
	    trackingThreads.set(tt);
	    tt.start();
	}
	tt.enter(m);
    }
    
    public void profileMethodCallEnd(Method m, Object args[]) {
	((TrackingThread)trackingThreads.get()).exit();
    }

    public void writeReport(PrintWriter out) {
    }
}
