package com.sonyericsson.sdkme.fileexplorer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the file explorer view: a drive, folder or file under a display name. Types: 0 a
 * drive, 10 a folder, 100 a file.
 */
public final class FileItem {

    private final FileItem parent;

    private final String name;

    private final String path;

    private final List children = new ArrayList();

    /**
     * 0 is the drive type, which the root items keep unless setType changes it.
     */
    private int type = 0;

    private boolean exists = true;

    /** Creates the item as the last child of parent (null for a root). */
    public FileItem(FileItem parent, String name, String path) {
        this.parent = parent;
        this.name = name;
        this.path = path;
        if (parent != null) {
            // Creating an item is enough to attach it, so loadChildren needs no explicit add.
            parent.children.add(this);
        }
    }

    public final FileItem getParent() {
        return parent;
    }

    public final String getPath() {
        return path;
    }

    public final File getFile() {
        return new File(path);
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setExists(boolean exists) {
        this.exists = exists;
    }

    public final FileItem[] getChildren() {
        return (FileItem[]) children.toArray(new FileItem[0]);
    }

    /**
     * Clearing the children lets the next loadChildren list the folder again.
     */
    public final void removeAllChildren() {
        children.clear();
    }

    /**
     * Lists a drive's or folder's folders and jar/jad files as children, once.
     */
    public final void loadChildren() {
        // A non-empty child list counts as already loaded. An empty folder is therefore listed
        // again on every call, and files are never listed.
        if (type == 100 || !children.isEmpty()) {
            return;
        }
        File[] files = getFile().listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read; the item then
        // stays without children.
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            // Lower-cased only for the extension test, so ".JAR" matches while the item keeps the
            // original name.
            String n = files[i].getName().toLowerCase();
            if (files[i].isDirectory() || n.endsWith(".jar") || n.endsWith(".jad")) {
                FileItem item = new FileItem(this, files[i].getName(), files[i].getAbsolutePath());
                item.setType(files[i].isDirectory() ? 10 : 100);
            }
        }
    }

    public final String toString() {
        return name;
    }
}
