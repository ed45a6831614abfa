package com.sun.kvem.midp.policy;

/**
 * A text field input constraints policy interface.
 *
 */
public interface Policy {
    // constraint constants
    public static final int ANY = 0;
    public static final int EMAILADDR = 1;
    public static final int NUMERIC = 2;
    public static final int PHONENUMBER = 3;
    public static final int URL = 4;
    /**
     * A flag bit ORed onto a main constraint rather than a constraint of its own.
     */
    public static final int PASSWORD = 65536;

    boolean checkChar(char ch, int pos);
}
