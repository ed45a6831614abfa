/*
 * Builds one shared class loader over the JDK's lib/tools.jar, with Build's loader as its parent,
 * so that classes from tools.jar can be loaded at run time.
 */
package com.sun.kvem.ktools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ToolLoader {

    public static final ClassLoader toolLoader;

    static {
        try {
            File f = new File(System.getProperty("java.home"));
            // The parent of java.home is used because, in a JDK, java.home points at its jre
            // subdirectory. The jar's existence is not checked here.
            f = new File(f.getParentFile(), "lib");
            f = new File(f, "tools.jar");

            URL url = f.toURL();
            toolLoader = URLClassLoader.newInstance(new URL[] { url }, Build.class.getClassLoader());
        }
        catch (MalformedURLException mue) {
            throw new ExceptionInInitializerError(mue);
        }
    }
}
