/*
 * Checks whether the running Java version is newer than 1.4 and reports the result either on
 * standard output or in a small INI-style file whose path is the first argument.
 */
package com.sun.kvem.environment;

import java.io.FileOutputStream;
import java.io.IOException;

public class JavaVersionTester {

    private static String iniFileName;

    /**
     * Returns false for any java.version starting with 1.0 through 1.4 and true otherwise, e.g.
     * "1.4.2_19" fails and "1.6.0" passes.
     */
    public static boolean test() {
        String versionString = System.getProperty("java.version");
        if (versionString.startsWith("1.0") ||
            versionString.startsWith("1.1") ||
            versionString.startsWith("1.2") ||
            versionString.startsWith("1.3") ||
            versionString.startsWith("1.4")) {
            return false;
        }
        return true;
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            iniFileName = args[0];
        } else {
            iniFileName = null;
        }

        if (test()) {
            pass(iniFileName);
        } else {
            fail(iniFileName);
        }
    }

    /**
     * On success the file records version=0 under a [JDK] section; without a file name, "Ok" is
     * printed instead.
     */
    private static void pass(String filename) {
        try {
            if (filename == null) {
                System.out.println("Ok");
            } else {
                FileOutputStream os = new FileOutputStream(filename);
                try {
                    os.write("[JDK]\nversion=0".getBytes());
                } finally {
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
                    
    /**
     * On failure the file records the actual java.version, e.g. version=1.4.2, and without a file
     * name "No" is printed.
     */
    private static void fail(String filename) {
        try {
            if (filename == null) {
                System.out.println("No");
            } else {
                FileOutputStream os = new FileOutputStream(filename);
                try {
                    os.write(("[JDK]\nversion=" + System.getProperty("java.version")).getBytes());
                } finally {
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
