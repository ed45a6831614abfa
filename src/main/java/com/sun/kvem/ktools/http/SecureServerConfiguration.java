/*
 * Builds an HTTPS server configuration from the same command-line arguments as the plain server,
 * taking the port from -https_port instead of -port, and supplies fixed keystore, key manager and
 * SSL protocol settings for it.
 */
package com.sun.kvem.ktools.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;

/**
 * A specialized ServerConfiguration for HTTPS 
 *
 */
public class SecureServerConfiguration extends ServerConfiguration {
    private static final Debug debug = Debug.create(SecureServerConfiguration.class);

    public SecureServerConfiguration(ServerConfiguration sconf) {
        super(sconf);
    }

    public static SecureServerConfiguration parseFromArgsArray(String args[])  {
        ServerConfiguration configuration = ServerConfiguration.parseFromArgsArray(args);
        // -port is the plain server's; without -https_port any free port is taken
        configuration.setPort(NO_PORT_ASSIGNED);
        // Each -https_port consumes the next argument and the last one wins; a missing value
        // throws ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-https_port")) {
                i++;
                configuration.setPort(Integer.parseInt(args[i]));
                debug.println(1, "HTTPS Port = {0}", configuration.getPort());
            }
        }
        return new SecureServerConfiguration(configuration);

    }

    public String getKeyStoreFormat() {
        return "JKS";
    }

    public String getKeyStoreProvider() {
        return "SUN";
    }


    /**
     * Read from the APPDB directory in the format and provider given by the two methods above.
     */
    public File getKeyStoreFile() {
        return new File(ToolkitDirs.APPDB,"serverkeystore.ks");
    }

    public char[] getKeyStorePassword() {
        return "password".toCharArray();
    }

    public String getKeyManagerAlgorithm() {
        return "SunX509";
    }


    public char[] getKeyPassword() {
        return "password".toCharArray();
    }
        
    public String getSSLProtocol() {
        return "SSLv3";
    }
}
