/*
 * Collects timing for profiled method calls per thread and prints two ranked tables from it. Each
 * start call stamps the thread's clock and makes sure a MethodEntry exists for the method. The
 * matching end call adds one to the count, and adds the elapsed milliseconds and their square to
 * that entry. writeReport merges every thread's entries by Method, then sorts and formats them
 * twice, once by call count and once by total time. Start and end are synchronized on the
 * profiler, and each thread may have only one open call at a time.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollatingProfiler implements Profiler {
	
    /**
     * Orders entries by descending call count, since right minus left puts the larger count first.
     */
    private static Comparator countOrderer = new Comparator() {
	public int compare(Object left, Object right) {
	    MethodEntry l = (MethodEntry)left;
	    MethodEntry r = (MethodEntry)right;
	    return r.callCount - l.callCount;
	}
    };
	
    private static Comparator timeOrderer = new Comparator() {
	public int compare(Object left, Object right) {
	    MethodEntry l = (MethodEntry)left;
	    MethodEntry r = (MethodEntry)right;
	    return r.totalTime - l.totalTime;
	}
    };
    
    /**
     * Running totals for one method in one thread, all in whole milliseconds; writeList uses the
     * squared sum to derive the standard deviation.
     */
    private static class MethodEntry {
	Method method;
	int callCount = 0;
	int totalTime = 0;
	int totalSquaredTime = 0;
    }
	
    private static class ThreadEntry {
	Map methodMap = new HashMap();
	long lastCallStartTime;
	/**
	 * Set between a start and its end; a second start before the end throws, and so does an end
	 * while it is clear.
	 */
	boolean inCall = false;
    }
	
    private Map threadMap = new HashMap();
    
    public synchronized void profileMethodCallStart(Method m, Object args[]) {
	Thread t = Thread.currentThread();
	
	ThreadEntry te = (ThreadEntry)threadMap.get(t);
	if (te == null) {
	    te = new ThreadEntry();
	    threadMap.put(t, te);
	}
	
	if (te.inCall) {
	    throw new RuntimeException("Profiling call stack corrupted");
	}
	te.inCall = true;
	te.lastCallStartTime = System.currentTimeMillis();
	
	MethodEntry e = (MethodEntry)te.methodMap.get(m);
	if (e == null) {
	    e = new MethodEntry();
	    e.method = m;
	    te.methodMap.put(m, e);
	}
    }
	
    public synchronized void profileMethodCallEnd(Method m, Object args[]) {
	Thread t = Thread.currentThread();
	ThreadEntry te = (ThreadEntry)threadMap.get(t);
	if (!te.inCall) {
	    throw new RuntimeException("Profiling call stack corrupted");
	}
	te.inCall = false;
	long startTime = te.lastCallStartTime;
	int delta = (int)(System.currentTimeMillis() - startTime);
	MethodEntry e = (MethodEntry)te.methodMap.get(m);
	e.callCount++;
	e.totalTime += delta;
	e.totalSquaredTime += (delta * delta);
    }

    public void writeReport(PrintWriter out) {

	Map all = new HashMap();
	
	// The first entry seen for a method becomes the merged record, so totals from later threads
	// are added into that same object.
	for (Iterator i = threadMap.values().iterator(); i.hasNext(); ) {
	    ThreadEntry te = (ThreadEntry)i.next();
	    for (Iterator j = te.methodMap.values().iterator(); j.hasNext(); ) {
		MethodEntry e = (MethodEntry)j.next();
		MethodEntry e2 = (MethodEntry)all.get(e.method);
		if (e2 == null) {
		    all.put(e.method, e);
		} else {
		    e2.callCount += e.callCount;
		    e2.totalTime += e.totalTime;
		    e2.totalSquaredTime += e.totalSquaredTime;
		}
	    }
	}
	List l1 = new ArrayList();
	l1.addAll(all.values());
	// Collections.sort is stable, so sorting by time and then by count orders by count, with ties
	// kept in descending total time; the second pair of sorts swaps the roles.
	Collections.sort(l1, timeOrderer);
	Collections.sort(l1, countOrderer);
	out.println("Calls in order of frequency");
	out.println("---------------------------");
	out.println("count     average/ms      total/ms  method");
	out.println("-----------------------------------------");
	writeList(l1, out, "{2}  {4}  {3}  {0}.{1}");

	Collections.sort(l1, countOrderer);
	Collections.sort(l1, timeOrderer);
	out.println("\n\nCalls in order of total time");
	out.println("----------------------------");
	out.println("total/ms     average/ms      count  method");
	out.println("------------------------------------------");
	writeList(l1, out, "{3}  {4}  {2}  {0}.{1}");
    }
    
    private void writeList(List l, PrintWriter out, String format) {
	Object data[] = new Object[5];
	for (Iterator i = l.iterator(); i.hasNext(); ) {
	    MethodEntry e = (MethodEntry)i.next();
	    data[0] = e.method.getDeclaringClass().getName();
	    data[1] = e.method.getName();
	    data[2] = pad(String.valueOf(e.callCount), 5);
	    data[3] = pad(String.valueOf(e.totalTime), 8);
	    if (e.callCount == 0) {
		data[4] = "N/A";
	    } else {
		// average and standard deviation of the call time
		double avg = e.totalTime / (double)e.callCount;
		// Standard deviation is the square root of the mean square minus the squared mean. For
		// calls of 10 and 30 ms, avg is 20 and 1000/2 - 400 = 100, giving 20.00 ± 10.00.
		double x = (e.totalSquaredTime / (double)e.callCount);
		x -= (avg * avg);
		x = Math.sqrt(x);
		String s;
		// With no spread the ± part is left out, and trailing spaces keep the column close to the
		// same width.
		if (x == 0) {
		    s = MessageFormat.format(
			"{0,number,###0.00}       ", new Double(avg));
		} else {
		    s = MessageFormat.format(
			"{0,number,###0.00} \u00b1 {1,number,###0.00}", 
			new Double(avg), new Double(x));
		}
		data[4] = pad(s, 17);
	    }
	    out.println(MessageFormat.format(format, data));
	}
    }
	
    /**
     * Left-pads with spaces to at least count characters, so pad("42", 5) gives three spaces then
     * 42; longer strings pass through unchanged.
     */
    String pad(String aStr, int count) {
	String s = aStr;
	while (s.length() < count) {
	    s = " " + s;
	}
	return s;
    }
}
