package com.sun.kvem.lime;

import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * Watches the bridge method calls that the LIME transport makes for the device VM; the class is
 * picked by the lime.profiler property (see Lime.createProfiler).
 */
public interface Profiler {

    /** Called just before the method is invoked with the given arguments. */
    public void profileMethodCallStart(Method method, Object[] args);

    /** Called when the method has returned or thrown. */
    public void profileMethodCallEnd(Method method, Object[] args);

    /** Writes what was gathered; called when the connection ends. */
    public void writeReport(PrintWriter out);
}
