package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.EmulatorRun;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JFrame;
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
 * One run of the default device (MIDP.run through ProfileEnvironment, as midp.Main starts it) with
 * the device VM stand-in toolkit/bin/zayit: the window, the drawing that reaches the screen, input
 * from the skin and the host keyboard, pause/resume and the end of the run.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MIDPRunTest {

    // Default device (toolkit/devices/DefaultColorPhone): display at (0,12) in the face,
    // the DOWN button at (100,350,40,24) in the skin; the stand-in's title bar and selection colors
    static final int DISPLAY_Y = 12, TITLE = 0x3050A0, SELECTED = 0x000080;

    EmulatorRun run;
    JComponent device;

    @BeforeAll
    void start(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Run Suite", "First, , a.First", "Second, , a.Second");
        run = new EmulatorRun("DefaultColorPhone", new String[] {"-descriptor", jad.getPath()}, null);
        device = run.device();
        assertTrue(EmulatorRun.waitFor(() -> selectedRow() >= 0), "the stand-in drew its list");
        // it ends the drawing before it takes events
        assertTrue(handledAllEvents());
    }

    @AfterAll
    void end() throws Exception {
        Frame frame = EmulatorRun.frame("DefaultColorPhone");
        if (frame != null) {
            EmulatorRun.close(frame);
        }
    }

    /** The face row where the stand-in's selection bar starts, -1 if none. */
    static int selectedRow() {
        for (int y = DISPLAY_Y; y < 240; y++) {
            if (EmulatorRun.face(90, y) == SELECTED) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Waits until the device VM has handled every event queued so far: it takes them one at a
     * time, so once it has taken one queued now (a key release, which changes nothing), it is
     * done with those before.
     */
    static boolean handledAllEvents() throws InterruptedException {
        DeviceEventManager events = DeviceEventManager.getInstance();
        events.queueEvent(new int[] {EventBridge.UI_EVENT_KEYUP, 0, 0, 0});
        return EmulatorRun.waitFor(() -> events.peekEvent(System.currentTimeMillis()) == null);
    }

    void pressDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                device.dispatchEvent(new MouseEvent(device, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 120, 362, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    @Order(1)
    void windowShowsTheSkinWithScreenSoftButtonsAndMenus() throws Exception {
        JFrame frame = (JFrame) EmulatorRun.frame("DefaultColorPhone");
        assertNotNull(frame);
        assertEquals("MIDlet", frame.getJMenuBar().getMenu(0).getText());
        assertEquals(new Dimension(240, 480), device.getPreferredSize());
        Screen screen = Screen.getInstance();
        assertEquals(new Dimension(180, 240), new Dimension(screen.getFaceImage().getWidth(),
                screen.getFaceImage().getHeight()));
        // the command handler put the stand-in's two commands on the soft buttons
        assertEquals("Exit", screen.getSoftButtonLabel(0));
        assertEquals("Launch", screen.getSoftButtonLabel(1));
        // the "down" scroll icon is on: more MIDlets below the selection
        assertTrue(EmulatorRun.waitFor(() -> EmulatorRun.face(163, 5) == 0x303030));
    }

    @Test
    @Order(2)
    void standInDrawingReachesTheScreen() throws Exception {
        assertEquals(TITLE, EmulatorRun.face(5, DISPLAY_Y + 3));
        assertEquals(TITLE, EmulatorRun.face(170, DISPLAY_Y + 3));
    }

    @Test
    @Order(3)
    void skinButtonAndHostKeyMoveTheSelection() throws Exception {
        int first = selectedRow();
        pressDown();
        assertTrue(EmulatorRun.waitFor(() -> selectedRow() > first), "DOWN button moved it");
        SwingUtilities.invokeAndWait(() -> device.dispatchEvent(new KeyEvent(device,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UP,
                KeyEvent.CHAR_UNDEFINED)));
        assertTrue(EmulatorRun.waitFor(() -> selectedRow() == first), "the UP key moved it back");
    }

    @Test
    @Order(4)
    void keyboardHandlerNamesEachKeyOnce() {
        List<String> names = Arrays.asList(KeyboardManager.getInstance().getKeyboardHandler().getKeyNames());
        assertEquals(names.size(), new HashSet<>(names).size(), names.toString());
    }

    @Test
    @Order(5)
    void pausedRunIgnoresKeysUntilResumed() throws Exception {
        int first = selectedRow();
        MIDP.injectPauseEvent(1);
        pressDown();
        assertTrue(handledAllEvents());
        assertEquals(first, selectedRow());
        MIDP.injectPauseEvent(2);
        pressDown();
        assertTrue(EmulatorRun.waitFor(() -> selectedRow() > first));
    }

    @Test
    @Order(6)
    void closingTheWindowEndsTheDeviceAndTheRun() throws Exception {
        Frame frame = EmulatorRun.frame("DefaultColorPhone");
        EmulatorRun.close(frame);
        // 0: the device VM ended by itself on the shutdown event, before the forced stop
        assertEquals(0, run.exitValue());
        assertFalse(frame.isShowing());
    }
}
