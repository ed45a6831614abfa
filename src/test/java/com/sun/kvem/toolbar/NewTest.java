/*
 * Drives New's name dialog from a worker thread while the test answers its prompts through the
 * event thread. prompt() finds the showing option-pane dialog and is also used by
 * ImportProjectTest. A folder under ToolkitDirs.APPS with the chosen name triggers the overwrite
 * question and is deleted afterwards.
 */
package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import static com.sun.kvem.sip.ui.SIPServerTest.await;
import static com.sun.kvem.sip.ui.SIPServerTest.find;
import static com.sun.kvem.sip.ui.SIPServerTest.showing;

import com.sun.kvem.environment.ToolkitDirs;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.Test;

class NewTest {

    /** New Project on a taken name: No to the overwrite prompt, then closing the dialog, creates nothing. */
    @Test
    void noToOverwriteThenClosingCancels() throws Exception {
        File taken = new File(ToolkitDirs.APPS, "NewTestProject");
        taken.mkdirs();
        New dialog = new New(new JFrame());
        Object[] result = new Object[1];
        // getName waits for the dialog's answer, so it runs on its own thread; the result slot
        // holds either the name or the CancelException it threw.
        Thread t = new Thread(() -> {
            try {
                result[0] = dialog.getName();
            } catch (CancelException e) {
                result[0] = e;
            }
        });
        try {
            t.start();
            JDialog newDialog = showing(JDialog.class);
            find(newDialog, JTextField.class, null).setText(taken.getName());
            // ok runs on the event thread, where the taken name makes it ask whether to overwrite.
            SwingUtilities.invokeLater(dialog::ok);
            await(() -> prompt() != null);
            JButton no = find(prompt(), JButton.class, UIManager.getString("OptionPane.noButtonText"));
            // Answers No; the test then waits for the prompt to close before closing the dialog
            // itself.
            SwingUtilities.invokeAndWait(no::doClick);
            await(() -> prompt() == null);
            // A WINDOW_CLOSING event stands for the user closing the window, which getName must
            // turn into a CancelException, not a name.
            SwingUtilities.invokeAndWait(() ->
                newDialog.dispatchEvent(new WindowEvent(newDialog, WindowEvent.WINDOW_CLOSING)));
            await(() -> !t.isAlive());
            assertTrue(result[0] instanceof CancelException, "getName returned " + result[0]);
        } finally {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            taken.delete();
        }
    }

    /** The showing option-pane dialog, or null. */
    static JDialog prompt() {
        // Returns the first showing JDialog from Window.getWindows() that has a JOptionPane
        // anywhere in its component tree, or null.
        return (JDialog) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, null) != null)
            .findFirst().orElse(null);
    }
}
