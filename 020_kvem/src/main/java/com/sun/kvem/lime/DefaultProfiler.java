/*
 * Prints one line for each profiled call with its elapsed milliseconds, using a start time stored
 * per thread in callTimes; writeReport prints nothing.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DefaultProfiler implements Profiler {
	
    Map callTimes = new HashMap();
	
    public void profileMethodCallStart(Method m, Object args[]) {
	Long l = new Long(System.currentTimeMillis());
	callTimes.put(Thread.currentThread(), l);
    }
	
    public void profileMethodCallEnd(Method m, Object args[]) {
	// Relies on a start call from this same thread having stored its timestamp.
	long timestamp = ((Long)callTimes.get(Thread.currentThread())).longValue();
	int delta = (int)(System.currentTimeMillis() - timestamp);
	String methodName = m.getName();
	String className = m.getDeclaringClass().getName();
	System.out.println(
	    "Called " + className + "." + methodName + " in " + delta + "ms");
    }

    public void writeReport(PrintWriter out) {
    }
}
