package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for browser-specific proxy discovery; a found proxy, including NO_PROXY, is cached by
 * getProxy.
 */
public abstract class ProxyDiscovery {
    private static final Debug debug = Debug.create(ProxyDiscovery.class);
    private static final String EMPTY = "";

    Proxy proxyCache;

    public abstract Proxy findProxy();

    public Proxy getProxy() {
        // A null result is not remembered, so discovery runs again on every call until something
        // is found.
        if (proxyCache == null) {
            proxyCache = findProxy();
        }
        return proxyCache;
    }

    /**
     * Returns the proxy from the first matching settings file found depth-first, NO_PROXY when
     * that file has no proxy, or null.
     */
    Proxy scanSettingsForProxy(final File rootDir,
            final Pattern settingsPattern,
            final ProxySettingsParser parser) {
        try {
            Proxy proxy = null;

            if (rootDir == null || !rootDir.exists()) {
                debug.println(3, "root directory is invalid !");
                return null;
            }

            // first, search for settings files in this directory
            // (there should only be one settings file per directory)
            String[] files = rootDir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return matches(name, settingsPattern);
                }

            });

            // abort search as settings file found (look for proxy in this file)
            // parsing the settings file should return an non null HTTP "proxy" array
            // if a proxy entry was found and an empty array for non-proxy situations :
            // that is a valid "cached" proxy discovery !
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = new File(rootDir, files[i]);
                    String[] p = parser.parse(file);

                    // Only the first matching file in a directory is parsed; its result ends the
                    // search even when it is null.
                    if (p == null) {
                        return null;
                    } else if (p.length >= 2) {
                        String host = p[0];
                        String port = p[1];

                        if (host == null || port == null) {
                            return null;
                        } else if (host == EMPTY && port == EMPTY) {
                            return Proxy.NO_PROXY;
                        }

                        // A non-numeric port throws NumberFormatException, caught below as an
                        // IllegalArgumentException giving null.
                        int portNum = Integer.parseInt(port);
                        String addr = host;

                        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(addr, portNum));
                    }
                    return null;
                }
            }

            // look for other settings files in child directories
            // (aborts as soon as a proxy is found)
            File[] subDirs = rootDir.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }

            });

            if (subDirs == null) {
                return null;
            }

            boolean proxyFound = false;
            String[] remotes = null;

            // Subdirectories are visited in listing order and the first non-null proxy wins.
            for (int j = 0; j < subDirs.length && proxyFound == false; j++) {
                proxy = scanSettingsForProxy(subDirs[j], settingsPattern, parser);
                if (null != proxy) {
                    return proxy;
                }
            }

            return null;

        } catch (IllegalArgumentException e) {
            debug.exception(3, e);
            return null;
        } catch (SecurityException e) {
            debug.exception(3, e);
            return null;
        }
    }

    private boolean matches(String name, Pattern p) {
        Matcher m = p.matcher(name);
        return m.matches();
    }

}
