/*
 * Checks two failure paths of the SE keystore view, each of which must leave the tool usable. One
 * runs createKeystore on a worker thread and fills the new key store dialog with the name "a,b"
 * and a file in the temporary folder. It reads the error dialog's message, which must mention an
 * incorrect AVA format, and the worker must then finish within ten seconds. The other loads the
 * toolkit's keystore.ks and asks for a new key pair under signer, expecting false.
 */
package com.sun.kvem.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.sun.kvem.sip.ui.SIPServerTest.find;
import static com.sun.kvem.sip.ui.SIPServerTest.showing;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.wma.WMAConsoleTest;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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

        NewKeyStoreDialog dialog = showing(NewKeyStoreDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = WMAConsoleTest.find(dialog.getContentPane(), JTextField.class, new ArrayList<>());
            // The malformed name goes in field 1 and the file path in field 3, by their order in
            // the content pane.
            fields.get(1).setText("a,b");
            fields.get(3).setText(dir.resolve("new.ks").toString());
            dialog.createButton.doClick();
        });
        // The message is read before the error dialog is disposed; join then gives the worker up
        // to 10000 ms to end, and isAlive checks it did.
        JDialog error = showing(JDialog.class);
        Object message = find(error, JOptionPane.class, null).getMessage();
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
            // signer is already an alias in keystore.ks, so the new pair must be refused.
            added[0] = toolbar.seKeystoreView.addNewKeyPair("signer", "CN=Other");
            toolbar.dispose();
        });
        assertFalse(added[0]);
    }
}
