package com.sun.kvem;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KauaiRunTest {

    /** kvem.main names the emulator class the run builds; Kauai shows the same device. */
    @Test
    void kvemMainKauaiRunsTheDeviceInKauaisWindow(@TempDir File dir) throws Exception {
        EmulatorRun run = kauaiRun(dir, "run");
        JFrame frame = (JFrame) EmulatorRun.frame("DefaultColorPhone");
        assertEquals(Kauai.DeviceFrame.class, frame.getClass());
        EmulatorRun.close(frame);
        assertEquals(0, run.exitValue());
        assertFalse(frame.isShowing());
    }

    /** Each Kauai run in one VM lasts until its own window is closed. */
    @Test
    void laterRunInTheSameVmRunsTheDeviceToo(@TempDir File dir) throws Exception {
        for (int i = 1; i <= 2; i++) {
            EmulatorRun run = kauaiRun(dir, "run " + i);
            EmulatorRun.close(EmulatorRun.frame("DefaultColorPhone"));
            assertEquals(0, run.exitValue());
            // the next run's device VM draws it again
            Screen.getInstance().getFaceImage().setRGB(5, 15, 0);
        }
    }

    /** Starts a run of a one-MIDlet suite with kvem.main=Kauai and waits for its device on the screen. */
    private static EmulatorRun kauaiRun(File dir, String what) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Kauai Suite", "Only, , a.Only");
        File prefs = new File(dir, "prefs.properties");
        Files.write(prefs.toPath(), "kvem.main=com.sun.kvem.Kauai\n".getBytes());
        EmulatorRun run = new EmulatorRun("DefaultColorPhone",
                new String[] {"-descriptor", jad.getPath()}, prefs);
        run.device();
        // Kauai's window shows, and the device VM stand-in's title bar reaches its screen
        assertTrue(EmulatorRun.waitFor(() -> EmulatorRun.frame("DefaultColorPhone") != null
                && EmulatorRun.face(5, 15) == 0x3050A0), what);
        return run;
    }
}
