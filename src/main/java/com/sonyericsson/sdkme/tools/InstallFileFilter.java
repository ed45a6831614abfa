package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter showing directories, so the user can browse, and files whose extension matches
 * the given type.
 */
final class InstallFileFilter extends FileFilter {
    /** The filtered extension. */
    String extension;

    /**
     * Create a new file filter.
     * @param  owner the containing install dialog.
     * @param  ext   the filtered file extension.
     */
    public InstallFileFilter(final InstallDialog owner, final String ext) {
        extension = ext;
    }

    /**
     * Accept a file if it matches the filter.
     * @param  f  the potential file.
     * @return  true if the file is a directory or has the filtered extension.
     */
    public boolean accept(final File f) {
        if (f.isDirectory()) {
            return true;
        }
        // The extension may be null, for example with no dot in the name; such files are rejected.
        String ext = SdkUtil.getFileExtension(f);
        if (ext != null) {
            // The match ignores case, so "JAR" and "jar" are both accepted.
            if (ext.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The description for the filter.
     * @return  the filter description.
     */
    public String getDescription() {
        return "*." + extension;
    }
}
