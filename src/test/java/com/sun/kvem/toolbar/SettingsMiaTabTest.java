/*
 * Covers three parts of the toolkit's resource handling. The Mia tab of the project settings
 * dialog must list the project's res/global locale folders. A ResourceFile of two strings must be
 * written and read correctly after deletes. The add resource dialog must enable OK once its path
 * field names an existing file. The GUI tests use await, find and showing from SIPServerTest and
 * dispose their windows at the end.
 */
package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import static com.sun.kvem.sip.ui.SIPServerTest.await;
import static com.sun.kvem.sip.ui.SIPServerTest.find;
import static com.sun.kvem.sip.ui.SIPServerTest.showing;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.global.ManagedResource;
import com.sun.kvem.global.ResourceFile;
import com.sun.kvem.global.ui.AddResourceDialog;
import com.sun.kvem.global.ui.AddResourcePanel;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsMiaTabTest {

    /** Project > Settings, Mia tab: the tree shows the open project's res/global locale folders. */
    @Test
    void miaTabShowsTheProjectsLocales(@TempDir Path dir) throws Exception {
        // One locale folder, en, so the tree must end up with exactly one child named en.
        Files.createDirectories(dir.resolve("res/global/en"));
        String settings = dir.resolve(ProjectSettings.FILENAME).toString();
        // The settings are loaded from and saved to a file in the temporary folder, beside
        // res/global, before the dialog opens.
        ProjectSettings.getInstance().load(settings);
        ProjectSettings.getInstance().save(settings);
        // edit runs off the test thread and the dialog is found through showing, so the test isn't
        // held while the dialog stays open.
        new Thread(() -> new Settings(new JFrame(), new PropertiesFile(), "P").edit()).start();
        JTree tree = find(showing(JDialog.class), JTree.class, null);
        TreeModel model = tree.getModel();
        // The tree may fill in after the dialog shows, so this waits for a root with exactly one
        // child.
        await(() -> model.getRoot() != null && model.getChildCount(model.getRoot()) == 1);
        assertEquals("en", model.getChild(model.getRoot(), 0).toString());
        Arrays.stream(Window.getWindows()).forEach(Window::dispose);
    }

    /** A bundle Menu.res of the strings Open (id 1) and Save (id 2), not yet written. */
    private static ResourceFile openAndSave(Path dir) {
        ResourceFile file = new ResourceFile(dir.resolve("Menu.res").toFile());
        file.setResources(new ManagedResource[] {
            new ManagedResource("Open", 1, ManagedResource.TYPE_STRING),
            new ManagedResource("Save", 2, ManagedResource.TYPE_STRING)});
        return file;
    }

    /** A cut whose id the source bundle lacks (an id edited in the table) leaves the bundle readable. */
    @Test
    void deletingAnIdTheBundleLacksKeepsItReadable(@TempDir Path dir) throws Exception {
        ResourceFile file = openAndSave(dir);
        // Id 7 is in neither resource, so the delete must leave both Open and Save.
        file.delete(7);
        file.write(null);
        ResourceFile read = new ResourceFile(dir.resolve("Menu.res").toFile());
        read.read(null);
        ManagedResource[] res = read.getResources();
        assertEquals(2, res.length);
        // The value is the string's bytes; Save at index 1 shows the order was kept.
        assertEquals("Save", new String((byte[]) res[1].getValue(), "UTF-8"));
    }

    /** A resource deleted from a bundle stays out of it when the bundle is written a second time. */
    @Test
    void deletedResourceStaysOutOnTheNextWrite(@TempDir Path dir) throws Exception {
        ResourceFile file = openAndSave(dir);
        // Deletes Open, id 1; writing twice checks that the second write doesn't bring it back.
        file.delete(1);
        file.write(null);
        file.write(null);
        ResourceFile read = new ResourceFile(dir.resolve("Menu.res").toFile());
        read.read(null);
        assertEquals(1, read.getResources().length);
    }

    /** Add resource: a backspace that leaves the path of an existing file enables OK. */
    @Test
    void backspaceToAnExistingFileEnablesOk(@TempDir Path dir) throws Exception {
        String path = Files.write(dir.resolve("logo.png"), new byte[] {1}).toString();
        AddResourceDialog dialog = new AddResourceDialog((Dialog) null, false);
        JTextField field = find(dialog, JTextField.class, null);
        SwingUtilities.invokeAndWait(() -> {
            dialog.pack();
            dialog.setVisible(true);
            find(dialog, JRadioButton.class, null).doClick();
            // The radio button is clicked first; the field then holds the real path plus an x,
            // naming no file.
            field.setText(path + "x");
            field.requestFocusInWindow();
        });
        // Key events go to the focus owner, so dispatching waits until the field has focus.
        await(field::isFocusOwner);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED}) {
                // Pressed and released carry VK_BACK_SPACE, while the typed event must use
                // VK_UNDEFINED; all three carry '\b', which removes the trailing x.
                field.dispatchEvent(new KeyEvent(field, id, 0, 0,
                    id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.VK_BACK_SPACE, '\b'));
            }
        });
        // An empty task queued after the key events runs only once every event queued before it
        // has run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(path, field.getText());
        // The field now names logo.png, which exists, so OK must be enabled.
        assertTrue(find(dialog, AddResourcePanel.class, null).getOkButton().isEnabled());
        dialog.dispose();
    }
}
