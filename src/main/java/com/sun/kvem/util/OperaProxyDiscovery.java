/*
 * Finds the HTTP proxy in an Opera profile. It scans the per-user .opera folder, and on Windows,
 * when that yields nothing, it falls back to a profile folder beside the Opera executable whose
 * path is read from the registry. Each scan goes through the inherited recursive search, which
 * calls parse on the first matching ini file. parse pairs the Use HTTP flag with the HTTP server
 * entry and returns {host, port}, an empty pair for a disabled proxy, or null. The base scan maps
 * these to an HTTP proxy, NO_PROXY or null, stored in proxyCache.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.util.regex.Pattern;

public class OperaProxyDiscovery extends ProxyDiscovery implements ProxySettingsParser {
    private static final Debug debug = Debug.create(OperaProxyDiscovery.class);

    private static final String WINDOWS_PLATFORM = "windows";
    private static final String LINUX_USER_SETTINGS_DIR = ".opera";
    private static final String OPERA_INSTALL_DIR_VALUE = "Last CommandLine";
    private static final String OPERA_REGISTRY_KEY = "Software\\Opera Software";
    private static final String WIN_GLOBAL_SETTINGS_DIR = "profile";
    private static final String WIN_USER_SETTINGS_DIR = ".opera";
    /**
     * Full-name match: "opera", any one character, then ".ini", as in opera6.ini.
     */
    private static final Pattern operaIniPattern = Pattern.compile("^opera.[.]ini");

    @Override
    public Proxy findProxy() {
        File directory = null;
        String platform;
        String userhome;

        userhome = System.getProperty("user.home");
        platform = System.getProperty("os.name");

        // Without a home folder neither search location can be built.
        if (userhome == null) {
            return proxyCache = null;
        }

        // A null os.name takes the non-Windows branch.
        if (platform != null &&
            platform.toLowerCase().contains(WINDOWS_PLATFORM) ) {
            // try user/.opera
            directory = new File(userhome + File.separator + WIN_USER_SETTINGS_DIR);
            if (!directory.exists()) {
                debug.println(3, "Cannot find settings file under: {0}", directory);
            } else {
                proxyCache = scanSettingsForProxy(directory, operaIniPattern, this);
            }

            // Only a null result triggers the fallback; NO_PROXY from the user folder is kept.
            if (proxyCache == null) {
                // try under Opera installation directory
                try {
                    // get installation dir.
                    debug.println(3, "Trying profile under Opera installation dir.");
                    final RegistryKey reg = RegistryKey.HKEY_CURRENT_USER(OPERA_REGISTRY_KEY);
                    if (reg == null) {
                        debug.println(3, "Registry: cannot find registry key {0}.", OPERA_REGISTRY_KEY);
                        proxyCache = null;
                        return proxyCache;
                    } else {
                        // The cast throws ClassCastException if the value is not a string. That
                        // exception, and the IllegalStateException raised when the native registry
                        // library failed to load, are both caught below and end as a null proxy.
                        final String str = (String) reg.getValue(OPERA_INSTALL_DIR_VALUE);
                        if (str == null) {
                            debug.println(3, "Registry: cannot find registry value {0}.", OPERA_INSTALL_DIR_VALUE);
                            proxyCache = null;
                            return proxyCache;
                        } else {
                            File installFile = new File(str);
                            // The stored command line is treated as a file path, so its parent is
                            // the install folder. For example, C:\Opera\opera.exe gives C:\Opera,
                            // and the profile folder below it is scanned.
                            final String installDir = installFile.getParent();
                            if (installDir == null) {
                                debug.println(3, "Installation dir is null !");
                                proxyCache = null;
                                return proxyCache;
                            } else {
                                File profileDir = new File(installDir + File.separator + WIN_GLOBAL_SETTINGS_DIR);
                                if (!profileDir.exists()) {
                                    debug.println(3, "Profile dir doesn't exist {0}.", profileDir.toString());
                                    proxyCache = null;
                                    return proxyCache;
                                } else {
                                    proxyCache = scanSettingsForProxy(profileDir, operaIniPattern, this);
                                }
                            }
                        }
                     }
                } catch (Exception e) {
                    debug.exception(3, e);
                    proxyCache = null;
                }
             }
        } else {
            // try user/.opera
            directory = new File(userhome + File.separator + LINUX_USER_SETTINGS_DIR);
            if (!directory.exists()) {
                debug.println(3, "Cannot find settings file under: {0}", directory);
            } else {
                proxyCache = scanSettingsForProxy(directory, operaIniPattern, this);
            }
        }
        debug.println(3, "Proxy found {0}.", proxyCache);

        return proxyCache;
    }

    public String[] parse(File iniFile) {
        String useHttp = null;
        String httpServer = null;
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(iniFile));
            String line;
            int indexStart;
            int indexStop;

            // Whichever of the two entries comes second decides the result, so the loop returns as
            // soon as both are seen; reaching end of file without both returns null.
            while (null != (line = in.readLine())) {
                // Use HTTP?
                indexStart = line.indexOf("Use HTTP");
                if (indexStart > -1) {
                    // skip "Use HTTPS" entries
                    if (line.charAt(indexStart + 8) == 'S') {
                        continue;
                    }
                    indexStop = line.indexOf("=", indexStart);
                    if (indexStop > -1) {
                        // Everything after the first = is the flag, e.g. Use HTTP=1 gives "1";
                        // only "1" counts as enabled.
                        useHttp = line.substring(indexStop + 1).trim();
                        if (httpServer != null) {
                            if (useHttp.equals("1")) {
                                return toStringArray(httpServer, ':');
                            } else {
                                return new String[] { "", "" };
                            }
                        }
                    }
                    continue;
                }
                // http server
                indexStart = line.indexOf("HTTP server");
                if (indexStart > -1) {
                    indexStop = line.indexOf("=", indexStart);
                    if (indexStop > -1) {
                        // E.g. HTTP server=proxy.host:3128 stores "proxy.host:3128", which is
                        // split later at the colon.
                        httpServer = line.substring(indexStop + 1).trim();
                        if (useHttp != null) {
                            if (useHttp.equals("1")) {
                                return toStringArray(httpServer, ':');
                            } else {
                                return new String[] { "", "" };
                            }
                        }
                        continue;
                    }
                }
            }
        } catch (IOException ex) {
            // A read error falls through to return null, which the scan treats as no result.
            ex.printStackTrace();
        } finally {
            try {
                if (in!=null) in.close();
            } catch (IOException ex) {
            }
        }
        return null;
    }

    /**
     * Splits at the first delimiter: "proxy.host:3128" gives {"proxy.host", "3128"}. A value with
     * no colon, or one starting with a colon, gives null, which the scan maps to no proxy.
     */
    private String[] toStringArray(String str, char delim) {
        if (str == null) {
            return null;
        }
        int point = str.indexOf(delim);
        if (point > 0) {
            return new String[]{str.substring(0, point), str.substring(point+1)};
        }
        return null;
    }

}
