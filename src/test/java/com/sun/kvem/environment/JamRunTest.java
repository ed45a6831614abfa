package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * emulator -Xjam:list as a user runs it: the device VM prints the suites installed in the storage
 * root (as the OTA install stores them), which the emulator passes on, and the run ends.
 */
class JamRunTest {

    @Test
    void listPrintsTheInstalledSuitesAndEnds(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The suite is stored under APPDB in the directory the storage.root preference names.
        File storage = new File(ToolkitDirs.APPDB, "jamlist");
        storage.mkdirs();
        EmulatorRun.writeSuite(storage, "Listed Suite", "Only, , a.Only");
        File prefs = new File(dir, "prefs.properties");
        Files.write(prefs.toPath(), "storage.root=jamlist\n".getBytes());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // The run gets its own thread, so a run that never ends fails the test after 20 s instead
        // of hanging it.
        Thread run = new Thread(() -> new EmulatorWrapper().run(new String[] {
                "-Xdevice:DefaultColorPhone", "-Xprefs:" + prefs.getPath(), "-Xjam:list"}));
        try {
            run.start();
            run.join(20000);
        } finally {
            // stdout is restored even if start or join throws.
            System.setOut(old);
        }
        assertFalse(run.isAlive(), "the run ended");
        // The single suite written above is listed as entry 1.
        assertTrue(out.toString().contains("[1] suite: Listed Suite, Test, 1.0"), out.toString());
    }
}
