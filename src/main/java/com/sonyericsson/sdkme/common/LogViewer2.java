package com.sonyericsson.sdkme.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

import javax.swing.Timer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A simple swt-based log viewer window.
 */
public final class LogViewer2 extends Dialog {
    /** The parent display and shell. */
    Display display;
    Shell shell;
    Shell parentShell;

    /** The actual larger textarea and its font/colors fields. */
    Text textArea;
    Font font;
    Color foreground;
    Color background;

    /** Text and layout information. */
    private String readText = ""; // Text read from file
    private String pendingText = ""; // Text inserted in swt textarea

    SdkLogger logger; // The owner of log-file. Provides log-file and provides a logger.
    RandomAccessFile logFile = null; // The currently opened file

    ResourceBundle messages; // interface strings

    /** Timer to read the logFile when window is active */
    Timer refreshTimer = null;

    /** It's a dialog. */
    public LogViewer2(Shell shell, int style) {
        super(shell, style);
    }

    /** It's a dialog. */
    public LogViewer2(Shell shell) {
        this(shell, 0);
    }

    /**
     * Create the shell (and register an on-close listener for it), open the
     * log file of the given logger and start polling it.
     */
    public final void createWindow(SdkLogger logger) throws FileNotFoundException {
        messages = SdkUtil.getInterfaceStrings();
        SdkUtil.getImageNames();

        // Get the parent window
        parentShell = getParent();
        display = parentShell.getDisplay();

        // Create all the OS resources: font, colors
        font = new Font(display, "Courier", 10, SWT.NORMAL);
        foreground = new Color(display, display.getSystemColor(SWT.COLOR_BLACK).getRGB());
        background = new Color(display, display.getSystemColor(SWT.COLOR_WHITE).getRGB());

        // Create the sort-of-large dialog window, set title and layout
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText(messages.getString("logviewer.name"));
        shell.addShellListener(new ShellListener() {
            public final void shellIconified(ShellEvent event) {
            }

            public final void shellDeiconified(ShellEvent event) {
            }

            public final void shellDeactivated(ShellEvent event) {
            }

            public final void shellActivated(ShellEvent event) {
            }

            /**
             * Instead of being disposed, we should just hide the window and
             * unregister its presence in otherwise active resources (refresh
             * timer).
             */
            public final void shellClosed(ShellEvent event) {
                // Vetoing the close keeps the shell and its widgets alive, so show() can make it
                // visible again; only destroy() disposes it.
                event.doit = false;
                hide();
            }
        });

        // Add a large area with scrollbars and messages
        textArea = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        textArea.setForeground(foreground);
        textArea.setBackground(background);
        textArea.setEditable(false);

        // Load and set the shell's icon
        shell.setImage(new Image(display, SdkUtil.getImageStream("log.icon")));

        // Record and validate the log file
        this.logger = logger;
        messages = SdkUtil.getInterfaceStrings();
        if (logger.getLogFile() == null) {
            throw new FileNotFoundException("null log file in proxy instance");
        }
        logFile = new RandomAccessFile(logger.getLogFile(), "r");

        // Set up a swing timer
        refreshTimer = new Timer(1000, new ActionListener() {
            // Runs on the Swing timer thread, not the SWT thread, so widget access must go through
            // appendNewText's asyncExec.
            public final void actionPerformed(ActionEvent event) {
                // Copy all lines into the string
                readText = readLines();
                // An empty read yields "" rather than null, so any new bytes trigger exactly one
                // append.
                if (readText != null && readText.length() > 0) {
                    // Only the newly read lines are appended, because the file pointer already
                    // sits past the text shown.
                    appendNewText(event);
                }
            }
        });

        // Load and scroll to the tail
        loadTail(1024);

        setPolling(true);

        // Set the size last, after we've set up all event handling
        Point location;
        location = SdkUtil.getSwtSettingPoint("setting.serialproxy.log.location");
        Point size = SdkUtil.getSwtSettingPoint("setting.serialproxy.log.size");

        // A stored size under 10 pixels in either direction falls back to 400, so a missing or
        // collapsed setting still gives a usable window.
        if (size.x < 10) {
            size.x = 400;
        }
        if (size.y < 10) {
            size.y = 400;
        }

        shell.setBounds(location.x, location.y, size.x, size.y);

        // Open and stop
        shell.open();
    }

    /**
     * Loads the tail of the current log file. Set the file pointer
     * appropriately, read the tail into the textArea.
     */
    private final void loadTail(long length) {
        // Determine the length
        long logLength = 0;
        try {
            // If the length cannot be read it stays 0, so the seek goes to the start and the whole
            // file is read.
            logLength = logFile.length();
        } catch (IOException e) {
            logger.log(e.toString(), 2);
        }

        // Set the file's read pointer
        long offset = logLength - length;
        try {
            // Clamped at 0 so files shorter than the requested tail are read from the start.
            logFile.seek(Math.max(offset, 0));
        } catch (IOException e) {
            logger.log(e.toString(), 2);
        }

        // Create the heading
        String heading = "";
        if (offset > 0) {
            heading = "[";
            heading += messages.getString("logviewer.truncated.1");
            heading += " " + length + " ";
            heading += messages.getString("logviewer.truncated.2");
            heading += " " + offset + " ";
            heading += messages.getString("logviewer.truncated.3");
            heading += "]\n";
        }

        // Read the tail of the file
        String tail = readLines();

        // Add the text
        textArea.setText(heading + tail);
    }

    /**
     * Reads a number of lines from the file. Copy the whole file into one long
     * string buffer.
     */
    private final String readLines() {
        // Reads from the current pointer to end of file, leaving the pointer at the end for the
        // next poll; an IOException keeps whatever was read so far.
        String text = "";
        String line = null;
        try {
            while ((line = logFile.readLine()) != null) {
                // readLine drops the line terminator, so a newline is added back; a final line
                // without a terminator also gets one.
                text += line + "\n";
            }
        } catch (IOException e) {
        }
        return text;
    }

    /**
     * Appends the most recently read text to the viewer on the SWT thread and
     * remembers it as the pending text.
     */
    private final void appendNewText(ActionEvent event) {
        // The Text widget may be touched only on the SWT thread; the shell may be gone by the time
        // this runs, hence the dispose check.
        display.asyncExec(new Runnable() {
            public final void run() {
                if (textArea.isDisposed()) {
                    return;
                }
                pendingText = readText;
                textArea.append(pendingText);
            }
        });
    }

    /**
     * Shows the window again, reopens the log file, loads its tail and
     * restarts polling.
     */
    public final void show() {
        // Show it!
        shell.setVisible(true);

        // Force opening the file again.
        try {
            // hide() closed the previous handle, so a new one is needed; if reopening fails the
            // closed handle stays and later reads throw.
            logFile = new RandomAccessFile(logger.getLogFile(), "r");
        } catch (FileNotFoundException e) {
            logger.log("LogViewer couldn't reopen log file", 2);
        }

        // Load the tail of the file, start the 'refresh timer'
        loadTail(1024);
        setPolling(true);

        shell.setActive();
    }

    /**
     * Starts or stops the refresh timer.
     */
    public final void setPolling(boolean polling) {
        // Guards make repeated calls with the same value harmless.
        if (polling && !refreshTimer.isRunning()) {
            // we want polling, but it's not running
            refreshTimer.start();
        } else if (!polling && refreshTimer.isRunning()) {
            // we dont want polling and it is running
            refreshTimer.stop();
        }
    }

    /**
     * When done with the viewer, hide it and stop all it's listeners from
     * invoking.
     */
    public final void hide() {
        // Polling stops before the file is closed so the timer does not read a closed handle.
        setPolling(false);
        try {
            logFile.close();
        } catch (IOException e) {
        }
        shell.setVisible(false);
    }

    /**
     * Saves the window location and size, stops polling, closes the log file
     * and disposes the window and its resources.
     */
    public final void destroy() {
        try {
            // Settings are saved before dispose, while the shell bounds can still be queried; a
            // failure is printed and teardown continues.
            SdkUtil.setSwtSettingPoint("setting.serialproxy.log.location", shell.getLocation());
            SdkUtil.setSwtSettingPoint("setting.serialproxy.log.size", shell.getSize());
        } catch (Exception e) {
            System.err.println("Error saving settings!");
            e.printStackTrace();
        }

        setPolling(false);
        try {
            logFile.close();
        } catch (IOException e) {
        }

        // Destroy the OS handles
        if (font != null) {
            font.dispose();
        }
        if (foreground != null) {
            // These are owned copies of system colors created in createWindow.
            foreground.dispose();
        }
        if (background != null) {
            background.dispose();
        }

        // Dispose the main shell
        shell.dispose();
    }
}
