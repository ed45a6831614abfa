/*
 * Finds the HTTP proxy set in a Mozilla profile. It picks the per-user settings folder for the
 * current OS and hands it to the inherited recursive scan, which calls parse on the first prefs.js
 * it reaches. parse returns {host, port} when the proxy type is 1, a pair of empty literals
 * otherwise, or null on a localhost host or a read error. The scan turns these into an HTTP proxy,
 * NO_PROXY or null, and the result lands in the proxyCache field that getProxy checks.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.util.regex.Pattern;

public class MozillaProxyDiscovery
extends ProxyDiscovery
implements ProxySettingsParser
{
    private static final Debug debug = Debug.create(MozillaProxyDiscovery.class);

    /**
     * Matched against whole file names, so only a file named exactly prefs.js is parsed.
     */
    private static final Pattern prefsPattern = Pattern.compile("^prefs[.]js");

    private static final String WIN_SETTINGS_DIR = "Application Data\\Mozilla";
    private static final String UNIX_SETTINGS_DIR = ".mozilla";
    private static final String WINDOWS_PLATFORM = "windows";

    private static final String NETWORK_PROXY_TYPE = "\"network.proxy.type\"";
    private static final String NETWORK_PROXY_HTTP_PORT = "\"network.proxy.http_port\"";
    private static final String NETWORK_PROXY_HTTP = "\"network.proxy.http\"";

    // -- Methods

    @Override
    public Proxy findProxy() {
        String userhome = System.getProperty("user.home");
        String platform = System.getProperty("os.name");

        if (userhome == null || platform == null) {
            debug.println(3, "userhome or platform is null");
            return null;
        }

        String settingsDir;
        // Any os.name containing "windows", in any case, picks the Windows folder; every other
        // platform uses the dot-folder.
        if (platform.toLowerCase().contains(WINDOWS_PLATFORM)) {
            settingsDir = WIN_SETTINGS_DIR;
        } else {
            settingsDir = UNIX_SETTINGS_DIR;
        }

        File directory = new File(userhome + File.separator + settingsDir);
        if (!directory.exists()) {
            debug.println(3, "Settings dir doesn't exist: {0}", directory);
            return null;
        }

        proxyCache = scanSettingsForProxy(directory, prefsPattern, this);
        debug.println(3, "Found proxy: {0}", proxyCache);

        return proxyCache;
    }

    public String[] parse(File aFile) {
        BufferedReader in = null;
        String proxyType = null;
        String proxyHTTPAddress = null;
        String proxyHTTPPort = null;
        String[] retVal = null;

        try
        {
            in = new BufferedReader(new FileReader(aFile));
            String str;

            // the settings are evaluated once the proxy type is read or the file ends
            while (true) {
                // A null line means end of file and drops to the evaluation below.
                if (null != (str = in.readLine())) {
                    if (str.contains(NETWORK_PROXY_TYPE)) {
                        int begIndex = str.indexOf(',');
                        int endIndex = str.indexOf(')');
                        if (begIndex > -1 && endIndex > -1) {
                            // For user_pref("network.proxy.type", 1); the text between the first
                            // comma and the first closing parenthesis trims to "1". There is no
                            // continue here, so evaluation follows at once and address and port
                            // lines after this one are never read.
                            proxyType = str.substring(begIndex + 1, endIndex).trim();
                        } else {
                            continue;
                        }
                    } else {
                        if (str.contains(NETWORK_PROXY_HTTP_PORT)) {
                            int begIndex = str.indexOf(',');
                            int endIndex = str.indexOf(')');
                            if (begIndex > -1 && endIndex > -1) {
                                // A line ending in , 8080); yields "8080"; a line without both
                                // marks is skipped.
                                proxyHTTPPort = str.substring(begIndex + 1, endIndex).trim();
                            }
                            continue;
                        }

                        if (str.contains(NETWORK_PROXY_HTTP)) {
                            boolean insideQuote = false;
                            int lastQuote = 0;

                            // Scans backwards so the last quoted string, the value, is taken. In
                            // ("network.proxy.http", "host") the closing quote of "host" is seen
                            // first and kept as lastQuote, and the next quote ends the substring.
                            for (int i=str.length()-1; i>=0; i--) {
                                if (str.charAt(i) == '"') {
                                    if (insideQuote == true) {
                                        proxyHTTPAddress = str.substring(i + 1, lastQuote).trim();

                                        // A localhost entry yields no proxy at all
                                        if (proxyHTTPAddress.equals("127.0.0.1") ||
                                            proxyHTTPAddress.equals("localhost")) {
                                            return null;
                                        }
                                        break;
                                    } else {
                                        lastQuote = i;
                                        insideQuote = true;
                                    }
                                }
                            }
                        }
                        continue;
                    } // End else
                }

                // Type "1" returns the collected address and port, either of which may still be
                // null, which the scan maps to null. Any other type, or no type at all, gives the
                // empty pair that becomes NO_PROXY.
                if (proxyType != null && proxyType.equals("1")) {
                    retVal = new String[] { proxyHTTPAddress, proxyHTTPPort };
                    break;
                } else {
                    retVal = new String[] { "", "" };
                    break;
                }
            }
        } catch (IOException ex) {
            // On a read failure retVal stays null, which the scan treats as no result.
            debug.exception(3, ex);
        } finally {
                try {
                    if (in!=null) in.close();
                } catch (IOException ex) {
                }
        }

        return retVal;
    }
}
