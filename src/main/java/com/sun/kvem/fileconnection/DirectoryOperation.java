package com.sun.kvem.fileconnection;

import com.sun.kvem.midp.DirectoryHelper;
import com.sun.kvem.util.ActionReflector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class DirectoryOperation extends JDialog implements DirectoryHelper.ProgressListener {
    /** Specifies the result of directory operation */
    public static enum Result {
        /** Directory operation has been successfully completed.
         * Either directory has been copied or deleted. */
        SUCCESS,
        /**
         * Returned when the helper throws during the operation; the exception message is kept in
         * failure.
         */
        FAILURE,
        /** Directory operation has been canceled by user. */
        CANCEL,
        /** Directory operation has been aborted by due to error in a file system */
        ABORT
    }

    private enum State {IDLE, COPYING, DELETING, INTERRUPTED}
    /**
     * Maximum number of path characters shown in the label before the path is shortened with
     * "...".
     */
    private final int MAX_PATH_LEN = 60;

    private final DirectoryHelper dirHelper = new DirectoryHelper();

    private JLabel label;
    private JProgressBar progress;
    private long count;
    private Result result;
    private State state;
    private String failure;
    private String hiddenPathPrefix;

    /** Creates a new instance of DirectoryOperation
     */
    public DirectoryOperation(Window window) {
        // DOCUMENT_MODAL blocks input to the owner's document while the operation runs.
        super(window, ModalityType.DOCUMENT_MODAL);
        // Progress from every helper operation is delivered to updateProgress.
        dirHelper.registerProgressListener(this);
        JPanel mainPanel = new JPanel(new BorderLayout(6, 6));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        label = new JLabel();
        mainPanel.add(label, BorderLayout.NORTH);
        progress = new JProgressBar();
        progress.setPreferredSize(new Dimension(400, 30));
        mainPanel.add(progress, BorderLayout.CENTER);
        state = State.IDLE;
        String tooltipText = com.sun.kvem.util.ToolkitResources.getString("CANCEL");
        JButton button = new JButton();
        com.sun.kvem.util.ToolkitResources.setLocalizedText(button, tooltipText);
        button.setToolTipText(com.sun.kvem.util.ToolkitResources.getString("CANCEL_HELP"));
        button.setActionCommand("cancel");
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonPanel.add(button);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        button.addActionListener(new ActionReflector(this));
        getContentPane().add(mainPanel);
        pack();
        setResizable(false);
        Rectangle rect = window.getBounds();
        Point centerPoint = new Point(rect.x + rect.width / 2, rect.y + rect.height / 2);
        Dimension dialogSize = getSize();
        // Centers the packed dialog over the owner window's bounds.
        setLocation(centerPoint.x - dialogSize.width / 2, centerPoint.y - dialogSize.height / 2);

        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
                // State is IDLE here only when finish() already ran, so the dialog would otherwise
                // stay open with nothing left to close it.
                synchronized (this) {
                    // the operation may already have finished before the dialog opened
                    if (state == State.IDLE) {
                        setVisible(false);
                    }
                }
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });

    }

    /**
     * Cancels current operation.
     *
     * <p>If no operation is performing, the dialog is just hidden.</p>
     *
     */
    public synchronized void cancel() {
        if (state == State.IDLE) {
            setVisible(false);
        } else {
            // An operation is running. The worker thread keeps going until updateProgress sees
            // this state.
            state = State.INTERRUPTED;
        }
    }

    /**
     * Sets root path of current FileSystem.
     * The procedure is used to cut hidden part of user visible paths
     *
     * @param hiddenPathPrefix absolute path to hide from user
     */
    public void hidePathPrefix(String hiddenPathPrefix) {
        this.hiddenPathPrefix = hiddenPathPrefix;
    }

    private String cutPath(String fileName) {
        int index = 0;
        if (hiddenPathPrefix != null && hiddenPathPrefix.length() > 0 && fileName.startsWith(hiddenPathPrefix)) {
            index = hiddenPathPrefix.length();
            // Also drop the separator that follows the hidden prefix, so the shown path does not
            // start with one.
            if (fileName.charAt(index) == File.separatorChar) {
                index++;
            }
        }
        
        // Long paths keep only their tail. For example, with a 100-character path, the search for
        // a separator starts at index 40, and the shown text is "..." plus everything from that
        // separator on.
        if (fileName.length() - index > MAX_PATH_LEN) {
            // find next file separator
            int i = fileName.indexOf(File.separator, fileName.length() - MAX_PATH_LEN);
            if (i > 0) {
                return "..." + fileName.substring(i);
            } else {
                return "..." + fileName.substring(fileName.length() - MAX_PATH_LEN);
            }
        }
        return fileName.substring(index);
    }

    /**
     * Updates progress of the directory operation and sets current transferred
     * file to the value of <b>progressData.getCurrentFile()</b>
     * 
     * @param progressData progress status on current operation
     */
    public synchronized void updateProgress(DirectoryHelper.ProgressData progressData) {
        // cancel() only sets the flag. The worker stops when the next progress callback reaches
        // here and asks the helper to interrupt.
        if (state == State.INTERRUPTED) {
            dirHelper.interrupt();
            return;
        }

        // count is still 0 while the size or file count is being computed; skipping avoids
        // dividing by zero.
        if (count == 0) {
            return;
        }

        label.setText(cutPath(progressData.getCurrentFile()));
        int value = 0;
        switch (state) {
            case COPYING:
                // Percentage of bytes copied, e.g. 2500 of 10000 bytes gives 25. The multiply
                // happens in long before the cast, so large sizes do not overflow.
                value = (int) (progressData.getBytes() * 100 / count);
                break;
            case DELETING:
                // Percentage of files deleted, e.g. 3 of 12 files gives 25.
                value = (int) (progressData.getFilesCount() * 100 / count);
                break;
        }
        // Only touch the bar when the whole percent changes, since callbacks can arrive once per
        // file.
        if (progress.getValue() != value) {
            progress.setValue(value);
        }
    }

    /**
     * Copies recursively all files and directories from the source directory to the
     * target directory.
     *
     * Current file system's tasks are displayed in the progress
     * dialog; also this dialog can be terminated by user
     *
     * @param source absolute path to source directory
     * @param target absolute path to target directory
     * @return {@link Result#SUCCESS} value in the case of success, {@link Result#CANCEL} - if this operation has been terminated by user interruption,
     * {@link Result#ABORT} - if this operation has been aborted due to error in a file system
     */
    public Result copyDir(final String source, final String target) {
        // CANCEL is the default returned if the worker never sets another result.
        result = Result.CANCEL;
        setTitle(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.COPYING_DIRECTORY"));
        label.setText(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.GETTING_SIZE"));
        progress.setValue(0);
        count = 0;

        synchronized (this) {
            state = State.COPYING;
        }

        new Thread(new Runnable() {
            /** {@inheritDoc} */
            public void run() {
                // Runs off the event thread so the modal dialog can show while the directory is
                // measured. The value -1 means the size is unknown.
                count = dirHelper.getDirSize(source);
                if (count == -1) {
                    // size could not be determined
                    result = Result.CANCEL;
                    finish();
                    return;
                }
                try {
                    if (dirHelper.copyDir(source, target)) {
                        result = Result.SUCCESS;
                        label.setText(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.DONE"));
                        progress.setValue(100);
                    } else {
                        // The helper reported failure without throwing.
                        synchronized (DirectoryOperation.this) {
                            result = state == State.INTERRUPTED ? Result.CANCEL : Result.ABORT;
                        }
                    }
                } catch (Exception e) {
                    // The exception message is kept in failure.
                    result = Result.FAILURE;
                    failure = e.getMessage();
                    finish();
                    return;
                }
                finish();
            }
        }).start();

        // The dialog is modal, so this call blocks until finish() hides it from the worker thread;
        // only then is result read. If the worker finishes before the dialog opens, the
        // windowOpened listener hides it.
        setVisible(true);
        return result;
    }

    /**
     * Deletes all the directory files  
     *
     * @param dir the absolute path to the directory
     * @return {@link Result#SUCCESS} value in the case of success, {@link Result#CANCEL} - if this operation has been terminated by user interruption,
     * {@link Result#ABORT} - if this operation has been aborted due to error in a file system
     */
    public Result deleteDir(final String dir) {
        result = Result.CANCEL;
        setTitle(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.DELETING_DIRECTORY"));
        label.setText(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.GETTING_SIZE"));
        progress.setValue(0);
        count = 0;

        synchronized (this) {
            state = State.DELETING;
        }

        new Thread(new Runnable() {
            /** {@inheritDoc} */
            public void run() {
                // Deletion progress is measured in files, not bytes.
                count = dirHelper.getFilesCount(dir);
                if (count == -1) {
                    // files count could not be determined
                    result = Result.CANCEL;
                    finish();
                    return;
                }

                try {
                    if (dirHelper.deleteDir(dir)) {
                        result = Result.SUCCESS;
                        label.setText(com.sun.kvem.util.ToolkitResources.getString("FILE_CONN.DONE"));
                        progress.setValue(100);
                    } else {
                        synchronized (DirectoryOperation.this) {
                            result = state == State.INTERRUPTED ? Result.CANCEL : Result.ABORT;
                        }
                    }
                } catch (Exception e) {
                    result = Result.FAILURE;
                    failure = e.getMessage();
                    finish();
                    return;
                }
                finish();
            }
        }).start();

        setVisible(true);
        return result;
    }

    /** Sets idle state and ends current operation */
    private synchronized void finish() {
        // Back to IDLE, so a later cancel() or windowOpened only hides the dialog.
        state = State.IDLE;
        setVisible(false);
    }
}
