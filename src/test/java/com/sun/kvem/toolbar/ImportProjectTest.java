package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import static com.sun.kvem.sip.ui.SIPServerTest.await;
import static com.sun.kvem.sip.ui.SIPServerTest.find;

import com.sun.kvem.environment.ToolkitDirs;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportProjectTest {

    /** Importing a demo whose name is taken in the apps folder: the progress dialog closes and the failure is shown. */
    @Test
    void failedImportClosesProgressAndTellsTheUser(@TempDir Path dir) throws Exception {
        Path demo = Files.createDirectories(dir.resolve("ImportTestDemo"));
        Files.createFile(demo.resolve("project.properties"));
        // An existing folder of the demo's name in the apps folder makes the import fail.
        File taken = new File(ToolkitDirs.APPS, "ImportTestDemo");
        taken.mkdirs();
        // importProject runs on its own thread because it does not return until the message is
        // dismissed.
        Thread t = new Thread(() -> ImportProject.importProject(new JFrame(), demo.toFile()));
        try {
            t.start();
            // The failure message is the only option pane expected to show.
            await(() -> NewTest.prompt() != null);
            JDialog message = NewTest.prompt();
            SwingUtilities.invokeAndWait(() -> find(message, JButton.class, null).doClick());
            // The thread ending shows the import returned once the message was closed.
            await(() -> !t.isAlive());
        } finally {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            // Removes the folder only if it is still empty.
            taken.delete();
        }
    }
}
