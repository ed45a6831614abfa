/*
 * Watches profiled method calls and prints a warning when one runs longer than a threshold, then
 * another line when it finally returns. Each calling thread gets its own watcher thread, kept in a
 * ThreadLocal. The start hook records the method on the watcher and the end hook clears it, and
 * both wake the watcher, which times how long a method stays recorded.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Reports method calls that have not completed within a threshold time.
 */
public class DeadlockProfiler implements Profiler {
    private ThreadLocal trackingThreads = new ThreadLocal();
    private long threshold = 1000L;

    public DeadlockProfiler() {
        // The threshold is in milliseconds; a missing or unparsable property keeps the default of
        // 1000.
        String prop = System.getProperty("lime.profiler.threshold");
        if (prop == null) {
            System.err.println("lime.profiler.threshold not defined, using default of " + threshold);
        } else {
            try {
                threshold = Long.parseLong(prop);
            } catch (NumberFormatException e) {
                System.err.println("lime.profiler.threshold: " + prop);
                System.err.println("Malformed threshold value,  using default of " + threshold);
            }
        }
    }

    public void profileMethodCallStart(Method m, Object [] args) {
        TrackingThread trackingThread = (TrackingThread) trackingThreads.get();
        if (trackingThread == null) {
            // One watcher thread per calling thread, created lazily on its first call; it ends
            // once the calling thread has ended.
            trackingThread = new TrackingThread(threshold);
            trackingThreads.set(trackingThread);
            trackingThread.start();
        }
        trackingThread.enter(m);
    }

    /**
     * Must follow profileMethodCallStart on the same thread, since only that method creates the
     * watcher; otherwise get returns null.
     */
    public void profileMethodCallEnd(Method m, Object [] result) {
        TrackingThread trackingThread = (TrackingThread) trackingThreads.get();
        trackingThread.exit();
    }

    public void writeReport(PrintWriter out) {
        // dummy implementation
    }

    private static class TrackingThread extends Thread {
        Method currentMethod = null;
        long threshold = 0L;
        /**
         * Field initializers run in the constructing thread, which is the profiled caller, so run
         * stops once this thread has ended.
         */
        Thread caller = Thread.currentThread();

        TrackingThread(long _threshold) {
            super("LIME Deadlock Profiler");
            threshold = _threshold;
        }

        /**
         * Only one method is tracked at a time: a nested call replaces it, and any exit clears it.
         */
        synchronized void enter(Method m) {
            currentMethod = m;
            notify();
        }

        synchronized void exit() {
            currentMethod = null;
            notify();
        }

        /**
         * wait releases this monitor, so enter and exit can run while the watcher sleeps; the
         * one-second idle wait lets it notice that the caller has ended.
         */
        public synchronized void run() {
            while (caller.isAlive()) {
                if (currentMethod == null) {
                    try {
                        wait(1000);
                        // re-check currentMethod and the caller at the top of the loop
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                long startTime = System.currentTimeMillis();
                long endTime = startTime + threshold;
                long currentTime = startTime;
                while ((currentTime < endTime) && (currentMethod != null)) {
                    try {
                        // Remaining time is recomputed after each wake-up: with a 1000 ms
                        // threshold and a notify at 300 ms while a method is still set, it waits
                        // 700 ms more.
                        long timeoutLeft = endTime - currentTime;
                        wait(timeoutLeft);
                    } catch (InterruptedException e) {
                    }
                    currentTime = System.currentTimeMillis();
                }
                if (currentMethod != null) {
                    System.out.println("!!! Call to " + currentMethod + " has not completed after " + (currentTime - startTime) + "ms");
                    Method stuckMethod = currentMethod;
                    while (currentMethod != null) {
                        try {
                            // There is no timeout here, so it blocks until exit clears the method,
                            // then reports the total time since startTime.
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    long finallyResumedTime = System.currentTimeMillis();
                    System.out.println("OK: Call to " + stuckMethod + " has finally completed after " + (finallyResumedTime - startTime) + "ms");
                }
            }
        }
    }
}
