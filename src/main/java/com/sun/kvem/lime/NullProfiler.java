/*
 * Profiler that records nothing; Lime.createProfiler falls back to it when the named profiler
 * cannot be created.
 */
package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;

public class NullProfiler implements Profiler {
    
    public void profileMethodCallStart(Method m, Object args[]) {
    }
    
    public void profileMethodCallEnd(Method m, Object args[]) {
    }

    public void writeReport(PrintWriter out) {
    }
}
