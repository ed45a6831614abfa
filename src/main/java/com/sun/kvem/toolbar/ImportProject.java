package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.DelayedProgressListener;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ProgressDialog;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Imports a project directory into the toolkit's applications directory.
 *
 */
public class ImportProject {
    private static Debug debug = Debug.create(ImportProject.class);

    private JFrame parent;

    private File sourceDir;

    ProgressDialog progress;


    public static void importProject(JFrame parent, File projectDir) {
        try {
            ImportProject importProject = new ImportProject(parent, projectDir);
            importProject.work();
        } catch (IOException ex) {
            debug.println(1, ex.getMessage());
            System.out.println(ToolkitResources.getString("IMPORT_FAILED"));
        }
    }

    /**
     * Creates an <code>ImportProject</code> instance
     *
     */
    private ImportProject(JFrame parent, File source)
            throws IOException {

        this.parent = parent;
        sourceDir = source;

        // The check runs before the dialog is created, so an invalid directory shows no dialog.
        // importProject catches the exception and prints IMPORT_FAILED.
        if (!isValidProjectDir(sourceDir)) {
            throw new IOException("Source " + sourceDir.getPath()
                    + " is not a valid project.");
        }

        progress = new ProgressDialog(this.parent, ToolkitResources.getString("PROGRESS_IMPORTING_DEMO"));
        WindowUtils.center(progress, this.parent);

    }


    /**
     * Start the import process.
     */
    public void work() {
        (new ImportThread()).start();

        // The copy thread starts first, so copying proceeds while the dialog is shown.
        progress.setVisible(true);
    }

    /**
     * Do the real work. Started by work().
     *
     */
    class ImportThread extends Thread {
        /**
         * When an object implementing interface <code>Runnable</code> is used
         * to create a thread, starting the thread causes the object's
         * <code>run</code> method to be called in that separately executing
         * thread.
         * <p>
         * The general contract of the method <code>run</code> is that it may
         * take any action whatsoever.
         *
         * @see java.lang.Thread#run()
         */
        public void run() {
            try {
                String projectName = sourceDir.getName();
                // The destination is named after the last element of the source path.
                File destDir = new File(ToolkitDirs.APPS, projectName);

                // An existing destination aborts the import. Like every failure in this thread, it
                // closes the progress dialog and is reported to the user.
                if (destDir.exists()) {
                    throw new Exception("Project with name " + projectName + " already exists.");
                }

                debug.println(1,
                    "Importing project from " + sourceDir.getAbsolutePath()
                    + " into " + destDir.getAbsolutePath());

                FileUtils.copyDirectory(
                    sourceDir, destDir, new DelayedProgressListener(progress));

            } catch (Exception e) {
                debug.exception(1, e);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progress.setVisible(false);
                        JOptionPane.showMessageDialog(parent,
                            ToolkitResources.getString("IMPORT_FAILED"));
                    }
                });
            }
        }
    }


    public static final FileFilter projectPropertiesFilter =
        new FileFilter() {
            public boolean accept(File f) {
                return !f.isDirectory()
                        && f.getName().equals("project.properties");
            }
    };


    public boolean isValidProjectDir(File project) {
        debug.println(
            2, "Checking validity of project "
                + project.getAbsolutePath());

        if (!project.exists() || !project.isDirectory()) {
            return false;
        }

        // A directory is a project only when it holds exactly one regular file named
        // project.properties.
        if (project.listFiles(projectPropertiesFilter).length != 1) {
            return false;
        }

        return true;
    }
}
