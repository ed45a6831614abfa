package com.sun.midp.midlet;

/**
 * Stand-in for the MIDP scheduler of the device VM, which runs the MIDlets of one suite. The
 * device VM is not here, so no suite runs: getMIDletSuite answers null.
 */
public class Scheduler {

    private static final Scheduler scheduler = new Scheduler();

    public static Scheduler getScheduler() {
        return scheduler;
    }

    /** The suite whose MIDlets run now, or null. */
    public MIDletSuite getMIDletSuite() {
        return null;
    }
}
