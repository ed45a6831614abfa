/*
 * Opens the About dialog on its own thread, presses its More information button and reads the text
 * area of the configuration dialog that opens. The SIPServerTest helpers find showing windows and
 * components. The expected lines are built from ToolkitResources labels and this JVM's system
 * properties.
 */
package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import static com.sun.kvem.sip.ui.SIPServerTest.await;
import static com.sun.kvem.sip.ui.SIPServerTest.click;
import static com.sun.kvem.sip.ui.SIPServerTest.find;
import static com.sun.kvem.sip.ui.SIPServerTest.showing;

import com.sun.kvem.util.ToolkitResources;
import java.awt.Window;
import java.util.Arrays;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;

class AboutTest {

    /** Help > About > More information: each line shows its label and the property's value. */
    @Test
    void moreInformationShowsEachLabelWithItsValue() throws Exception {
        // Constructed on a separate thread so the test can go on to find and click the dialog's
        // button while it is open.
        new Thread(() -> new About(null)).start();
        click(find(showing(JDialog.class), AbstractButton.class, ToolkitResources.getString("MORE_INFORMATION")));
        String title = ToolkitResources.getString("CONFIG_DIALOG_TITLE");
        Predicate<Window> config = w -> w.isShowing() && w instanceof JDialog d && title.equals(d.getTitle());
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(config));
        String text = find(Arrays.stream(Window.getWindows()).filter(config).findFirst().get(), JTextArea.class, null)
            .getText();
        assertTrue(text.contains(ToolkitResources.getString("JAVA_VENDOR") + ": " + System.getProperty("java.vendor")), text);
        assertTrue(text.contains(ToolkitResources.getString("OS_NAME") + ": " + System.getProperty("os.name")), text);
        // Disposes every window, the About dialog included, so none stays open after the test.
        Arrays.stream(Window.getWindows()).forEach(Window::dispose);
    }
}
