package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPILevel;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.toolbar.ApiSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Convenience class to return information about MIDP and other APIs.
 */
public final class APIManager {

    //-------------------------------------------------------------------------
    // Private Class Data and Operators
    //-------------------------------------------------------------------------

    private static final Debug debug =
        Debug.create(APIManager.class);

    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------

    /**
     * Return whether the given jar file is trusted.
     */
    public static boolean isTrustedJar(String jarName) {
        // Any exception while loading, or no API loaded from the file, counts as not trusted.
        try {
            PluggableAPI api =
                PluggableAPI.loadFromFile(new File(jarName));
            if (api == null) {
                return false;
            } else {
                // flag 2: trusted
                return ((api.getLevel().getFlags() &
                        PluggableAPILevel.FLAG_PRIVILEGED_PACKAGES) != 0);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Return the classpath to be added to the class loader.
     */
    public static String getInternalClassPath() {
        PluggableAPIManager pluggableAPIManager =
            PluggableAPIManager.getInstance();

        StringBuffer sb = new StringBuffer();
        for (PluggableAPI api :
                 (List<PluggableAPI>) pluggableAPIManager.getPluggableAPIs()) {
            // flag 1: add to the core class path
            if ((api.getLevel().getFlags() &
                 PluggableAPILevel.FLAG_INTERNAL_CLASSPATH) == 0) {
                continue;
            }
            // A separator goes only between entries, never before the first or after the last.
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append(api.getFile().getAbsolutePath());
        }

        // This returns null, not an empty string, when no API has flag bit 1 set.
        return (sb.length() > 0) ? sb.toString() : null;
    }

    /**
     * Return an ArrayList of all the system packages.
     * Determined from the classfiles found
     * in the embedded jars from the jar path.
     */
    private static ArrayList systemPackages = null;
    /**
     * Synchronized so the list is built once. It is cached only when building succeeds; a failed
     * attempt leaves it null, so the next call tries again.
     */
    public static synchronized ArrayList getSystemPackages() {
        if (systemPackages != null) {
            return systemPackages;
        }
        TreeSet packages = new TreeSet();
        try {
            String[] apis = ApiSettings.getInstance().getAPIs()
                    .split(File.pathSeparator);
            for (int i = 0; i < apis.length; i++) {

                debug.println(1, "loading file {0}", apis[i]);

                // A jar that cannot be opened or read is logged and skipped, and the other jars
                // still count.
                try {
                    // Unzip all the jar files specified, and read in the
                    // stuff inside the jar.
                    ZipFile zf = new ZipFile(apis[i]);
                    Enumeration e = zf.entries();

                    while (e.hasMoreElements()) {
                        ZipEntry ze = (ZipEntry)e.nextElement();
                        String zeName = ze.getName();
                        if (!isClassEntry(ze))
                            continue;
                        // Example: "java/lang/String.class" becomes "java.lang.String.class", then
                        // "java.lang.String", then the package "java.lang".
                        zeName = zeName.replace('/', '.');
                        // 6 is the length of ".class". isClassEntry matches that suffix in any
                        // case, and the length is the same either way.
                        zeName = zeName.substring(0, zeName.length() - 6);
                        int lastDot = zeName.lastIndexOf('.');
                        if (lastDot < 0) {
                            // A class in the default package has no package to add.
                            continue;
                        }
                        zeName = zeName.substring
                            (0, lastDot);
                        // The TreeSet would drop duplicates anyway; this check limits the debug
                        // line to new packages.
                        if (packages.contains(zeName)) {
                            continue;
                        }
                        debug.println(2, "Adding entry = {0}", zeName);
                        packages.add(zeName);
                    }
                } catch (IOException e) {
                    debug.println(1, "Could process lib archive {0}", apis[i]);
                }
            }

            ArrayList arlist = new ArrayList();
            // The TreeSet iterates in sorted order, so a package comes right before its
            // subpackages, and only the top-most package of each run is kept. Example: "java.io",
            // "java.lang", "java.lang.ref" give "java.io", "java.lang".
            for (Iterator i = packages.iterator(); i.hasNext();) {
                String pkgName = (String)i.next();
                // Add the package to the array List if its the first one
                // or if the current package is not a sub-package of the
                // previous one added
                if (arlist.size() == 0 || !pkgName.startsWith
                    ((String)arlist.get(arlist.size() - 1))) {
                    arlist.add(pkgName);
                }
            }
            systemPackages = arlist;
        } catch (Throwable t) {
            // Catching Throwable (which catches all Errors
            // and Exceptions), so we can trap everything that
            // goes wrong here.
            debug.println(1, "unexpected exception in APIManager.getSystemPackages");
            debug.exception(1, t);
            systemPackages = null;
        }
        return systemPackages;
    }

    /**
     * Did the entry represent a usable class for the system packages ?
     */
    private static boolean isClassEntry(ZipEntry entry) {
        String name = entry.getName();
        debug.println(2, "Checking entry = {0}", name);
        String lower = name.toLowerCase();
        return lower.endsWith(".class");
    }

}
