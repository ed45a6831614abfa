package com.sonyericsson.sdkme.tools;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The Device Explorer's output pane: the phone's output (the open command's stream) and the
 * answers of the memory and storage commands.
 */
public final class OutputPanel extends JPanel {

    private final DeviceExplorer explorer;

    private final DeviceService service;

    private final JTextArea textArea = new JTextArea(25, 60);

    /** The thread copying the phone's output, null when stopped. */
    private Thread reader = null;

    public OutputPanel(final DeviceExplorer explorer, final ToolAssistant assistant) {
        this.explorer = explorer;
        this.service = new DeviceService(assistant);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(explorer.localize("guitool.output.name")));
        textArea.setEditable(false);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * (Re)opens the phone's output and copies it into the pane until stop is called or the
     * stream ends.
     */
    public final synchronized void start() {
        // Any earlier reader's stream is closed first, so a restart does not leave the previous
        // stream open.
        stop();
        final InputStream in = service.getInputStream();
        // With no stream, reader stays null after the stop above, so a later stop does nothing.
        if (in == null) {
            explorer.log("OutputPanel: no device output", 3);
            return;
        }
        reader = new Thread(new Runnable() {
            public void run() {
                char[] buffer = new char[256];
                try {
                    InputStreamReader text = new InputStreamReader(in);
                    int n;
                    // A return of -1 ends the thread quietly, but reader is not cleared, so the
                    // next stop still closes the stream.
                    while ((n = text.read(buffer)) != -1) {
                        appendText(new String(buffer, 0, n));
                    }
                } catch (IOException e) {
                    explorer.log("OutputPanel: device output closed: " + e, 0);
                }
            }
        }, "OutputPanel");
        // A daemon thread does not keep the JVM alive while it is blocked on the phone's output.
        reader.setDaemon(true);
        reader.start();
    }

    /** Stops copying the phone's output. */
    public final synchronized void stop() {
        if (reader != null) {
            service.closeInputStream();
            reader = null;
        }
    }

    public final void appendText(final String text) {
        // This is called from the reader thread, so the text area is updated on the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.append(text);
                // Moving the caret to the end keeps the newest output in view.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }

    public final void clearText() {
        textArea.setText("");
    }
}
