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
import java.util.concurrent.atomic.AtomicBoolean;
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
        File taken = new File(ToolkitDirs.APPS, "ImportTestDemo");
        taken.mkdirs();
        // on the event thread, as the Open dialog imports: the thread's failure can't hide the progress before it shows
        AtomicBoolean returned = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            ImportProject.importProject(new JFrame(), demo.toFile());
            returned.set(true);
        });
        try {
            await(() -> NewTest.prompt() != null);
            JDialog message = NewTest.prompt();
            SwingUtilities.invokeAndWait(() -> find(message, JButton.class, null).doClick());
            await(returned::get);
        } finally {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            taken.delete();
        }
    }
}
