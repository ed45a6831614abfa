/*
 * Derives the toolkit's fixed directory paths once, at class load, from the home and lib locations
 * in KvemHome; each path ends with a file separator, so a file name can be appended directly.
 */
package com.sun.kvem.environment;

import java.io.File;

/**
 * Provides a central repository for directories
 * used by KVEM.
 */
public class ToolkitDirs {
    public ToolkitDirs() {}

    public static final String HOME  = KvemHome.HOME;

    public static final String LIB   = KvemHome.LIB + File.separator;

    /**
     * HOME already ends with a separator, since KvemHome normalizes it that way, so plain
     * concatenation gives the bin directory under home.
     */
    public static final String BIN   = HOME + "bin" + File.separator;

    public static final String API   = HOME + "lib" + File.separator;

    public static final String APPS  = HOME + "apps" + File.separator;

    public static final String APPDB = HOME + "appdb" + File.separator;

    public static final String DEVICES = LIB + "devices" + File.separator;

    public static final String SESSION = HOME + "sessions" + File.separator;
}
