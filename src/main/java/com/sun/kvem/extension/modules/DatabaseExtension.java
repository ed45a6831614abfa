/*
 * Deletes the files ending in ".db" from the application database directory, as a menu utility
 * with a confirmation dialog. clean() checks that the directory exists, then removeDBFiles builds
 * a CleaningThread and a modal CleanProgressIndicator, links the two and shows the dialog. The
 * thread starts only when the user presses OK; it walks the directory tree, deletes the matching
 * files and reports progress into the dialog, then disposes the dialog after a one-second pause.
 * Cancel disposes the dialog without starting the thread. The thread and the dialog live in static
 * fields, and each clean replaces both with a new pair.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * DatabaseExtension is responsible for resetting/clearing the database 
 * persistent storage.
 */
public class DatabaseExtension extends SimpleExtension {
    /** Debugging object */
    private static final Debug debug = Debug.create(DatabaseExtension.class);

    /** Progress indicator to show when clearing the database */
    private static CleanProgressIndicator clean;

    /** Thread that clears the database */
    private static CleaningThread cleaner;

    private JPanel panel;
    public File dbDir = new File(ToolkitDirs.APPDB);

    /**
     * Constructs a new DatabaseExtension object.
     * 
     * @param manager
     *            The extension module manager that created this module.
     */
    public DatabaseExtension(ExtensionModuleManager manager) {
        super(manager);
        // Registers the utility under this label and icon with the string "clean", which matches
        // the name of the clean method below.
        addUtility(ToolkitResources.getString("CLEAN_DATABASE_EXTENSION_LABEL"),
                getIcon("CleanDataBaseIcon.png"),
                "clean");

    }

    /**
     * Returns the name of the extension.
     */
    public String getName() {
        return "Database Extension";
    }

    /**
     * Returns the label to be used for the Database menu.
     */
    public String getLabel() {
        return ToolkitResources.getString("DATABASE_LABEL");
    }

    /**
     * Returns a mnemonic that will be used for the Database menu.
     */
    public int getMnemonic() {
        // Uses the first character of the resource string as the mnemonic; an empty string would
        // throw StringIndexOutOfBoundsException.
        return ToolkitResources.getString("DATABASE_LABEL_SHORTCUT").charAt(0);
    }

    /**
     * Returns a description of the extension.
     */
    public String getDescription() {
        return "Enables resetting of the MIDP persisent storage";
    }

    /**
     * Creates property editors.
     */
    protected EditableProperty[] createPropertyEditors(Properties p) {
        return null;
    }

    /**
     * Creates UI for the extension.
     */
    protected void createGUI(Container c, EditableProperty[] editors) {
    }

    /**
	 * Cleans the database by removing all userdb files that are present in the
	 * appDB directory.
	 */
    public void clean() {
        // An exception while checking the directory or building and showing the dialog is reported
        // in an error dialog; a throwaway frame serves as its parent and is disposed afterwards.
        // Exceptions inside the cleaning thread run on another thread and are not caught here.
        try {
            // If the path is missing or is not a directory, nothing happens and no dialog appears.
            if (dbDir.isDirectory()) {
                debug.println(3, "Cleaning Database ...");
                removeDBFiles();
            }
        } catch (Exception uderr) {
            JFrame parent = new JFrame();
            JOptionPane.showMessageDialog(parent,
                    ToolkitResources.getString("CLEAN_DATABASE_FAILED"),
                    ToolkitResources.getString("CLEAN_DATABASE_DIALOG_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
            parent.dispose();
        }
    }

    /**
     * Shows the dialog that lets the user recursively remove files with suffix
     * ".db" from the MIDP Application's persistent storage directory.
     */
    private void removeDBFiles() {
        debug.println(3, "Entering directory: {0} ... ", dbDir);
        // The thread is created first because the dialog's OK listener captures it; setUI then
        // links it back so it can report progress before it is started.
        cleaner = new CleaningThread();
        clean = new CleanProgressIndicator(cleaner);

        cleaner.setUI(clean);

        // Center dialog window before showing it
        WindowUtils.center(clean, null);

        // The dialog is modal, so this call blocks until the dialog is disposed, either by Cancel
        // or by the thread when it finishes.
        clean.setVisible(true);
    }

    /**
     * CleaningThread deletes files in background, CleanProgressIndicator
     * gives visual feedback while files get deleted.
     */
    private class CleaningThread extends Thread {
        int rc;
        CleanProgressIndicator ui;
        
        // default constructor
        public CleaningThread() {
        }
        
        // set user interface
        public void setUI(CleanProgressIndicator i) {
            ui = i;
        }
        // remove db files
        private void removeDBFiles(File dbDir) {
            // The filter admits only subdirectories and ".db" files, so other files are never
            // listed or deleted. listFiles returns null if the path is not a readable directory.
            File[] children = dbDir.listFiles(new DBFileFilter());
            if (children == null) {
                return;
            }
            // Subdirectories are handled first and recursively; the directories themselves are
            // never deleted, only their matching files.
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    debug.println(3, "Entering into ... " + children[i]);
                    removeDBFiles(children[i]);
                }
            }

            // Each recursive call restarts at 10, so the bar can jump back when a new directory is
            // processed.
            int cur_val = 10; // should start a little above zero

            for (int i = 0; i < children.length; i++) {
                // The step uses integer division and counts directories as well as files. For
                // example, 3 children give 40, 70 and 100, while 7 children add 12 each and end at
                // 94.
                cur_val += (90 / children.length);
                ui.update(ToolkitResources.getString("DELETE_DIR") + dbDir.getName(), cur_val);
                if (children[i].isFile()) {
                    debug.println(3, "Deleting ... " + children[i]);
                    // The result of delete is ignored, so a file that cannot be removed is skipped
                    // silently.
                    children[i].delete();
                }
            }

        }

        public void run() {
            Thread.yield();
            removeDBFiles(dbDir);
            try {
                // The pause leaves the final progress visible before dispose closes the modal
                // dialog; an interruption only cuts the wait short.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            ui.dispose();
        }
    }

    private class CleanProgressIndicator extends JDialog {
        private JProgressBar progress = new JProgressBar(0, 100);
        private JLabel msg;
        private boolean running;
        private final JPanel controlsPanel;
        
        /** 
         * constructor
         */
        public CleanProgressIndicator(Thread cleaner) {
            msg = new JLabel(ToolkitResources.getString("CLEAN_QUESTION"));
            running = false;
            controlsPanel = new JPanel();
            // Modal with DO_NOTHING_ON_CLOSE, so the window's close control does nothing; the
            // dialog ends only through Cancel or the finished thread.
            setModal(true);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setTitle(ToolkitResources.getString("CLEAN_DATABASE"));

            JButton buttonOk = new javax.swing.JButton(ToolkitResources.getString("OK"));
            JButton buttonCancel = new javax.swing.JButton(ToolkitResources.getString("CANCEL"));

            JPanel mainPanel = new JPanel();

            JPanel pan = new JPanel();

            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    cleaner.start();
                }
            });

            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    dispose();
                }
            });

            msg.setHorizontalAlignment(javax.swing.JLabel.CENTER);

            controlsPanel.setLayout(new java.awt.GridLayout(1, 4, 4, 0));
            controlsPanel.add(buttonOk);
            controlsPanel.add(buttonCancel);

            progress.setVisible(false);

            pan.setLayout(new BorderLayout(0, 6));
            pan.add("North", msg);
            pan.add("South", progress);

            JPanel p2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

            p2.add(controlsPanel);
            p2.setBorder(new EmptyBorder(12, 0, 0, 0));

            mainPanel.setLayout(new BorderLayout(0, 6));
            mainPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
            mainPanel.add("Center", pan);
            mainPanel.add("South", p2);

            getContentPane().add(mainPanel);

            pack();
            this.setResizable(false);
        }

        public void update(String file, int num) {
            // An update switches the question to the cleaning message, hides OK and Cancel, and
            // shows the progress bar.
            if (!running) {
                msg.setText(ToolkitResources.getString("CLEAN_CLEANING"));
                controlsPanel.setVisible(false);
                progress.setVisible(true);
            }
            // The progress bar's range is 0 to 100, and its model forces any value outside that
            // range to the nearest bound.
            progress.setValue(num);
        }

    }
    private static class DBFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            // Directories pass so that the recursion can descend. The name is lowercased first, so
            // "DATA.DB" also matches.
            return pathname.isDirectory() || (pathname.isFile() && 
            pathname.getName().toLowerCase().endsWith(".db"));
        }
    }
}
