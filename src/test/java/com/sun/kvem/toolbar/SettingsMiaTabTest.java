package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import static com.sun.kvem.sip.ui.SIPServerTest.await;
import static com.sun.kvem.sip.ui.SIPServerTest.find;
import static com.sun.kvem.sip.ui.SIPServerTest.showing;

import com.sun.kvem.environment.PropertiesFile;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsMiaTabTest {

    /** Project > Settings, Mia tab: the tree shows the open project's res/global locale folders. */
    @Test
    void miaTabShowsTheProjectsLocales(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("res/global/en"));
        String settings = dir.resolve(ProjectSettings.FILENAME).toString();
        ProjectSettings.getInstance().load(settings);
        ProjectSettings.getInstance().save(settings);
        new Thread(() -> new Settings(new JFrame(), new PropertiesFile(), "P").edit()).start();
        JTree tree = find(showing(JDialog.class), JTree.class, null);
        TreeModel model = tree.getModel();
        await(() -> model.getRoot() != null && model.getChildCount(model.getRoot()) == 1);
        assertEquals("en", model.getChild(model.getRoot(), 0).toString());
        Arrays.stream(Window.getWindows()).forEach(Window::dispose);
    }
}
