package com.sun.kvem.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of a {@link SmartFileChooser}: shows the directories and the
 * files with the given extension, which is also the default extension added
 * to a name typed without one.
 */
public class ExtFileFilter extends FileFilter {

    private final String ext;

    private final String description;

    public ExtFileFilter(String ext, String description) {
        this.ext = ext;
        this.description = description;
    }

    public boolean accept(File f) {
        // The dot is added here and case is ignored on both sides, so ext is given without a dot:
        // "jar" accepts "A.JAR".
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultExt() {
        return ext;
    }
}
