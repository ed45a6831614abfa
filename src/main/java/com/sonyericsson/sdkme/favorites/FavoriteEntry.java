package com.sonyericsson.sdkme.favorites;

import java.io.File;

/**
 * A favorite entry, representing a file.
 * Simple entry that consists of file object plus an optional display name set explicitly.
 */
public final class FavoriteEntry {

    /**
     * Entry with no explicit name, so the display name is the file name.
     */
    public FavoriteEntry (File f) {
        this(f, null);
    }

    public FavoriteEntry (File f, String n) {
        file = f;
        name = n;
    }

    public static final FavoriteEntry fromPath(String absolutePath) {
        File f = new File(absolutePath);
        return new FavoriteEntry(f);
    }

    public final File getFile() {
        return file;
    }

    public final String getDisplayName() {
        if (name == null) {
            return file.getName();
        } else {
            return name;
        }
    }

    public final boolean equals(Object obj) {
        // Two entries are equal when their absolute paths match, whatever their display names, so
        // a set keeps at most one entry per path.
        if (!(obj instanceof FavoriteEntry) || obj == null) {
            return false;
        }
        // equality based on file, not optional name
        return (getFile().getAbsolutePath().equals(((FavoriteEntry)obj).getFile().getAbsolutePath()));
    }
    
    /**
     * Kept consistent with equals by hashing the same absolute path.
     */
    public final int hashCode() {
        return getFile().getAbsolutePath().hashCode();
    }

    public final String toString() {
        // Produces the "path|name" form that FavoritesList.load parses back.
        return getFile().getAbsolutePath() + "|" + getDisplayName();
    }

    // the entry is a file, the name (if null then filename)
    private File file;
    private String name;

}
