package com.sonyericsson.sdkme.deviceoperations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.tools.PhoneServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The Eclipse plug-in's commands as its host runs them (eclipsehost.PluginHost): Refresh fills the
 * Device Explorer view from the phone, Details reports the selected suite, Install adds a suite.
 */
class PluginCommandsRunTest {

    @Test
    void refreshDetailsInstallThroughTheView() throws Exception {
        File home = PhoneServices.start();
        // System.out is swapped to capture the host's report and restored in finally, so later
        // tests print normally.
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            eclipsehost.PluginHost.main(new String[] {new File(home, "hello.jad").getPath()});
        } finally {
            System.setOut(old);
        }
        String out = text.toString();
        assertTrue(out.contains("Refresh: phone StandIn-P1, connected true\n  suite: Clock\n"), out);
        assertTrue(out.contains("Details:\nName: Clock\nVendor: Stand-in\nVersion: 1.0\n"), out);
        // After the install the refresh sees both the preinstalled Clock and Hello from hello.jad,
        // in that order.
        assertTrue(out.contains("Install: done\nRefresh: StandIn-P1, 2 suites\n  suite: Clock\n  suite: Hello\n"), out);
    }
}
