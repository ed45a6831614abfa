/*
 * Holds the port, root directory and host name for a server and builds them from command-line
 * style arguments. The static parser scans the array once and passes what it found to the
 * three-value constructor, and the copy constructor takes another instance's values.
 */
package com.sun.kvem.ktools.http;

import com.sun.kvem.environment.Debug;

import java.io.File;

/**
 * Used to configure the server with all the required metadata for the kind of
 * server that should be executed.
 *
 */
public class ServerConfiguration {
    private static final Debug debug = Debug.create(ServerConfiguration.class);
    public static final String DEFAULT_HOST = "localhost";
    /**
     * Sentinel meaning no port was given; parseFromArgsArray returns it when the array has no
     * -port.
     */
    public static final int NO_PORT_ASSIGNED = -1;

    private int port;
    private File rootDir;
    private String hostName;

    /**
     * Unrecognized arguments are ignored and a repeated option keeps its last value; e.g.
     * {"-port","8080","-host","h"} gives port 8080, host h and a null root dir.
     */
    public static ServerConfiguration parseFromArgsArray(String args[]) {
        int port = NO_PORT_ASSIGNED;
        String host = DEFAULT_HOST;
        File dir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                // Steps onto the value so it is not scanned as an option; a non-numeric value
                // throws NumberFormatException.
                i++;
                port = Integer.parseInt(args[i]);
                debug.println(1, "Port = {0}", port);
            } else if (args[i].equals("-https_port")) {
                // SecureServerConfiguration takes the HTTPS port; it is not the plain server's
                i++;
                debug.println(1, "HTTPS Port = {0}", args[i]);
            } else if (args[i].equals("-dir")) {
                dir = new File(args[i + 1]);
                debug.println(1, "Dir = {0}", dir);
            } else if (args[i].equals("-host")) {
                host = args[i + 1];
                debug.println(1, "Host = {0}", host);
            }
        }
        return new ServerConfiguration(port, dir, host);
    }

    public ServerConfiguration(int port, File rootDir, String host) {
        this.port = port;
        this.rootDir = rootDir;
        this.hostName = host;
    }

    public ServerConfiguration(ServerConfiguration sconf) {
        this.port = sconf.port;
        this.rootDir = sconf.rootDir;
        this.hostName = sconf.hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public File getRootDir() {
        return rootDir;
    }

    public void setHostName(String host) {
        this.hostName = host;
    }

    public void setPort(int port) {
        this.port = port;

    }

    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }
}
