package com.sun.j2se.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A protocol handler of the J2SE-hosted connection framework: opens a connection by the URL
 * without its scheme.
 */
public interface ConnectionBaseInterface {

    /**
     * name is the URL after the scheme, for example the part after "btgoep:".
     */
    Connection openPrim(String name, int mode, boolean timeouts) throws IOException;
}
