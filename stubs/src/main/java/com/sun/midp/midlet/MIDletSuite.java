package com.sun.midp.midlet;

/**
 * Stand-in for the MIDP MIDlet suite of the device VM: the installed suite a MIDlet runs from.
 */
public interface MIDletSuite {

    /** The name the suite is stored under in the device's application database. */
    String getStorageName();
}
