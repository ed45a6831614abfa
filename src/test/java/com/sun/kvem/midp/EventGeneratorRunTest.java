package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.ndef.NFCEventGenPanel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A run of the default device with the external event generator (MIDlet > External events): the
 * tabs of com.sun.kvem.event_ui, and events of the file connection, contactless (event socket) and
 * location tabs reaching the device VM stand-in, which shows them on its status line.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventGeneratorRunTest {

    // the stand-in's status line: the last rows of the display (face rows 12..218)
    static final int STATUS_TOP = 200, STATUS_BOTTOM = 218;

    EmulatorRun run;
    JFrame generator;

    @BeforeAll
    void start(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Event Suite", "First, , a.First");
        run = new EmulatorRun("DefaultColorPhone", new String[] {"-descriptor", jad.getPath()}, null);
        JComponent device = run.device();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(device);
        JMenuItem item = frame.getJMenuBar().getMenu(0).getItem(0);
        assertTrue(item.isEnabled(), "the event generator has tabs");
        SwingUtilities.invokeAndWait(item::doClick);
        assertTrue(EmulatorRun.waitFor(() -> ExternalEventGeneratorWin.getWindow().isShowing()));
        generator = ExternalEventGeneratorWin.getWindow();
    }

    @AfterAll
    void end() throws Exception {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    static List<Component> all(Container c) {
        List<Component> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) {
                list.addAll(all((Container) child));
            }
        }
        return list;
    }

    static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : all(c)) {
            if (type.isInstance(child) && (text == null
                    || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
        }
        return null;
    }

    /** The drawn (not white) pixels of the status line. */
    static int status() {
        int n = 0;
        for (int y = STATUS_TOP; y < STATUS_BOTTOM; y++) {
            for (int x = 0; x < 180; x++) {
                n += EmulatorRun.face(x, y) != 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    /** Runs the action on the event thread and waits for the device's status line to change. */
    void expectStatusChange(Runnable action) throws Exception {
        Thread.sleep(300);
        int before = status();
        SwingUtilities.invokeAndWait(action);
        assertTrue(EmulatorRun.waitFor(() -> status() != before), "the device showed the event");
    }

    @Test
    @Order(1)
    void windowHasTheConfiguredTabs() {
        JTabbedPane tabs = find(generator.getContentPane(), JTabbedPane.class, null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        assertEquals(List.of("Location", "File Connection", "Payment Transactions", "System States",
                             "Contactless"), titles.subList(0, 5));
    }

    @Test
    @Order(2)
    void mountedRootReachesTheDevice() throws Exception {
        FileConnEventGenPanel panel = find(generator.getContentPane(), FileConnEventGenPanel.class, null);
        AbstractButton mount = find(panel, AbstractButton.class, "Mount New...");
        SwingUtilities.invokeLater(mount::doClick); // a modal dialog asks for the name
        assertTrue(EmulatorRun.waitFor(() -> dialog() != null));
        expectStatusChange(() -> {
            JTextField name = find(dialog().getContentPane(), JTextField.class, null);
            name.setText("card");
            name.postActionEvent();
        });
        assertEquals("card/", panel.getEventData("6000"));
    }

    static JDialog dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Mount New Root".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    @Order(3)
    void attachedTagGoesToTheDeviceOverTheEventSocket() throws Exception {
        NFCEventGenPanel panel = find(generator.getContentPane(), NFCEventGenPanel.class, null);
        SwingUtilities.invokeAndWait(() -> find(panel, JList.class, null).setSelectedIndex(0));
        expectStatusChange(() -> find(panel, AbstractButton.class, "Attach").doClick());
    }

    @Test
    @Order(4)
    void locationProviderStateReachesTheDevice() throws Exception {
        LocationEventGenPanel panel = find(generator.getContentPane(), LocationEventGenPanel.class, null);
        expectStatusChange(() -> find(panel, JComboBox.class, null).setSelectedIndex(2));
    }
}
