package com.sun.kvem.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SEKeystoreViewTest {

    @TempDir
    Path dir;

    @Test
    void aNewKeyStoreWithAMalformedNameIsReportedAndTheToolGoesOn() throws Exception {
        SecurityToolbar[] toolbar = new SecurityToolbar[1];
        SwingUtilities.invokeAndWait(() -> toolbar[0] = new SecurityToolbar());
        // as the New action does, off the event thread
        Thread create = new Thread(() -> toolbar[0].seKeystoreView.createKeystore());
        create.start();

        NewKeyStoreDialog dialog = (NewKeyStoreDialog) showing(w -> w instanceof NewKeyStoreDialog);
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = textFields(dialog.getContentPane(), new ArrayList<>());
            fields.get(1).setText("a,b");
            fields.get(3).setText(dir.resolve("new.ks").toString());
            dialog.createButton.doClick();
        });
        JDialog error = (JDialog) showing(w -> w instanceof JDialog
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
        Object message = ((JOptionPane) error.getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(error::dispose);
        create.join(10000);

        assertFalse(create.isAlive());
        assertTrue(message.toString().contains("Incorrect AVA format"), message.toString());
        SwingUtilities.invokeAndWait(toolbar[0]::dispose);
    }

    @Test
    void aKeyPairUnderAnAliasInUseFailsAndTheToolGoesOn() throws Exception {
        boolean[] added = {true};
        SwingUtilities.invokeAndWait(() -> {
            SecurityToolbar toolbar = new SecurityToolbar();
            toolbar.seKeystoreView.checkKeystore(new File(ToolkitDirs.APPDB, "keystore.ks"));
            added[0] = toolbar.seKeystoreView.addNewKeyPair("signer", "CN=Other");
            toolbar.dispose();
        });
        assertFalse(added[0]);
    }

    private static Window showing(Predicate<Window> which) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    return w;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such window");
    }

    private static List<JTextField> textFields(Container c, List<JTextField> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                found.add((JTextField) child);
            } else if (child instanceof Container) {
                textFields((Container) child, found);
            }
        }
        return found;
    }
}
