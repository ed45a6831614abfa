package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

public class FileUtils {
    /** Debug class for printing messages to the logs */
    private static final Debug debug = Debug.create(FileUtils.class);

    /**
     * Recursively deletes a directory structure.
     *@param directoryToBeDeleted file object representing the directory
     *       that should be deleted.
     *@return <code>true</code> if the directory was successfully deleted.
     */
    public static boolean deleteDir(File directoryToBeDeleted ) {
        // File.delete removes only empty directories, so the contents are cleared first. deleteDir
        // and deleteDirIml call each other once per level of nesting.
        FileUtils.deleteDirIml(directoryToBeDeleted);

        boolean exist = false;

        try {
            // The result of delete is ignored. Success is judged only by whether a directory still
            // exists at the path afterwards.
            directoryToBeDeleted.delete();
            exist = directoryToBeDeleted.isDirectory();
        } catch (SecurityException sec) {
            sec.printStackTrace();
        }

        return !exist;
    }

    /**
     * Helper function for deleteDir
     *
     *@param directoryToBeDeleted file object represengint the directory
     *       whose contents need to be deleted.
     */
    private static void deleteDirIml(File directoryToBeDeleted ) {
        File filelist;

        if (directoryToBeDeleted.isDirectory()) {
            String files[] = directoryToBeDeleted.list();

            for (int i = 0; i < files.length; i++) {
                filelist = new File(directoryToBeDeleted,files[i]);

                if (filelist.isDirectory()) {
                    FileUtils.deleteDir(filelist);
                    // deleteDir has already removed the subdirectory if it could. This second
                    // delete just returns false when nothing is left.
                    filelist.delete();
                } else {
                    filelist.delete();
                }
            }
        } else {
            // A plain file passed in is deleted here, so deleteDir also accepts files.
            directoryToBeDeleted.delete();
        }
    }

    /**
     * Code for copying input to output.
     *@param src file input
     *@param dest file output
     *@exception IOException thrown if an error occurs while reading or
     *           writing data to files
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // Copies in 1024-byte chunks until read returns -1. An empty source yields an empty
            // destination, and an existing destination is truncated.
            byte[] buffer = new byte[1024];
            int read = 0;

            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);

            while ((read = fis.read(buffer)) > -1) {
                fos.write(buffer,0,read);
            }
        } catch (FileNotFoundException fnfe) {
            // Logged, then rethrown as a plain IOException whose message carries the original
            // exception text.
            debug.exception(1, fnfe);

            throw new IOException("File Not Found: " + fnfe);
        } finally {
            // The nested finally closes the output stream even when closing the input throws.
            try {
                if (fis != null) {
                    fis.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Copies given file to create temporary file. Temporary file will be
     * automatically deleted upon VM exit unless the "kvem.savetmp"
     * system property is set.
     *
     * @param file The file to copy.
     * @param prefix The prefix argument to use when generating
     *        the file's name.
     * @param suffix The suffix argument to use when generating
     *        the file's name.
     * @return The temporary file.
     * @exception IOException thrown if the file cannot be created or copied
     */
    public static File copyToTempFile(File file, String prefix, String suffix)
            throws IOException {

        // The temp file is created next to the source rather than in the system temp directory.
        // createTempFile rejects prefixes shorter than three characters.
        File tmpFile = File.createTempFile(prefix, suffix,
                file.getAbsoluteFile().getParentFile());

        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (!Boolean.getBoolean("kvem.savetmp")) {
            // delete on exit
            tmpFile.deleteOnExit();
        }

        copyFile(file, tmpFile);

        return tmpFile;
    }

    /**
     * Copies one directory into a new directory.
     *@param src source directory
     *@param dest destination directory
     *@exception IOException thrown if IO error occurs
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                // mkdir creates one level and its result is ignored, so the parent of dest must
                // already exist.
                dest.mkdir();
            }

            String list[] = src.list();
            for (int i = 0; i < list.length; i++) {
                File dest1 = new File(dest, list[i]);
                File src1 = new File(src, list[i]);
                copyDirectory(src1 , dest1);
            }
        } else {
            copyFile(src,dest);
        }
    }

    public static void copyDirectory(File src, File dest,
            ProgressListener progressListener) throws IOException {
        // The maximum counts the root plus every file and directory below it, one per ++progress
        // in the walk. A directory holding two files gives a maximum of 3 and statuses 1, 2, 3.
        progressListener.setMaximum(countFilesToCopy(src));
        FileUtils.copyDiretoryWithProgressInternal(src, dest, progressListener, 0);
        progressListener.done();
    }

    /**
     * Returns the updated counter so sibling entries continue the numbering after a subtree.
     */
    private static int copyDiretoryWithProgressInternal(File src, File dest,
            ProgressListener progressListener, int progress) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }

            progressListener.setStatus(dest.getName(), ++progress);

            String list[] = src.list();
            for (int i = 0; i < list.length; i++) {
                File dest1 = new File(dest, list[i]);
                File src1 = new File(src, list[i]);
                progress = copyDiretoryWithProgressInternal(src1, dest1,
                        progressListener, progress);
            }
        } else {
            progressListener.setStatus(dest.getName(), ++progress);
            copyFile(src,dest);
        }

        return progress;
    }

    /**
     * Counts total number of files under the given directory.
     *@param dir directory whose files needs to be counted
     *@return toal number of files and directories in the given directory
     */
    private static int countFilesToCopy(File dir) {
        // An explicit stack replaces recursion. Visiting order does not matter because only the
        // count is used.
        Stack<File> toProcess = new Stack<File>();
        int count = 0;

        toProcess.push(dir);

        while (!toProcess.empty()) {
            File current = toProcess.pop();
            count++;

            if (current.isDirectory()) {
                File[] list = current.listFiles();

                for (int i = 0; i < list.length; i++) {
                    toProcess.push(list[i]);
                }
            }
        }

        return count;
    }

    /**
     * INNER INTERFACE: Report progress of copying process.
     */
    public static interface ProgressListener {
        /**
         * Sets the maximum progress value.
         * @param max maximum progress value.
         */
        void setMaximum(int max);

        /**
         * Sets the status information of progress.
         * @param status status information
         * @param value progress value
         */
        void setStatus(String status, int value);

        /**
         * Completes the progress reporting.
         */
        void done();
    }
}
