package com.sun.kvem.environment;

import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This class takes care about file locations.
 * It maps toolkit paths to writable per-user locations.
 */
public abstract class FileManager
{

    /**
     * Whether per-user copies of files are used.
     */
    public static final boolean MULTIUSER = true;
    
    /**
     * Name of the per-user subfolder that receives files whose relative path has no inner
     * directory part.
     */
    public static final String SETTINGS_FOLDER = ".settings";

    /**
     * All user settings are copied from here upon creation
     */
    public static final String TEMPLATE_FOLDER = KvemHome.HOME + "j2mewtk_template" + File.separator;

    /**
     * Shared by the outer class and both nested managers.
     */
    private static Debug debug = Debug.create(FileManager.class);
    
    /**
     * This is a utility method. The same as {@link #prepareWritableFile}, only it works with
     * directories, instead of files.
     * @param path Path representing a direcotry
     * @param attemptDefault whether the template directory content is copied
     * @return fixed path pointing into writable location
     */
    public static String prepareWritableDirecotry(String path, boolean attemptDefault)
    {
        // Delegates to the File overload, then guarantees a trailing separator so callers can
        // append names directly.
        File outputDir = FileManager.prepareWritableDirectory(new File(path), attemptDefault);
        String absolutePath = outputDir.getAbsolutePath();
        if (!absolutePath.endsWith(File.separator)) { absolutePath += File.separator; }
        return absolutePath;
    }
    
    /**
     * Routes through the lazily created singleton, so the template copy happens only on first
     * request.
     */
    public static File prepareWritableDirectory(File dir, boolean attemptDefault)
    {
        return getInstance().createWritableDirectory(dir, attemptDefault);
    }

    /**
     * Attempts to create a writable copy of a file from the template folder,
     * if possible and necessary. Otherwise it returns the name of the same file.
     *
     * @param path original path
     * @return fixed path pointing into writable location
     */
    public static String prepareWritableFile(String path) {
        return prepareWritableFile(path, true);
    }
    
    public static String prepareWritableFile(String path, boolean attemptDefault) {
        return prepareWritableFile(new File(path), attemptDefault).getAbsolutePath();
    }

    public static File prepareWritableFile(File path, boolean attemptDefault) {
        return getInstance().createWritableFile(path, attemptDefault);
    }

    private static FileManager manager = null;

    private static Object managerLock = new Object();
    
    /**
     * Lazily builds the singleton under managerLock; it is always a MultiUserFileManager, never
     * DefaultFileManager.
     */
    private static FileManager getInstance() {
        synchronized (managerLock) {
            if (manager == null) {
                debug.println(1, "Initializing manager.");
                debug.println(1, "Creating multiuser file manager.");
                manager = new MultiUserFileManager();
            }
        }
        // Reads manager outside the lock; safe only because it is never reset once set.
        debug.println(1, "Requested manager returned - " + manager);
        return manager;
    }

    protected FileManager() {}

    /**
     * Create a file that can be written.
     */
    public abstract File createWritableFile(File file, boolean attemptDefault);
    public abstract File createWritableDirectory(File file, boolean attemptDefault);
    
    /**
     * Identity mapping: every path is already treated as writable and nothing is copied.
     */
    protected static class DefaultFileManager extends FileManager {

        public File createWritableDirectory(File dir, boolean attemptDefault)
        {
            return dir;
        }
        
        public File createWritableFile(File path, boolean attemptDefault)
        {
            return path;
        }
        
    }

    /**
     * Maps toolkit paths under ToolkitDirs.HOME to copies under ToolkitDirs.USER_HOME, seeded from
     * TEMPLATE_FOLDER.
     */
    protected static class MultiUserFileManager extends FileManager {

        /**
         * File naming logic.
         * We append to each filename TEMPLATE_FOLDER in front of it - this tells
         * where is the source.
         * The file is copied in a place denoted by destinationPathForFile
         * @param path path of the file to make writable
         */
        public File createWritableFile(File path, boolean attemptDefault)
        {
            debug.println(2, "Requested file for " + path.getAbsolutePath());
            File destinationFile = destinationPathForFile(path);
            File sourceFile = sourcePathForFile(path);

            // An existing per-user copy always wins, so template changes never overwrite user
            // edits.
            if (destinationFile.exists()) {
                return destinationFile;
            }

            debug.println(1, "File " + sourceFile.getPath() + " will go into " +
                                    destinationFile.getPath());            

            File destinationDirectory = destinationFile.getParentFile();
            // mkdirs returns false when the directory already exists, so the exists check
            // separates that case from a real failure.
            if (!destinationDirectory.mkdirs() && !destinationDirectory.exists()) {
                throw new RuntimeException("Unable to create directory "
                    + destinationDirectory.getPath());
            }
            
            // With no template and attemptDefault false, nothing is created and the returned path
            // may not exist.
            if (sourceFile.exists())
                copyFile(sourceFile, destinationFile);
            else if (attemptDefault)
                createEmptyFile(destinationFile);
            
            return destinationFile;
        }
        
        public File createWritableDirectory(File dir, boolean attemptDefault)
        {
            debug.println(2, "Requested direcotory for " + dir.getAbsolutePath());
            File destination = destinationPathForDirectory(dir);
            File source = sourcePathForFile(dir);
            debug.println(3,"Found source " + source.getAbsolutePath());

            // An existing destination is returned as is, even when attemptDefault is true and the
            // template has newer content.
            if (destination.exists() ) {
                debug.println(1, "Destination " + destination.getPath() + " existst already.");
                return destination;
            }

            // Only copies when asked to; otherwise falls through and creates an empty directory
            // even if a template exists.
            if (source.exists() && attemptDefault) {
                debug.println(1, "Directory " + source.getPath() + " will go into " +
                                        destination.getPath());

                if (!source.isDirectory()) {
                    throw new IllegalArgumentException("Source is not a directory: "
                                                       + source.getAbsolutePath());
                }

                debug.println(2, "Creating deep copy of that diretory");
                // Result of mkdirs is not checked here; a failure surfaces from the copy instead.
                destination.mkdirs();
                FileManager.MultiUserFileManager.copyDirectoryContent(source, destination);
                return destination;
            }

            debug.println(1, "Directory " + source.getPath() + " does not exist. " 
                    + "Creating empty " + destination.getPath());
            destination.mkdirs();
            return destination;
        }
        
        /**
         * Converts the path to source path
         * i.e. /<home>/apps/.../<name>
         * to /<template_folder>/apps/.../<name>
         */
        private File sourcePathForFile(File sourcePath)
        {
            String sourceName = cutBasePath(sourcePath);
            debug.println(3, "Composing source from " + KvemHome.HOME 
                    + ", " + TEMPLATE_FOLDER + " and " + sourceName);
            
            // Example: "apps/Demo/x.jad" resolves to TEMPLATE_FOLDER + "apps/Demo/x.jad".
            return new File(TEMPLATE_FOLDER, sourceName);
        }

        /**
         * Creates an absolute path that represents the file that we must write to
         */
        public File destinationPathForFile(File sourcePath)
        {
            // Paths already inside the user home are used in place, avoiding a second mapping.
            if (isFileInHome(sourcePath)) { return sourcePath; }
            
            String sourceName = cutBasePath(sourcePath);

            // A separator strictly inside the name (not first, not last) means the file sits in a
            // subdirectory and keeps its tree; bare names go under SETTINGS_FOLDER. Example:
            // "apps/a.txt" maps to USER_HOME/apps/a.txt, "a.txt" to USER_HOME/.settings/a.txt.
            int first = sourceName.indexOf(File.separator);
            if ((first > 0 && first < sourceName.length() - 1)) {
                return new File(ToolkitDirs.USER_HOME 
                               + File.separator + sourceName);
            }
            else {
                return new File(ToolkitDirs.USER_HOME
                               + File.separator + SETTINGS_FOLDER + File.separator + sourceName);
            }
        }
        /**
         * Returns true if the file is located into the user-home
         */
        public boolean isFileInHome(File path)
        {
            File home = new File(ToolkitDirs.USER_HOME);

            // Plain string prefix test: a sibling directory sharing the same prefix also counts as
            // inside home.
            return path.getAbsolutePath().startsWith(home.getAbsolutePath());
        }

        /**
         * This just flips the argument passed to it into USER_HOME.
         */
        public File destinationPathForDirectory(File sourcePath)
        {
            // Unlike files, directories are never placed under SETTINGS_FOLDER.
            if (isFileInHome(sourcePath)) { return sourcePath; }

            String sourceName = cutBasePath(sourcePath);

            return new File(ToolkitDirs.USER_HOME + File.separator + sourceName);
        }

        /**
         * Returns a path (relative) to home from the argument.
         * No check is performed to make sure, that path coincides with the home folder
         */
        private String cutBasePath(File path)
        {
            String path_s = path.getPath();

            // Tries the raw HOME string first, then its absolute form, so relative and absolute
            // inputs both strip; a path under neither is returned unchanged apart from a leading
            // separator.
            if (path_s.startsWith(ToolkitDirs.HOME))
                path_s = path_s.substring(ToolkitDirs.HOME.length());
            else if (path_s.startsWith(new File(ToolkitDirs.HOME).getAbsolutePath()))
                path_s = path_s.substring(new File(ToolkitDirs.HOME).getAbsolutePath().length());
                
            // Drops the leading separator so File(parent, child) and string joins do not produce a
            // doubled separator.
            if (path_s.startsWith(File.separator))
                path_s = path_s.substring(File.separator.length());

            return path_s;
        }

        protected File createEmptyFile(File path) {
            try {
                // createNewFile returning false (file already there) is not treated as an error.
                path.createNewFile();
                return path;
            }
            catch (IOException e) {
                // Cleans up and informs the user before the RuntimeException propagates.
                handleError(path, e);
                throw new RuntimeException("Unable to create file.", e);
            }
        }
        
        /**
         * Removes any partial result, then shows a modal dialog; must run where a Swing dialog can
         * be shown.
         */
        private static void handleError(File file, Throwable e) {
            try {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        FileUtils.deleteDir(file);
                    } else {
                        file.delete();
                    }
                }
            } catch (Exception ex) { /* ignore */};

            Debug.warning("Unable to create " + file.getAbsolutePath() + ". Error: " + e.getMessage());

            JOptionPane.showMessageDialog(null,
                                           ToolkitResources.format(
                                               "UNABLE_TO_ACCESS_WORKDIR",
                                               new String[] { file.getPath(), ToolkitDirs.USER_HOME } ),
                                           ToolkitResources.getString("UNABLE_TO_ACCESS_WORKDIR_TITLE"),
                                           JOptionPane.ERROR_MESSAGE);
        }

        public static void copyDirectoryContent(File source, File destination) {
            try {
                FileUtils.copyDirectory(source, destination);
            } catch (IOException e) {
                handleError(destination, e);
                throw new RuntimeException("Canot copy directory.", e);
            }
        }

        public static void copyFile(File source, File dest) {
            // A missing source is silently skipped, leaving dest uncreated.
            if (source.exists()) {
                try {
                    FileUtils.copyFile(source, dest);
                } catch (IOException e) {
                    handleError(dest, e);
                    throw new RuntimeException("Canot copy file.", e);
                }
            }
        }

    }

}
