/*
 * Prints how long each profiled call took as it ends, keeping the start time for each thread in a
 * synchronized map.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultProfiler implements Profiler
{
    Map callTimes = Collections.synchronizedMap(new HashMap());
    
    public void profileMethodCallStart(Method method, Object[] args)
    {
        Long start = new Long(System.currentTimeMillis());
        callTimes.put(Thread.currentThread(), start);
    }
    
    public void profileMethodCallEnd(Method method, Object[] args)
    {
        // Needs a start on the same thread first. A nested start overwrites the outer call's time,
        // so the outer call reports only the time since the inner start.
        long start = ((Long)callTimes.get(Thread.currentThread()))
                .longValue();
        
        long stop = System.currentTimeMillis();
        int elapsed = (int)(stop - start);
                
        String methodName = method.getName();
        String className = method.getDeclaringClass().getName();
        System.out.println("Called " + className + "." 
                + methodName + " in " + elapsed + "ms");
    }
    
    public void writeReport(PrintWriter out)
    {
    }
}
