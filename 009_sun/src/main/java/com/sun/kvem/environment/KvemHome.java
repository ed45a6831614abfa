package com.sun.kvem.environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

/**
 * Provides the location in the user's filesystem where KVEM
 * is installed.
 *
 * The location is taken from the system properties
 * <tt>emulator.home</tt> and <tt>emulator.lib</tt>; if
 * <tt>emulator.home</tt> is not set, it is derived from the
 * class path of this class.
 */
public class KvemHome {

    /**
     * Both end with a file separator after fixPath, so callers append names directly.
     */
    public static final String HOME;
    public static final String LIB;

    static {
        String emulator_home = System.getProperty("emulator.home");
        String emulator_lib  = System.getProperty("emulator.lib");

        // Searches the class path entries of this class's loader, and only when it is a
        // URLClassLoader. The first entry wins whose directory f holds "devices" and whose parent
        // holds "bin" and "lib". For example, "/opt/kit/lib/kit.jar" gives home "/opt/kit/" and
        // lib "/opt/kit/lib/".
        if (emulator_home == null) {
            // Can't figure out the emulator.home, try to derive it
            // from the class path entries of this class's class loader.
            ClassLoader cl = KvemHome.class.getClassLoader();
            if (cl instanceof URLClassLoader) {
                URLClassLoader ucl = (URLClassLoader)cl;
                URL[] urls = ucl.getURLs();
                for (int i = 0; i < urls.length; i++) {
                    URL url = urls[i];
                    String base;
                    File f;
                    if (url.getProtocol().equals("file")) {
                        try {
                            // Percent escapes are decoded, so "%20" becomes a space.
                            base = URLDecoder.decode(url.getFile().
                                                     replace('/',
                                                             File.separatorChar
                                                             ),
                                "UTF-8");
                            // The directory holding the class path entry
                            // is the lib directory, expected to contain
                            // a 'devices' directory.
                            f = new File(base).getParentFile();
                            File parent = f.getParentFile();
                            // The directory above it should contain
                            // a 'bin' and 'lib' dir.
                            if ((new File(parent, "bin")).exists() &&
                                (new File(parent, "lib")).exists() &&
                                (new File(f, "devices")).exists()) {
                                emulator_home = parent.toString();
                                emulator_lib  = f.toString();
                                break;
                            }
                        } catch (java.io.UnsupportedEncodingException e) {
                            // Skip this entry.
                        }
                    }
                }
            }

            // Ends the JVM during class initialization, so the first use of HOME or of ToolkitDirs
            // can terminate the process.
            if (emulator_home == null) {
                System.err.println(
                        "You must define the system property \"emulator.home\"");
                System.exit(1);
            }
        }

        // Written back so later System.getProperty reads see the normalized, separator-terminated
        // form. When emulator.home is given, emulator.lib must be given too, since fixPath(null)
        // throws.
        System.getProperties().setProperty ("emulator.home",
                                            fixPath(emulator_home));
        System.getProperties().setProperty ("emulator.lib",
                                            fixPath(emulator_lib));

        String userHome = System.getProperty ("user.home");
        if (userHome != null) {
            userHome = fixPath(userHome);
        }
        System.getProperties().setProperty ("user.home", userHome);

        HOME = System.getProperty("emulator.home");
        LIB  = System.getProperty("emulator.lib");
    }

    /**
     * Only "/.." followed by a separator is collapsed, and the scan restarts after each collapse.
     * A trailing "/.." or a name like "/..x" is kept.
     */
    private static String canonicalPath(String path) {
        String newPath =
            path.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        // flatten and remove any "/.." references

        {
            String slashDotDot = File.separator + "..";
            int n = -1;  // position of the last "/.." found

            while ( (n = newPath.indexOf(slashDotDot, n+1)) != -1) {
                String before = newPath.substring(0, n);
                String after  = newPath.substring(n + slashDotDot.length());

                if (after.trim().equals("") ||
                        (after.toCharArray()[0] != File.separatorChar)) {
                    // "/.." is not followed by a separator: keep it
                    before += slashDotDot;
                } else {
                    // point to previous '/'
                    int index = Math.max(before.lastIndexOf(File.separator), 0);
                    before = before.substring(0, index);

                    // restart the search from the beginning
                    n = -1;
                }
                newPath = before+after;
            }
        }


        // remove any "/." references

        {
            // "/." is removed only before a separator or at the end: "/a/./b" becomes "/a/b",
            // "/a/." becomes "/a", and "/a/.hidden" stays.
            String slashDot = File.separator + ".";

            int n = 0;
            while ( (n = newPath.indexOf(slashDot, n)) != -1) {
                int o = n + slashDot.length();
                // A "/." at the very end falls through and is removed.
                if (o == newPath.length()) {
                        }
                // must end at '/' or the end-of-line
                else if (newPath.toCharArray()[o] != File.separatorChar) {
                    n = o;
                    continue;
                }

                String before = newPath.substring(0, n);
                String after  = newPath.substring(n + slashDot.length());
                newPath = before+after;
            }
        }



        return newPath;
    }

    /**
     * A relative "kit" with working directory "/opt" becomes "/opt/kit/".
     */
    private static String fixPath(String path) {
        File f = new File(path);
        if (!f.isAbsolute()) {
            path = f.getAbsolutePath();
        }
        path = canonicalPath(path);
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }
}
