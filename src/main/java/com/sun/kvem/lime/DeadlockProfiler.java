/*
 * Warns when a profiled call runs longer than a threshold, by pairing each calling thread with its
 * own watcher thread. The caller records the method on entry and clears it on exit, both under the
 * watcher's monitor followed by a notify. The watcher waits on that monitor and prints a warning
 * once a call has stayed open past the threshold, then a second line when the call ends.
 * writeReport prints nothing, because all output goes to standard output as calls happen.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;

public class DeadlockProfiler implements Profiler
{
    private ThreadLocal trackingThreads = new ThreadLocal();
    
    /**
     * Milliseconds a call may run before a warning; replaced by lime.profiler.threshold when that
     * property parses as a long.
     */
    private long threshold = 1000;
    
    public DeadlockProfiler()
    {   // get the deadlock threshold from the system property
        String thresholdProperty = System.getProperty("lime.profiler.threshold");
        if (thresholdProperty == null)
        {   // no property set, use default
            System.err.println("lime.profiler.threshold not defined, " +
                               "using default of " + threshold);
        }
        else
        {   // set threshold from property
            try
            {   // try to parse value
                this.threshold = Long.parseLong(thresholdProperty);
            }
            catch (NumberFormatException ex)
            {   // not a number, use default
                System.err.println("lime.profiler.threshold: " + thresholdProperty);
                System.err.println("Malformed threshold value,  using default of " +
                                   threshold);
            }
        }
        
    }

    public void profileMethodCallStart(Method method, Object[] args)
    {
        // The ThreadLocal gives each calling thread its own watcher, created and started on that
        // thread's first profiled call.
        TrackingThread thread = (TrackingThread)trackingThreads.get();
        if (thread == null)
        {
            // The watcher ends once this calling thread has ended.
            thread = new TrackingThread(this.threshold);
            trackingThreads.set(thread);
            thread.start();
        }
        thread.enter(method);
    }
    
    public void profileMethodCallEnd(Method method, Object[] args)
    {
        TrackingThread thread = (TrackingThread)trackingThreads.get();
        // Requires an earlier start on this thread, since only a start creates the watcher.
        thread.exit();
    }
    
    public void writeReport(PrintWriter out)
    {
    }
    
    private static class TrackingThread extends Thread
    {
        Method currentMethod;
        long threshold;
        /**
         * Set during construction, which runs on the calling thread, so this captures the profiled
         * thread rather than the watcher.
         */
        Thread caller = Thread.currentThread();
        
        TrackingThread(long threshold)
        {
            super("LIME Deadlock Profiler");
            this.threshold = threshold;
        }
        
        synchronized void enter(Method method)
        {
            this.currentMethod = method;
            notify();
        }
        
        synchronized void exit()
        {
            this.currentMethod = null;
            notify();
        }
        
        public synchronized void run()
        {
            // The watcher ends once the caller has died; while idle it rechecks this at least once
            // a second.
            while (caller.isAlive())
            {
                if (this.currentMethod == null)
                {   // not in a call, wait for a call to start, looking each second whether the
                    // calling thread has ended
                    try
                    {
                        wait(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        continue;    // ignore
                    }
                }
                else
                {   // in a call, so wait on exit
                    // Timing starts when the watcher sees the call. The inner loop waits again
                    // because wait may return early. With a threshold of 1000, a call that ends
                    // after 400 ms sets currentMethod to null, and the watcher goes back to
                    // idling.
                    long start = System.currentTimeMillis();
                    long end = start + this.threshold;
                    long now = start;

                    while (now < end && this.currentMethod != null)
                    {
                        try
                        {
                            wait(end - now);
                        }
                        catch (InterruptedException ex)
                        {
                            // ignore
                        }
                        now = System.currentTimeMillis();
                    }
                    if (this.currentMethod == null)
                    {   // call completed, carry on
                        continue;
                    }
                    
                    System.out.println("!!! Call to " + this.currentMethod +
                                       " has not completed after " + 
                                       (now - start) + "ms");
                    // Keeps the method for the completion message, because exit clears the field.
                    Method method = this.currentMethod;
                    
                    while (this.currentMethod != null)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException ex)
                        {
                            // ignore
                        }
                    }
                    
                    now = System.currentTimeMillis();
                    System.out.println("OK: Call to " + method
                            + " has finally completed after " + (now - start)
                            + "ms");
                }
            }
        }
    }
}
