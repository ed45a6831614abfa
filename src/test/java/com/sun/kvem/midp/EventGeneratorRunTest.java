/*
 * Starts one emulator run for the class, opens the external event generator from the first item of
 * the device window's first menu, and runs ordered tests that drive its tabs. Most tests act on
 * the event thread, then poll the device face through EmulatorRun.face. status() counts non-white
 * pixels on the status rows, screen() hashes the display rows, and a change in either is taken as
 * the device having received the event. The two tests marked Order 4 run in an order the
 * annotation doesn't fix. The file connection tests mount a root first and unmount every root
 * last.
 */
package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.Screen;
import com.sun.kvem.ndef.NFCEventGenPanel;
import com.sun.kvem.sensor.SensorProxyServer;
import com.sun.kvem.util.ToolkitResources;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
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

    /**
     * Set once in start: the run, its device component and the generator window that every test
     * drives.
     */
    EmulatorRun run;
    JComponent device;
    JFrame generator;

    @BeforeAll
    void start(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Event Suite", "First, , a.First");
        run = new EmulatorRun("DefaultColorPhone", new String[] {"-descriptor", jad.getPath()}, null);
        device = run.device();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(device);
        // The first item of the device frame's first menu opens the generator, and it must be
        // enabled before the click.
        JMenuItem item = frame.getJMenuBar().getMenu(0).getItem(0);
        assertTrue(item.isEnabled(), "the event generator has tabs");
        SwingUtilities.invokeAndWait(item::doClick);
        // getWindow returns the generator frame the click showed, and waitFor polls until it is
        // showing.
        assertTrue(EmulatorRun.waitFor(() -> ExternalEventGeneratorWin.getWindow().isShowing()));
        generator = ExternalEventGeneratorWin.getWindow();
    }

    @AfterAll
    void end() throws Exception {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    /**
     * Depth-first list of every descendant of c, each child before its own children, so find
     * returns the first match in that order.
     */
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

    /**
     * Returns the first descendant of the type, or null. With text given, the match must also be
     * an AbstractButton with exactly that label, so text never matches labels, fields or combo
     * boxes.
     */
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
        // Counts pixels in rows 200 to 217 and columns 0 to 179 whose face colour is not 0xFFFFFF,
        // so any text drawn on the status line raises the count.
        int n = 0;
        for (int y = STATUS_TOP; y < STATUS_BOTTOM; y++) {
            for (int x = 0; x < 180; x++) {
                n += EmulatorRun.face(x, y) != 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    /** A hash of the device screen. */
    static int screen() {
        // Folds every pixel of rows 12 to 217 into a hash with multiplier 31; a drawn change
        // almost always changes it, though two screens can hash the same.
        int hash = 0;
        for (int y = 12; y < STATUS_BOTTOM; y++) {
            for (int x = 0; x < 180; x++) {
                hash = hash * 31 + EmulatorRun.face(x, y);
            }
        }
        return hash;
    }

    /** Runs the action on the event thread and waits for the device's status line to change. */
    void expectStatusChange(Runnable action) throws Exception {
        // The pause lets earlier drawing finish, so the baseline isn't taken mid-update and a late
        // repaint isn't mistaken for the event.
        Thread.sleep(300);
        int before = status();
        SwingUtilities.invokeAndWait(action);
        // Passes as soon as the count differs from the baseline, in either direction.
        assertTrue(EmulatorRun.waitFor(() -> status() != before), "the device showed the event");
    }

    @Test
    @Order(1)
    void windowHasTheConfiguredTabs() {
        // The first JTabbedPane in the content pane is the generator's tab bar.
        JTabbedPane tabs = find(generator.getContentPane(), JTabbedPane.class, null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        // Titles and their order must match exactly, so a tab that is added or moved fails here.
        assertEquals(List.of("Location", "File Connection", "Payment Transactions", "System States",
                             "Contactless", "Sensors"), titles);
    }

    @Test
    @Order(2)
    void mountedRootReachesTheDevice() throws Exception {
        FileConnEventGenPanel panel = find(generator.getContentPane(), FileConnEventGenPanel.class, null);
        AbstractButton mount = find(panel, AbstractButton.class, "Mount New...");
        // invokeAndWait would not return while the modal dialog is open, so the click is queued
        // and the test polls dialog() instead.
        SwingUtilities.invokeLater(mount::doClick); // a modal dialog asks for the name
        assertTrue(EmulatorRun.waitFor(() -> dialog() != null));
        expectStatusChange(() -> {
            JTextField name = find(dialog().getContentPane(), JTextField.class, null);
            // postActionEvent fires the field's action as Enter would, which submits the name.
            name.setText("card");
            name.postActionEvent();
        });
        // getEventData("6000") must return the new root as "card/", with a trailing slash.
        assertEquals("card/", panel.getEventData("6000"));
    }

    /**
     * Returns the showing JDialog titled Mount New Root, or null while none is up.
     */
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
        // Selects the first tag in the list so Attach has a tag to send.
        SwingUtilities.invokeAndWait(() -> find(panel, JList.class, null).setSelectedIndex(0));
        expectStatusChange(() -> find(panel, AbstractButton.class, "Attach").doClick());
    }

    @Test
    @Order(4)
    void detachedTagIsToldToTheDevice() throws Exception {
        NFCEventGenPanel panel = find(generator.getContentPane(), NFCEventGenPanel.class, null);
        // Runs after the Order 3 attach, so Detach acts on the tag attached there.
        expectStatusChange(() -> find(panel, AbstractButton.class, "Detach").doClick());
    }

    @Test
    @Order(4)
    void locationProviderStateReachesTheDevice() throws Exception {
        LocationEventGenPanel panel = find(generator.getContentPane(), LocationEventGenPanel.class, null);
        // Selecting index 2 of the panel's first combo box fires the change on the event thread;
        // the box must hold at least three entries.
        expectStatusChange(() -> find(panel, JComboBox.class, null).setSelectedIndex(2));
    }

    @Test
    @Order(5)
    void sensorControlsAndScriptsReachTheDevice(@TempDir File dir) throws Exception {
        // the chosen MIDlet's form shows the sensors' readings
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                device.dispatchEvent(new KeyEvent(device, id, System.currentTimeMillis(), 0,
                                                  KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
            }
        });
        // Soft button 1 reading Edit is taken as the sign that the chosen MIDlet's form is
        // showing.
        assertTrue(EmulatorRun.waitFor(() -> "Edit".equals(Screen.getInstance().getSoftButtonLabel(1))));
        // The pause lets the form finish drawing before the sensors tab is searched.
        Thread.sleep(1500);
        Container tab = sensorsTab();
        // The sensors tab fills in its controls later, so the wait polls until a JSlider exists;
        // the first one is taken as sensor 0's axis.
        assertTrue(EmulatorRun.waitFor(() -> find(tab, JSlider.class, null) != null), "sensor 0's controls");

        // The screen hash before the change; moving the slider to its maximum must alter the drawn
        // reading.
        int before = screen();
        SwingUtilities.invokeAndWait(() -> {
            JSlider axis = find(tab, JSlider.class, null);
            axis.setValue(axis.getMaximum());
        });
        assertTrue(EmulatorRun.waitFor(() -> screen() != before), "the device read the new value");

        File script = new File(dir, "script.xml");
        // The script sets channel 0 to -1, gives a value time of 100 and then marks the sensor
        // inactive, which the check below reads as isAvailable false.
        Files.write(script.toPath(), ("<script><channel id=\"0\" value=\"-1\"/><value time=\"100\"/>"
                                      + "<sensor active=\"false\"/></script>").getBytes("UTF-8"));
        int playing = screen();
        SwingUtilities.invokeAndWait(() -> {
            // Every plain JTextField in the tab gets the script path; JFormattedTextField
            // instances are left alone.
            for (Component c : all(tab)) {
                if (c instanceof JTextField && !(c instanceof JFormattedTextField)) {
                    ((JTextField) c).setText(script.getPath());
                }
            }
            // Every enabled button with an icon in the tab is clicked as the start control.
            for (Component c : all(tab)) {
                if (c instanceof JButton && ((JButton) c).getIcon() != null && c.isEnabled()) {
                    ((JButton) c).doClick(); // start
                }
            }
        });
        // A SensorProxyServer is created to read sensor 0's availability, polled until it reports
        // false.
        SensorProxyServer server = new SensorProxyServer();
        assertTrue(EmulatorRun.waitFor(() -> !server.getSensorProxy(0).getSensorInfo().isAvailable()),
                   "the script made the sensor unavailable");
        assertTrue(EmulatorRun.waitFor(() -> screen() != playing), "the device shows it");
    }

    /**
     * Returns the component of the tab titled Sensors, the last one if several match, or null if
     * none does.
     */
    Container sensorsTab() {
        Container sensors = null;
        JTabbedPane tabs = find(generator.getContentPane(), JTabbedPane.class, null);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            sensors = "Sensors".equals(tabs.getTitleAt(i)) ? (Container) tabs.getComponentAt(i) : sensors;
        }
        return sensors;
    }

    @Test
    @Order(6)
    void availabilityBoxOfTheRemoteSensorReachesTheDevice() throws Exception {
        TableModel table = find(sensorsTab(), JTable.class, null).getModel();
        // Column 2 is the availability box: row 0 must be read-only and row 1 editable.
        assertFalse(table.isCellEditable(0, 2), "the embedded acceleration sensor's box is read-only");
        assertTrue(table.isCellEditable(1, 2), "the remote temperature sensor's box can be changed");
        // The pause lets the screen settle before the hash is taken as the available baseline.
        Thread.sleep(1500);
        int available = screen();
        SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.FALSE, 1, 2));
        assertEquals(Boolean.FALSE, table.getValueAt(1, 2));
        assertTrue(EmulatorRun.waitFor(() -> screen() != available), "the device marks it unavailable");
        SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.TRUE, 1, 2));
        assertEquals(Boolean.TRUE, table.getValueAt(1, 2));
        // Set back to TRUE, the screen must hash exactly as it did before, so the device returns
        // to the same drawing.
        assertTrue(EmulatorRun.waitFor(() -> screen() == available), "the device shows it available again");
    }

    @Test
    @Order(7)
    void locationScriptWithABadNumberIsReportedAsNotLoaded(@TempDir File dir) throws Exception {
        LocationEventGenPanel panel = find(generator.getContentPane(), LocationEventGenPanel.class, null);
        File script = new File(dir, "route.xml");
        // latitude="north" is not a number, so loading the script must fail.
        Files.write(script.toPath(), "<s><waypoint latitude=\"north\"/></s>".getBytes("UTF-8"));
        // A one-element array lets the lambda on the event thread hand the start button back to
        // the test thread.
        JButton[] start = new JButton[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(panel)) {
                if (c instanceof JTextField && !(c instanceof JFormattedTextField)) {
                    ((JTextField) c).setText(script.getPath());
                }
                // The last enabled button with an icon in the panel is kept as the start button.
                if (c instanceof JButton && ((JButton) c).getIcon() != null && c.isEnabled()) {
                    start[0] = (JButton) c;
                }
            }
        });
        // invokeLater because doClick would not return while the modal error is shown.
        SwingUtilities.invokeLater(start[0]::doClick); // the error is a modal message
        String failed = ToolkitResources.getString("LAPI.SCRIPT_LOADING_FAILED");
        assertTrue(EmulatorRun.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() && w instanceof JDialog
                        ? find(((JDialog) w).getContentPane(), JOptionPane.class, null) : null;
                // Matches an option pane whose message equals the LAPI.SCRIPT_LOADING_FAILED
                // resource, and disposes its dialog inside the wait so the modal loop ends.
                if (pane != null && failed.equals(pane.getMessage())) {
                    w.dispose();
                    return true;
                }
            }
            return false;
        }), "the script is reported as not loaded");
    }

    @Test
    @Order(8)
    void unmountedRootsStayUnmounted() throws Exception {
        FileConnEventGenPanel panel = find(generator.getContentPane(), FileConnEventGenPanel.class, null);
        JList<?> roots = find(panel, JList.class, null);
        AbstractButton unmount = find(panel, AbstractButton.class, "Unmount");
        // Each pass selects and unmounts the first root until the list is empty; invokeAndWait
        // makes sure each removal is done before the size is read again.
        while (roots.getModel().getSize() > 0) {
            SwingUtilities.invokeAndWait(() -> {
                roots.setSelectedIndex(0);
                unmount.doClick();
            });
        }
        // their folders stay on disk; the device is told of no root
        assertEquals("", FileConnEventGenPanel.getMountedRoots());
    }
}
