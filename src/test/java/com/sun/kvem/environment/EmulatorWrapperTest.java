package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class EmulatorWrapperTest {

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
        String out = run("-Xquery");
        assertTrue(out.contains("device.list: DefaultColorPhone"), out);
        assertTrue(out.contains("DefaultColorPhone.screen.isColor: true"), out);
        assertTrue(out.contains("DefaultColorPhone.security.domains: "), out);
        assertTrue(out.contains("uei.arguments: "), out);
    }

    @Test
    void versionNamesTheProfileAndConfiguration() {
        String out = run("-version");
        assertTrue(out.contains("Profile: MIDP-2.1"), out);
        assertTrue(out.contains("Configuration: CLDC-1.1"), out);
    }
}
