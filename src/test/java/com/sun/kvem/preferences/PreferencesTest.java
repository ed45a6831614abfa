/*
 * Drives the preferences dialog on the Swing event thread against the real emulator properties
 * file at ToolkitFiles.EMULATOR_PROPERTIES_PATH. Each test first writes a known value into that
 * file and opens the dialog through ProfileEnvironment's configuration. It then finds a text field
 * by its current text, edits it, presses OK and reads the file back. The first test reopens the
 * dialog to check the saved value is shown again. The second restores the file's earlier bytes and
 * removes any folder the check created. shown() takes the first visible window, so a window left
 * open elsewhere could be picked instead of the dialog.
 */
package com.sun.kvem.preferences;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitFiles;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class PreferencesTest {

    /**
     * Depth-first search of the component tree for a JTextField whose text equals text, returning
     * the first match in child order or null. Each Container child is searched through before its
     * later siblings, so fields inside nested panels are found.
     */
    private static JTextField fieldWithText(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && text.equals(((JTextField) child).getText())) {
                return (JTextField) child;
            }
            if (child instanceof Container) {
                JTextField f = fieldWithText((Container) child, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first visible window from Window.getWindows(), or null when none is visible;
     * right after edit() the tests take it to be the preferences dialog.
     */
    private static Window shown() {
        for (Window w : Window.getWindows()) {
            if (w.isVisible()) {
                return w;
            }
        }
        return null;
    }

    @Test
    void valuesSavedByOkAreShownTheNextTime() throws Exception {
        File file = new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
        PropertiesFile start = new PropertiesFile(file);
        // Seeds a known storage size so the field can be found by its text 4096 rather than by its
        // position in the dialog.
        start.setProperty("storage.size", "4096");
        try (OutputStream out = new FileOutputStream(file)) {
            start.save(out);
        }

        // invokeAndWait runs the dialog on the event thread and blocks the test until ok() has
        // returned, so the file is read back only after that.
        SwingUtilities.invokeAndWait(() -> {
            ProfileConfiguration config = (ProfileConfiguration) new ProfileEnvironment().createConfiguration();
            Preferences prefs = new Preferences(null, config, config.getDeviceList());
            prefs.edit();
            // Finds the storage-size field by the seeded value; a null here means the dialog did
            // not show what the file holds.
            JTextField size = fieldWithText(shown(), "4096");
            assertNotNull(size, "storage size shown from the saved file");
            size.setText("2048");
            prefs.ok();
        });

        PropertiesFile saved = new PropertiesFile(file);
        assertEquals("2048", saved.getProperty("storage.size"));
        // every settings page wrote its keys
        assertEquals("HTTP/1.1", saved.getProperty("http.version"));
        assertEquals("000000000001", saved.getProperty("bluetooth.device.next.address"));
        assertEquals("DefaultColorPhone", saved.getProperty("kvem.device"));

        // A fresh configuration and dialog, so the 2048 found here must come from the saved file
        // and not from the first dialog; cancel closes it without saving.
        SwingUtilities.invokeAndWait(() -> {
            ProfileConfiguration config = (ProfileConfiguration) new ProfileEnvironment().createConfiguration();
            Preferences prefs = new Preferences(null, config, config.getDeviceList());
            prefs.edit();
            Window w = shown();
            assertNotNull(fieldWithText(w, "2048"));
            prefs.cancel();
        });
    }

    @Test
    void storageRootInANewFolderIsAcceptedAndLeavesNothingBehind() throws Exception {
        File file = new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
        // Keeps the file's bytes, or null when it is absent, so the finally block can put the old
        // content back.
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        PropertiesFile start = new PropertiesFile(file);
        start.setProperty("storage.root", "storeA");
        try (OutputStream out = new FileOutputStream(file)) {
            start.save(out);
        }
        // an error dialog refusing the root is closed, so that OK returns
        boolean[] refused = new boolean[1];
        // Polls every 100 ms for a visible dialog titled Error, sets refused[0] and disposes it.
        // Interrupting it in finally ends the loop, either at the isInterrupted check or by the
        // InterruptedException from sleep.
        Thread closer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isVisible() && "Error".equals(((Dialog) w).getTitle())) {
                        refused[0] = true;
                        w.dispose();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                ProfileConfiguration config = (ProfileConfiguration) new ProfileEnvironment().createConfiguration();
                Preferences prefs = new Preferences(null, config, config.getDeviceList());
                prefs.edit();
                fieldWithText(shown(), "storeA").setText("newdir/root");
                prefs.ok();
                // If the dialog is still visible after ok(), cancel closes it so no window stays
                // open after the test.
                if (shown() != null) {
                    prefs.cancel();
                }
            });
            assertFalse(refused[0], "the root was refused");
            assertEquals("newdir/root", new PropertiesFile(file).getProperty("storage.root"));
            // The new root must be saved, yet checking it must not create the newdir folder on
            // disk; the deletes in finally only clean up if it did.
            assertFalse(new File("newdir").exists(), "the check left a folder behind");
        } finally {
            closer.interrupt();
            // The child goes first because File.delete does not remove a non-empty directory.
            new File("newdir/root").delete();
            new File("newdir").delete();
            if (before != null) {
                Files.write(file.toPath(), before);
            }
        }
    }
}
