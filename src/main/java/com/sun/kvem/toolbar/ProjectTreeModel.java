/*
 * Presents a project directory as a three-level Swing tree: the project name string at the root,
 * three fixed labels under it mapped to the src, res and bin folders, and the files on disk below
 * those. Children are listed from disk on every call, so the tree follows the file system but
 * child indexes depend on listFiles order. The model listens to the main window: when the window
 * is activated and the recursive file count has changed, listeners are told the whole structure
 * changed. Code that adds or removes files can instead build and fire exact insert and remove
 * events.
 */
package com.sun.kvem.toolbar;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ProjectTreeModel extends WindowAdapter implements TreeModel {

        /**
         * The fire methods copy this list to an array first, so a listener can add or remove
         * itself during dispatch.
         */
        private Collection listeners = new ArrayList();

        /**
         * Order matches rootDirectories; getTheDirectory maps a label to the folder at the same
         * index.
         */
        private static final String[] ROOT_NAMES = new String[] {
            "Source Files", "Resources", "Binaries"};

        private File[] rootDirectories;

        /**
         * Recursive entry count from countFiles, compared on each window activation to detect
         * changes.
         */
        private int fileCount = -1;

        private File[] cache;

        private File cacheParent;

        private String projectName;

        /**
         * Only res is created when missing; a missing src or bin shows as an empty branch because
         * its listing is null. The model also registers itself as a listener on mainFrame.
         */
        public ProjectTreeModel(String projectName, JFrame mainFrame, File projectDirectory) {
            this.rootDirectories = new File[]{
                new File(projectDirectory, "src"),
                new File(projectDirectory, "res"),
                new File(projectDirectory, "bin")
            };
             if (!rootDirectories[1].exists()) {
                 rootDirectories[1].mkdir();
             }
            this.fileCount = countFiles();
            this.projectName = projectName;
            mainFrame.addWindowListener(this);
        }

        public Object getChild(Object parent, int index) {
            if (parent instanceof File) {
                return fastList((File)parent)[index];
            } else if (parent == projectName) {
                return ROOT_NAMES[index];
            } else {
                File directory = getTheDirectory((String)parent);
                return fastList(directory)[index];
            }
        }

        public int getChildCount(Object parent) {
            if (parent instanceof File) {
                return fastList((File) parent).length;
            } else if (parent == projectName) {
                return ROOT_NAMES.length;
            } else {
                File directory = getTheDirectory((String)parent);
                File[] files = fastList(directory);
                // A missing folder lists as null and counts as zero children.
                return files == null ? 0 : files.length;
            }
        }

        public File getTheDirectory(String parentFolderName) {
            for (int i=0; i < ROOT_NAMES.length; i++) {
                // Identity comparison: labels that came from ROOT_NAMES match, while an equal but
                // distinct string returns null.
                if (ROOT_NAMES[i] == parentFolderName) {
                    return rootDirectories[i];
                }
            }
            return null;
        }

        public int getIndexOfChild(Object parent, Object child) {
            // Re-lists the parent for each index tried, so one call costs one directory listing
            // per step; child must be among the parent's current children.
            int i = 0;
            Object ch = getChild(parent, i);
            while (!child.equals(ch)) {
                ch = getChild(parent, ++i);
            }
            return i;
        }

        public Object getRoot() {
            return projectName;
        }

        /**
         * No caching: every call asks the file system again, so indexes stay stable only while the
         * folder is unchanged.
         */
        private File[] fastList(File directory) {
            return directory.listFiles();
        }

        public boolean isLeaf(Object node) {
            // The root and label strings are never leaves, even when their folder is empty.
            return (node instanceof File) ? !((File)node).isDirectory() : false;
        }

        /**
         * Editing is not supported, so new values are ignored.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

        private int countFiles() {
            return countFiles(rootDirectories);
        }

        /**
         * Counts every entry, directories included, then recurses into directories; e.g. the three
         * roots, plus src holding two files, plus bin holding one folder with one file, give 3 + 2
         * + 1 + 1 = 7.
         */
        private int countFiles(File[] files) {
            int count = files.length;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    count += countFiles(files[i].listFiles());
                }
            }
            return count;
        }

        /**
         * Despite the name, this reports a structure change, so listeners reload the whole subtree
         * named in the event.
         */
        public void fireTreeNodeChange(TreeModelEvent e) {
            TreeModelListener[] aListeners = new TreeModelListener[listeners.size()];
            listeners.toArray(aListeners);
            for (int idx = 0; idx < aListeners.length; idx++) {
                aListeners[idx].treeStructureChanged(e);
            }
        }

        public void fireTreeNodeRemove(TreeModelEvent e) {
            TreeModelListener[] aListeners = new TreeModelListener[listeners.size()];
            listeners.toArray(aListeners);
            for (int idx = 0; idx < aListeners.length; idx++) {
                aListeners[idx].treeNodesRemoved(e);
            }
        }

        public void fireTreeNodeInsert(TreeModelEvent e) {
            TreeModelListener[] aListeners = new TreeModelListener[listeners.size()];
            listeners.toArray(aListeners);
            for (int idx = 0; idx < aListeners.length; idx++) {
                aListeners[idx].treeNodesInserted(e);
            }
        }

        /**
         * Must be built while the child is still on disk, since its index comes from the current
         * listing; the path needs at least a parent and a child. The event carries the parent
         * path, that index and the removed node.
         */
        public TreeModelEvent createRemoveEvent(TreePath path) {
            cacheParent = null;
            cache = null;
            Object[] objectPath = path.getPath();
            int index = getIndexOfChild(objectPath[objectPath.length-2], objectPath[objectPath.length-1]);
            Object[] parentPath = new Object[objectPath.length - 1];
            System.arraycopy(objectPath, 0, parentPath, 0, parentPath.length);
            return new TreeModelEvent(this, new TreePath(parentPath), new int[]{index}, new Object[]{path.getLastPathComponent()});
        }

        /**
         * New children are reported at the end: with 4 existing children and two new ones the
         * indices are 4 and 5, so the count must be taken before the new files appear in the
         * listing.
         */
        public TreeModelEvent createInsertEvent(TreePath path, Object[] child) {
            cacheParent = null;
            cache = null;
            int count = getChildCount(path.getLastPathComponent());
            int[] indices = new int[child.length];
            for (int ctr = 0; ctr < indices.length; ctr++) {
                indices[ctr] = count + ctr;
            }
            return new TreeModelEvent(this, path, indices, child);
        }

        // refreshes the whole tree when the number of project files changed while the window was inactive
        public void windowActivated(WindowEvent e) {
            int newCount = countFiles();
            // Only a changed count triggers a refresh, so a rename that keeps the count is not
            // picked up here.
            if (fileCount != newCount) {
                cacheParent = null;
                cache = null;
                fileCount = newCount;
                TreeModelListener[] aListeners = new TreeModelListener[listeners.size()];
                listeners.toArray(aListeners);
                for (int idx = 0; idx < aListeners.length; idx++) {
                    aListeners[idx].treeStructureChanged(new TreeModelEvent(this, new Object[]{projectName}));
                }
            }
        }
    }
