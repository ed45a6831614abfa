package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.DriveTypeChecker;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;

/**
 * Show list of available drive roots, excluding weird ones
 */
public class DefaultFileItemRootProvider implements FileItemRootProvider {

    /**
     * Adds an item for each accepted drive root.
     */
    public void updateRoots(FileItem parent) {
        // Children are rebuilt from scratch on every update.
        parent.removeAllChildren();

        File[] roots = File.listRoots();
        // Collects the accepted drive items by root index; a root that is not accepted leaves its
        // slot null.
        FileItem[] mounts = new FileItem[roots.length];

        // add file system roots
        for (int i = 0; i < roots.length; i++) {
            FileItem fi = null;
            try {
                String abspath = roots[i].getAbsolutePath();
                SDKPlugin.getInstance().getAssistant().log(abspath, 0);
                // Drive name is the first character of the root path followed by a colon, e.g.
                // "C:".
                String drivepath = abspath.charAt(0) + ":";
                // selected drive types, excluding A: and B:
                if ((DriveTypeChecker.getDriveType(drivepath.charAt(0)) == 3
                 || DriveTypeChecker.getDriveType(drivepath.charAt(0)) == 4
                 || DriveTypeChecker.getDriveType(drivepath.charAt(0)) == 2)
                 && !"A:".equals(drivepath) && !"B:".equals(drivepath)) {
                    // create FileItem for entry
                    fi = new FileItem(parent, drivepath, abspath);
                    // The FileItem constructor receives parent, so the item is created under it;
                    // drives get type 0.
                    fi.setType(0);
                    mounts[i] = fi;
                }
            } catch (Exception e) {
                // A root that throws is logged and skipped; the remaining roots are still
                // processed.
                SDKPlugin.getInstance().getAssistant().log("FileItem got exception: " + e, 0);
            }
        }

    }

}
