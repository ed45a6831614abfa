package com.sonyericsson.sdkme.favorites;

import com.sonyericsson.sdkme.common.DriveTypeChecker;
import com.sonyericsson.sdkme.fileexplorer.FileItem;
import com.sonyericsson.sdkme.fileexplorer.FileItemRootProvider;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;
import java.util.HashSet;

/**
 * Shows the favorites as root file items.
 */
public final class FavoritesRootProvider implements FileItemRootProvider {

    /**
     * Bit flags: 1 hides hidden files, 4 hides missing files, 2 shows only plain files, 8 always
     * shows drive roots.
     */
    private int filter;

    public FavoritesRootProvider(FavoritesList list, int displayFilter) {
        store = list;
        filter = displayFilter;
    }

    /**
     * Rebuilds the children of parent from the favorites list, one item per entry that passes the
     * filter.
     */
    public final void updateRoots(FileItem parent) {
        parent.removeAllChildren();

        FavoriteEntry[] entries = store.getEntries();

        // set of drive root paths
        File[] driveroots = File.listRoots();
        // Drive root paths collected once so each favorite can be checked against them by absolute
        // path.
        HashSet rootfiles = new HashSet();
        for (int i = 0; i < driveroots.length; i++) {
            rootfiles.add(driveroots[i].getAbsolutePath());
        }

        // iterate favorites, creating fileitem for each one shown
        for (int i = 0; i < entries.length; i++) {
            File rootfile = entries[i].getFile();
            String abspath = rootfile.getAbsolutePath();
            String displayName = entries[i].getDisplayName();

            // file or directory: is it mount root or actual file?
            boolean isRoot = false;
            // Type stays 0 when the path is neither file nor directory, e.g. a missing path; 100
            // marks a file and 10 a directory.
            int type = 0;
            if (rootfiles.contains(abspath)) {
                isRoot = true;
            }
            if (rootfile.isFile()) {
                type = 100;
            }
            if (rootfile.isDirectory()) {
                type = 10;
            }
            boolean exists = rootfile.exists();

            // check drive type for mounted drives
            try {
                // A favorite matching a drive root is renamed to its drive letter, e.g. a root
                // path starting with "C" becomes "C:".
                if (isRoot) {
                    // drive roots get drive letter as name
                    displayName = abspath.charAt(0) + ":";
                    // selected drive types, excluding A: and B:
                    if ((DriveTypeChecker.getDriveType(displayName.charAt(0)) == 3
                            || DriveTypeChecker.getDriveType(displayName.charAt(0)) == 4
                            || DriveTypeChecker.getDriveType(displayName.charAt(0)) == 2)
                            && !"A:".equals(displayName) && !"B:".equals(displayName)) {
                        // Accepted drive roots get type 0, the same type the default root provider
                        // gives drives.
                        type = 0;
                    }
                }
            } catch (Exception e) {
                SDKPlugin.getInstance().getAssistant().log("FileItem got exception: " + e, 0);
                // An entry whose drive check throws is skipped entirely rather than shown with
                // partial data.
                continue;
            }

            // decide if to show file/directory-item, according to type+filter
            boolean show = true;
            if ((filter & 1) == 1) {
                if (rootfile.isHidden()) show = false;
            }
            if ((filter & 4) == 4) {
                if (!exists) show = false;
            }
            if ((filter & 2) == 2) {
                // With bit 2 set, directories and drive roots are hidden, unless bit 8 brings
                // roots back below.
                if (type != 100) show = false;
            }

            // exception to filtering: drive roots are shown when filter bit 8 is set
            if (isRoot && (filter & 8) == 8) {
                show = true;
            }

            if (show) {
                // empty names fall back to the file path
                if ("".equals(displayName)) {
                    // Falls back to the full path of the file when the display name is empty.
                    displayName = "" + entries[i].getFile();
                }
                // The item is created with parent as its owner; the return value is only needed to
                // set type and exists.
                FileItem item = new FileItem(parent, displayName, abspath);
                item.setType(type);
                item.setExists(exists);
            }

        }
    }

    // list store being used as data-source
    private FavoritesList store;

}
