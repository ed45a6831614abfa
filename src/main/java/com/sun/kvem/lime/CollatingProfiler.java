/*
 * Collects call counts and times per thread and per method from paired start and end
 * notifications, then prints two ranked tables. Each thread gets its own ThreadEntry, keyed by the
 * Thread object, which allows one timed call at a time. The end notification adds the elapsed
 * milliseconds, and their square, to that method's entry. writeReport merges the entries of all
 * threads by Method and sorts the merged list twice, once by call count and once by total time.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollatingProfiler implements Profiler
{
    /**
     * Per-thread state. inCall and lastCallStartTime describe the single call in progress, so a
     * thread cannot nest profiled calls.
     */
    private static class ThreadEntry
    {
        Map methodMap = new HashMap();
        long lastCallStartTime;
        boolean inCall = false;
    }
    
    private static class MethodEntry
    {
        Method method;
        int callCount = 0;
        int totalTime = 0;
        /**
         * Sum of the squared elapsed times, kept so writeList can derive a standard deviation
         * without storing each sample.
         */
        int totalSquaredTime = 0;
    }
    
    /**
     * Orders entries by descending call count; the subtraction is positive when b has more calls
     * than a.
     */
    private static Comparator countOrderer = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            MethodEntry ea = (MethodEntry)a;
            MethodEntry eb = (MethodEntry)b;
            return eb.callCount - ea.callCount;
        }
    };

    private static Comparator timeOrderer = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            MethodEntry ea = (MethodEntry)a;
            MethodEntry eb = (MethodEntry)b;
            return eb.totalTime - ea.totalTime;
        }
    };
    
    private Map threadMap = new HashMap();


    public synchronized void profileMethodCallStart(Method method, Object[] args)
    {
        Thread thread = Thread.currentThread();
        ThreadEntry threadEntry = (ThreadEntry)threadMap.get(thread);
        if (threadEntry == null)
        {   // no entry for this thread, make one
            threadEntry = new ThreadEntry();
            threadMap.put(thread, threadEntry);
        }
        
        // A second start before the matching end is a nested or unpaired call, which the single
        // start time cannot track, so it fails at once.
        if (threadEntry.inCall)
            throw new RuntimeException("Profiling call stack corrupted");
        
        threadEntry.inCall = true;
        threadEntry.lastCallStartTime = System.currentTimeMillis();
        
        // The method entry is created here with a zero count, so a report taken while the first
        // call is still open lists the method with count 0.
        MethodEntry methodEntry = (MethodEntry)threadEntry.methodMap.get(method);
        if (methodEntry == null)
        {   // no entry for this method, make one
            methodEntry = new MethodEntry();
            methodEntry.method = method;
            threadEntry.methodMap.put(method, methodEntry);
        }
    }
    
    public synchronized void profileMethodCallEnd(Method method, Object[] args)
    {
        Thread thread = Thread.currentThread();
        ThreadEntry threadEntry = (ThreadEntry)threadMap.get(thread);
        
        // An end must follow a start on the same thread; otherwise threadEntry is null or inCall
        // is false, and the call fails.
        if (! threadEntry.inCall)
            throw new RuntimeException("Profiling call stack corrupted");
        threadEntry.inCall = false;
        
        long startTime = threadEntry.lastCallStartTime;
        // Milliseconds since the matching start, narrowed to int to match the int totals below.
        int elapsed = (int)(System.currentTimeMillis() - startTime);
        
        MethodEntry methodEntry = (MethodEntry)threadEntry.methodMap.get(method);
        methodEntry.callCount++;
        methodEntry.totalTime += elapsed;
        methodEntry.totalSquaredTime += (elapsed * elapsed);
    }
    
    public void writeReport(PrintWriter out)
    {
        Map resultMap = new HashMap();
        
        for (Iterator i = threadMap.values().iterator(); i.hasNext();)
        {   // aggregate stats across all threads
            ThreadEntry threadEntry = (ThreadEntry)i.next();
            for (Iterator j = threadEntry.methodMap.values().iterator(); j.hasNext();)
            {
                MethodEntry e1 = (MethodEntry)j.next();
                Method method = e1.method;
                // The first thread's entry for a method becomes the merged entry, and later
                // threads' counts and times are added onto it.
                MethodEntry e2 = (MethodEntry)resultMap.get(method);
                if (e2 == null)
                { // no entry for this method yet, store and go to next method
                    resultMap.put(method, e1);
                    continue;
                }
                e2.callCount += e1.callCount;  // add call count and times
                e2.totalTime += e1.totalTime;
                e2.totalSquaredTime += e1.totalSquaredTime;
            }
        }
        
        List results = new ArrayList();
        results.addAll(resultMap.values());
        
        // sort by time then by call count (secondary ordering is the first applied)
        Collections.sort(results, timeOrderer); 
        // Collections.sort is stable, so sorting by time and then by count leaves methods with
        // equal counts in time order. For example, two methods with 5 calls each and totals of 100
        // and 300 ms list the 300 ms one first.
        Collections.sort(results, countOrderer);

        out.println("Calls in order of frequency");
        out.println("---------------------------");
        out.println("count     average/ms      total/ms  method");
        out.println("-----------------------------------------");

        // Pattern slots are 0 class name, 1 method name, 2 padded count, 3 padded total and 4
        // padded average, so each table only reorders the columns.
        writeList(results, out, "{2}  {4}  {3}  {0}.{1}");
        
        // sort by call count then by time (secondary ordering is the first applied)
        Collections.sort(results, countOrderer); 
        Collections.sort(results, timeOrderer);
        
        out.println("\n\nCalls in order of total time");
        out.println("----------------------------");
        out.println("total/ms     average/ms      count  method");
        out.println("------------------------------------------");
        
        writeList(results, out, "{3}  {4}  {2}  {0}.{1}");
    }
    
    private void writeList(List results, PrintWriter out, String pattern)
    {
        Object params[] = new Object[5];
        for (Iterator i = results.iterator(); i.hasNext();)
        {
            MethodEntry entry = (MethodEntry)i.next();
            params[0] = entry.method.getDeclaringClass().getName();
            params[1] = entry.method.getName();
            params[2] = pad(String.valueOf(entry.callCount), 5);
            params[3] = pad(String.valueOf(entry.totalTime), 8);
            // A zero count occurs only for a method whose first call has not ended yet; dividing
            // would give NaN, so the average shows as N/A.
            if (entry.callCount == 0)
            {
                params[4] = "N/A";
            }
            else
            {   // calculate average time per call and standard deviation
                double mean = ((double)entry.totalTime) / ((double)entry.callCount);
                double meanSquare = ((double)entry.totalSquaredTime) / ((double)entry.callCount);
                // The deviation is the square root of the mean square minus the squared mean. For
                // example, calls of 10 and 30 ms give total 40 and squared total 1000, so mean 20,
                // mean square 500 and deviation 10, printed as 20.00 ± 10.00.
                double standardDeviation = Math.sqrt(meanSquare - (mean * mean));
                String s;
                
                if (standardDeviation == 0.0)
                {   // padded to the same width as the format with deviation
                    s = MessageFormat.format("{0,number,###0.00}       ", 
                                             new Double(mean));
                }
                else
                {
                    s = MessageFormat.format("{0,number,###0.00} \u00b1 {1,number,###0.00}", 
                                             new Double(mean), 
                                             new Double(standardDeviation));
                }
                
                params[4] = pad(s, 17);
            }
            out.println(MessageFormat.format(pattern, params));
        }
    }
    
    /**
     * Left-pads with spaces to len characters to right-align columns; a longer string is returned
     * unchanged.
     */
    String pad(String s, int len)
    {
        while (s.length() < len)
            s = " " + s;
        return s;
    }
}
