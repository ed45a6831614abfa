package com.sonyericsson.sdkme.fileexplorer;

/**
 * Gives the top items of the file explorer view: the drives, or the favorites.
 */
public interface FileItemRootProvider {

    /** Replaces the children of parent with the provider's root items. */
    void updateRoots(FileItem parent);
}
