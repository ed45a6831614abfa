/*
 * Starts midp.Main in a separate JVM with chosen command-line arguments and checks the exit code
 * and the merged console output. The `run` helper builds the command and returns the exit code
 * with the output, and each test passes one bad argument set. This covers an unknown device name
 * and a descriptor path that does not exist.
 */
package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** midp.Main started as a user starts it, with a device or a descriptor that is not there. */
class MainTest {

    /**
     * Expects the kvem.home property to name a directory whose parent holds target/classes and
     * target/classpath.txt. It returns a pair: the exit code as a string, then everything the
     * process printed.
     */
    static String[] run(String... args) throws Exception {
        File home = new File(System.getProperty("kvem.home"));
        File target = new File(home.getParentFile(), "target");
        // The classpath is the compiled classes followed by the dependency path stored in
        // classpath.txt. trim() drops the file's trailing newline, which would otherwise end up
        // inside the last classpath entry.
        String cp = new File(target, "classes") + File.pathSeparator + new String(Files.readAllBytes(
                new File(target, "classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
        // Five fixed slots come first: the java binary, the kvem.home define, "-cp", the classpath
        // and the main class. The caller's arguments go after them.
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Dkvem.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = cp;
        cmd[4] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        // With stderr merged into stdout, one stream carries both the refusal message and the
        // device list.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor. Otherwise a child that fills the pipe
        // buffer would block and never exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void unknownDeviceIsRefusedWithTheDeviceList() throws Exception {
        String[] r = run("NoSuchPhone", "-descriptor", "any.jad");
        // Exit code 1 means Main refused the device outright.
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Specified device template not found: NoSuchPhone"), r[1]);
        assertTrue(r[1].contains("DefaultColorPhone"), r[1]);
    }

    @Test
    void missingDescriptorIsReported() throws Exception {
        // Only the console messages are checked here, not the exit code.
        String[] r = run("DefaultColorPhone", "-descriptor", "/nonexistent/suite.jad");
        assertTrue(r[1].contains("Could not find Application descriptor at /nonexistent/suite.jad"), r[1]);
        assertTrue(r[1].contains("No valid application descriptor defined"), r[1]);
    }
}
