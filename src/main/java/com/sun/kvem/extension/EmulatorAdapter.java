package com.sun.kvem.extension;

/**
 * An EmulatorAdapter class can be easilly sub-classed 
 * (overriding just the desired methods), in order to handle the
 *  desired events.
 */
public class EmulatorAdapter implements EmulatorListener
{

    /**
     * Every handler is empty, so a subclass overrides only the events it needs and the rest are
     * ignored.
     */
    public void sessionStarted(EmulatorEvent ev) {}
    public void sessionEnded(EmulatorEvent ev) {}
    public void executionStarted(EmulatorEvent ev) {}
    public void executionEnded(EmulatorEvent ev) {}
    public void midletStarted(EmulatorEvent ev) {}
    public void midletEnded(EmulatorEvent ev) {}

}
