/*
 * Builds one shared class loader over tools.jar, found in the lib directory of java.home's parent,
 * with the loader of Build as its parent.
 */
package com.sun.kvem.ktools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Creates a ClassLoader to load external Tools
 */
public class ToolLoader {
    public static final ClassLoader toolLoader;

    static {
        try {
            File javaHome = new File(System.getProperty("java.home"));
            // java.home usually points at a JDK's jre subdirectory, so the parent's lib holds
            // tools.jar.
            File lib = new File(javaHome.getParentFile(), "lib");
            File tools = new File(lib, "tools.jar");
            URL[] urls = { tools.toURL() };
            toolLoader =
                URLClassLoader.newInstance(urls, Build.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
