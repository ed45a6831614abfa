package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbar's Run, three times in one VM (ProfileEnvironment.start on the project's JAD, the
 * emulator in the toolbar's VM): each run's window shows what the device VM stand-in draws,
 * takes keys, and ends from its MIDlet > Exit menu.
 */
class RepeatedRunTest {

    @Test
    void laterRunsInTheSameVmWorkLikeTheFirst(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Suite", "A, , a.A", "B, , a.B", "C, , a.C");
        ProfileConfiguration config = new ProfileConfiguration();
        config.setDeviceName("DefaultColorPhone");
        int first = -1, second = -1;
        for (int run = 1; run <= 3; run++) {
            // The window comes up later, so the checks below wait for it.
            ProfileEnvironment.start(config, jad);
            // the list with its first MIDlet selected (the screen left by run 1 has the second)
            int top = first;
            // On run 1, top is -1 and any selection counts. Later runs wait for run 1's first row,
            // so the second row left on screen by run 1 is not taken for the new list.
            assertTrue(EmulatorRun.waitFor(() -> EmulatorRun.frame("DefaultColorPhone") != null
                    && MIDPRunTest.selectedRow() >= 0
                    && (top < 0 || MIDPRunTest.selectedRow() == top)), "run " + run + " shows the list");
            JFrame frame = (JFrame) EmulatorRun.frame("DefaultColorPhone");
            // The device component of the current run, looked up again each time.
            JComponent device = Screen.getStaticComponent();
            first = MIDPRunTest.selectedRow();
            SwingUtilities.invokeAndWait(() -> device.dispatchEvent(new KeyEvent(device,
                    KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN,
                    KeyEvent.CHAR_UNDEFINED)));
            // one row down, as in run 1: the key reaches the device VM once
            int from = first;
            assertTrue(EmulatorRun.waitFor(() -> MIDPRunTest.selectedRow() > from), "run " + run);
            // Gives a key delivered twice time to move the selection a second row.
            Thread.sleep(500);
            // Run 1 records the row one step down; later runs must land on the same row.
            second = run == 1 ? MIDPRunTest.selectedRow() : second;
            assertEquals(second, MIDPRunTest.selectedRow(), "run " + run + " moved one row");
            SwingUtilities.invokeAndWait(() -> {
                JMenu midlet = frame.getJMenuBar().getMenu(0);
                // The last item of the MIDlet menu is Exit.
                midlet.getItem(midlet.getItemCount() - 1).doClick();
            });
            assertTrue(EmulatorRun.waitFor(() -> !frame.isShowing()), "run " + run + " ended");
            // the next Run comes after the closed window's forced shutdown (3 s) is due
            Thread.sleep(3500);
        }
    }

    /** A run that ends paused leaves MIDlet > Pause working in the next run. */
    @Test
    void pauseWorksInTheRunAfterOneThatEndedPaused(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Paused Suite", "A, , a.A");
        ProfileConfiguration config = new ProfileConfiguration();
        config.setDeviceName("DefaultColorPhone");
        for (int run = 1; run <= 2; run++) {
            ProfileEnvironment.start(config, jad);
            assertTrue(EmulatorRun.waitFor(() -> EmulatorRun.frame("DefaultColorPhone") != null),
                    "run " + run + " shows the device");
            JFrame frame = (JFrame) EmulatorRun.frame("DefaultColorPhone");
            JMenu midlet = frame.getJMenuBar().getMenu(0);
            // Only a change of this label is checked, not its text.
            String pause = midlet.getItem(1).getText();
            // Runs on the event thread so the menu is updated once invokeAndWait returns. The
            // check after it does not wait.
            SwingUtilities.invokeAndWait(() -> MIDP.injectPauseEvent(1));
            assertNotEquals(pause, midlet.getItem(1).getText(), "run " + run + " paused: the menu offers Resume");
            SwingUtilities.invokeAndWait(() -> midlet.getItem(midlet.getItemCount() - 1).doClick());
            assertTrue(EmulatorRun.waitFor(() -> !frame.isShowing()), "run " + run + " ended");
            // Waits past the closed window's 3 s forced shutdown before the next start.
            Thread.sleep(3500);
        }
    }
}
