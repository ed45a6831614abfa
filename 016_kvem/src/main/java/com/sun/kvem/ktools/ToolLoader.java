package com.sun.kvem.ktools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Helper class. Provides the class loader used to load the internal tasks.
 * 
 */
public class ToolLoader {

    /**
     * Tool loader instance - a <code>URLClassLoader</code> over lib/tools.jar next to the Java home, with the proper parent.
     */
    public static final ClassLoader toolLoader;

    static {
        try {
            File javaHome = new File(System.getProperty("java.home")); //NOI18N
            // tools.jar is looked up under the parent of java.home, e.g. "/opt/jdk/jre" gives
            // "/opt/jdk/lib/tools.jar".
            URL tools = new File(new File(javaHome.getParentFile(), "lib"), "tools.jar").toURI().toURL(); //NOI18N
            // Build's loader is the parent, so loaded tools can see toolkit classes.
            toolLoader = URLClassLoader.newInstance(new URL[]{tools}, Build.class.getClassLoader());
        } catch (MalformedURLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
}
