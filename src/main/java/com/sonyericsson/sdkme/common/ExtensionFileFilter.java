package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileFilter;

final class ExtensionFileFilter implements FileFilter {
    /**
     * The template file name before its last dot, and the extension after it
     * (null if the name has no dot).
     */
    private String prefix;
    private String extension;

    public ExtensionFileFilter(String templateFileName) {
        File f = new File(templateFileName);
        String name = f.getName();
        // Only the last dot splits the name: "log.old.txt" gives prefix "log.old" and extension
        // "txt".
        int lpos = name.lastIndexOf('.');
        if (lpos != -1) {
            prefix = name.substring(0, lpos);
            extension = name.substring(lpos + 1);
        } else {
            prefix = name;
        }
    }

    /* Accept files that has the same name and extension */
    public final boolean accept(File f) {
        if (extension == null) {
            return f.getName().startsWith(prefix);
        } else {
            // Plain prefix and suffix checks: a template "log.txt" also accepts "log-20240101.txt"
            // and "logtxt", since the dot is not matched.
            if (f.getName().startsWith(prefix) && f.getName().endsWith(extension)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
