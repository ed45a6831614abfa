/*
 * Runs the emulator once for the whole class, with a preferences file that turns on the memory
 * monitor and the profiler; the ordered tests share that run's state. Test 1 finds the Memory
 * Monitor frame and sends the device key events so used heap grows. It then presses Run GC and
 * checks the figure drops, and saves the session to compare its labels with a MemoryMonitor opened
 * from the file. Test 2 closes the device window and reads the table of the frame whose title
 * starts with Profiler-. Test 3 closes the remaining windows, expects exit value 0, and starts a
 * second run from the same suite.jad and prefs.
 */
package com.sun.kvem.memorymon;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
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
 * A run of the default device with the memory monitor and the profiler enabled: the device VM
 * stand-in reports its heap to the memory monitor (graph, objects, Run GC, a saved session opened
 * again) and writes the profile the profiler shows when the run ends; a second run in the same VM
 * has its memory monitor too.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorsRunTest {

    /**
     * Set once in start and shared by the ordered tests; test 3 replaces device with the second
     * run's device component.
     */
    File dir;
    EmulatorRun run;
    JComponent device;

    @BeforeAll
    void start(@TempDir File dir) throws Exception {
        // dir is stored before the display check, and test 3 reuses suite.jad and prefs.properties
        // from it.
        this.dir = dir;
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Monitored Suite", "First, , a.First", "Second, , a.Second");
        File prefs = new File(dir, "prefs.properties");
        // The keys are written in ISO-8859-1, the encoding Java properties files use.
        Files.write(prefs.toPath(), ("kvem.memory.monitor.enable=true\nkvem.profiler.enable=true\n"
                                     + "kvem.profiler.showsystem=true\n").getBytes("ISO-8859-1"));
        run = new EmulatorRun("DefaultColorPhone", new String[] {"-descriptor", jad.getPath()}, prefs);
        device = run.device();
    }

    @AfterAll
    void end() throws Exception {
        // Disposes every frame still open, including the monitor and profiler windows of both
        // runs.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    /**
     * Returns the first showing frame of the given type whose title starts with the prefix, or
     * null; the profiler frame is known only by its title prefix.
     */
    static <T> T showing(Class<T> type, String titlePrefix) {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && type.isInstance(f) && f.getTitle().startsWith(titlePrefix)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Depth-first walk that appends every descendant of c to into and returns it; each JComponent
     * is a Container, so the walk reaches nested Swing components.
     */
    static List<Component> all(Container c, List<Component> into) {
        for (Component child : c.getComponents()) {
            into.add(child);
            if (child instanceof Container) {
                all((Container) child, into);
            }
        }
        return into;
    }

    static List<String> labels(Container c) {
        List<String> texts = new ArrayList<>();
        for (Component child : all(c, new ArrayList<>())) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            }
        }
        return texts;
    }

    /**
     * Sends a press and a release of the key to the device component on the event thread and
     * returns after both are dispatched, so each call is two events.
     */
    void key(int code) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                device.dispatchEvent(new KeyEvent(device, id, System.currentTimeMillis(), 0, code,
                                                  KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    @Test
    @Order(1)
    void memoryMonitorShowsTheHeapCollectsAndReopensASavedSession() throws Exception {
        assertTrue(EmulatorRun.waitFor(() -> showing(MemoryMonitor.class, "Memory Monitor") != null));
        MemoryMonitor monitor = showing(MemoryMonitor.class, "Memory Monitor");
        // The monitor is polled until used heap rises above 0, taken as the sign that the first
        // screen's arrays are allocated.
        assertTrue(EmulatorRun.waitFor(() -> monitor.getUsed() > 0), "the first screen's arrays");
        long start = monitor.getUsed();
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.VK_DOWN);
            key(KeyEvent.VK_UP);
        }
        // Three down/up pairs, 12 key events, must raise the used figure above start.
        assertTrue(EmulatorRun.waitFor(() -> monitor.getUsed() > start), "each event's arrays");
        // The pause lets the heap figure settle before used is taken as the baseline that Run GC
        // must go below.
        java.lang.Thread.sleep(500);
        long used = monitor.getUsed();
        AbstractButton gc = null;
        // The last button labelled Run GC in the content pane is the one clicked.
        for (Component c : all(monitor.getContentPane(), new ArrayList<>())) {
            if (c instanceof AbstractButton && "Run GC".equals(((AbstractButton) c).getText())) {
                gc = (AbstractButton) c;
            }
        }
        SwingUtilities.invokeAndWait(gc::doClick);
        assertTrue(EmulatorRun.waitFor(() -> monitor.getUsed() < used), "the garbage was freed");

        java.lang.Thread.sleep(1500); // the graph takes a sample a second
        File session = new File(dir, "session.mem");
        // writeOutputFile runs on the event thread. Its checked exception is rethrown as
        // RuntimeException, which invokeAndWait passes back wrapped in InvocationTargetException,
        // failing the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                monitor.writeOutputFile(session);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> live = labels(monitor.getContentPane());
        MemoryMonitor reopened = new MemoryMonitor(session);
        List<String> saved = labels(reopened.getContentPane());
        // Only the Used:, Objects: and Total: labels are compared; other labels of the live window
        // need not appear in the reopened one.
        for (String label : live) {
            if (label.startsWith("Used:") || label.startsWith("Objects:") || label.startsWith("Total:")) {
                assertTrue(saved.contains(label), label + " in " + saved);
            }
        }
        reopened.dispose();
    }

    @Test
    @Order(2)
    void profilerShowsTheRunsProfileWhenTheRunEnds() throws Exception {
        key(KeyEvent.VK_DOWN);
        // Closing the device window ends the run, after which the profiler frame is expected to
        // open.
        EmulatorRun.close((Frame) SwingUtilities.getWindowAncestor(device));
        // titled after the device window
        assertTrue(EmulatorRun.waitFor(() -> showing(Frame.class, "Profiler-") != null));
        Frame profiler = showing(Frame.class, "Profiler-");
        JTable table = null;
        for (Component c : all(profiler, new ArrayList<>())) {
            // The last JTable in the frame is kept; column 0 holds method names, and column 1
            // holds the number read for DeviceVM.handle.
            table = c instanceof JTable ? (JTable) c : table;
        }
        List<String> methods = new ArrayList<>();
        int handled = 0;
        for (int row = 0; row < table.getRowCount(); row++) {
            methods.add(String.valueOf(table.getValueAt(row, 0)));
            // handled stays 0 if the row is missing, which the count check below then fails.
            if ("zayit.DeviceVM.handle".equals(table.getValueAt(row, 0))) {
                handled = ((Number) table.getValueAt(row, 1)).intValue();
            }
        }
        // The table must list both the device VM's run method and the toolkit's
        // GraphicsBridge.drawChars.
        assertTrue(methods.contains("zayit.DeviceVM.run"), methods.toString());
        assertTrue(methods.contains("com.sun.kvem.midp.GraphicsBridge.drawChars"), methods.toString());
        // six keys, Run GC, a key and the shutdown: press and release of each key are events
        assertTrue(handled >= 16, "handled " + handled);
    }

    @Test
    @Order(3)
    void aSecondRunInTheSameVmHasItsMemoryMonitor() throws Exception {
        // the run ends when its monitor and profiler windows are closed
        MemoryMonitor first = showing(MemoryMonitor.class, "Memory Monitor");
        EmulatorRun.close(first);
        EmulatorRun.close(showing(Frame.class, "Profiler-"));
        // Exit value 0 confirms that the first run ended before a second one starts in the same
        // VM.
        assertEquals(0, run.exitValue(), "the first run ended");
        EmulatorRun second = new EmulatorRun("DefaultColorPhone",
                new String[] {"-descriptor", new File(dir, "suite.jad").getPath()}, new File(dir, "prefs.properties"));
        device = second.device();
        assertTrue(EmulatorRun.waitFor(() -> {
            MemoryMonitor monitor = showing(MemoryMonitor.class, "Memory Monitor");
            // monitor != first rejects the first run's monitor object, so only a new frame showing
            // a heap above 0 passes.
            return monitor != null && monitor != first && monitor.getUsed() > 0;
        }), "the second run's heap is shown");
        // Closing the second device window ends that run; @AfterAll disposes whatever frames
        // remain.
        EmulatorRun.close((Frame) SwingUtilities.getWindowAncestor(device));
    }
}
