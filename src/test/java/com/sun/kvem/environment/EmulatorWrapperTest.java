/*
 * Runs the emulator's command-line wrapper in this VM with the query and version flags and checks
 * what it prints, reads device property files joined by an include line, and runs an emulator
 * class in a child VM to get its exit status back.
 */
package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmulatorWrapperTest {

    /**
     * Runs the wrapper with argv, requires it to return 0, and returns everything it printed;
     * System.out is restored in finally even when the assertion fails.
     */
    private String run(String... argv) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals(0, new EmulatorWrapper().run(argv));
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void queryListsTheDevicesOfTheToolkitAndTheirProperties() {
        // Query output is key: value lines; per-device keys carry the device name as a prefix, as
        // in DefaultColorPhone.screen.isColor.
        String out = run("-Xquery");
        assertTrue(out.contains("device.list: DefaultColorPhone"), out);
        assertTrue(out.contains("DefaultColorPhone.screen.isColor: true"), out);
        assertTrue(out.contains("DefaultColorPhone.security.domains: "), out);
        assertTrue(out.contains("uei.arguments: "), out);
    }

    @Test
    void devicePropertiesKeepLatin1Characters(@TempDir File dir) throws Exception {
        File device = new File(dir, "Phone.properties");
        // Both files are written as ISO-8859-1, one byte per accented letter, and the include line
        // names the second file, so reading vendor correctly shows the included file is decoded
        // the same way.
        Files.write(device.toPath(), "include common.properties\ndescription=T\u00e9l\u00e9phone\n".getBytes("ISO-8859-1"));
        Files.write(new File(dir, "common.properties").toPath(), "vendor=Soci\u00e9t\u00e9\n".getBytes("ISO-8859-1"));
        // The device file is passed as a file URL string, with null as the first argument.
        java.util.Properties p = DevicePropertyManager.getPropertiesResource(null, device.toURI().toURL().toExternalForm());
        assertEquals("T\u00e9l\u00e9phone", p.getProperty("description"));
        assertEquals("Soci\u00e9t\u00e9", p.getProperty("vendor"));
    }

    @Test
    void versionNamesTheProfileAndConfiguration() {
        String out = run("-version");
        assertTrue(out.contains("Profile: MIDP-2.1"), out);
        assertTrue(out.contains("Configuration: CLDC-1.1"), out);
    }

    /** With kvem.otherVM the emulator runs in a child VM; its exit status comes back from it. */
    @Test
    void childVmRunReturnsTheEmulatorsExitStatus() throws Exception {
        // Only the class name of Exit3 is passed, so the emulator is found by name; the expected 3
        // can only be Exit3's return value, not a default success of 0.
        assertEquals(3, new EmulatorInvoker().runEmulator(new String[0], Exit3.class.getName(),
                                                          new String[0], new Properties(), true));
    }

    /**
     * Ignores its properties and arguments and returns 3, a status no normal run produces.
     */
    public static class Exit3 implements Emulator {
        public int run(Properties properties, String[] argv) {
            return 3;
        }
    }
}
