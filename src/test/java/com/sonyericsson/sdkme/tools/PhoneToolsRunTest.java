/*
 * Runs the phone tools through their entry points against the services that PhoneServices.start
 * opens once for the whole class. The ejava helper captures what Ejava.main prints by swapping
 * System.out. The ejava test installs the hello suite and reads its id from the XML midlet list,
 * then reuses that id for details, start and remove, so its steps depend on their order. The
 * Device Explorer test polls the open frames until the tree has loaded, then runs the start,
 * memory and stop actions. The watchdog test puts a shell script named ejava.exe in sdkhome/bin to
 * record which command the watchdog runs.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.tools.exception.CommandFormatException;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The phone tools (ejava, Device Explorer, UEI watchdog) against the phone's tool service and
 * device output, on the ports the sdkhome's configuration names (the proxy's side of its bridges).
 */
class PhoneToolsRunTest {

    static File home;
    static File jad;
    static File jar;

    @BeforeAll
    static void startPhone() throws Exception {
        // The fields are static, so every test shares one sdkhome and one set of services; jad and
        // jar are the suite files that start wrote into it.
        home = PhoneServices.start();
        jad = new File(home, "hello.jad");
        jar = new File(home, "hello.jar");
    }

    static String ejava(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush is on so all text is in the buffer when main returns; restoring the old stream
        // in finally keeps later output on the console even if main throws.
        System.setOut(new PrintStream(text, true));
        try {
            Ejava.main(args);
        } finally {
            System.setOut(old);
        }
        return text.toString();
    }

    @Test
    void ejavaCommandsAnsweredByThePhone() throws Exception {
        assertTrue(ejava("about").contains("Phone: StandIn-P1"));
        // With -noprompt a successful install prints nothing, so any output here means a prompt or
        // an error.
        assertTrue(ejava("-noprompt", "install", jad.getPath(), jar.getPath()).isEmpty());
        String midlets = ejava("-xml", "midlets");
        assertTrue(midlets.startsWith("<?xml"), midlets);
        assertTrue(midlets.contains("<midlet name=\"Hello\""), midlets);
        // (?s) lets .* run across line breaks, so a line such as <midlet name="Hello" id="5" ...>
        // leaves just 5; if nothing matches, replaceAll returns the whole text unchanged.
        String id = midlets.replaceAll("(?s).*<midlet name=\"Hello\" id=\"([^\"]*)\".*", "$1");
        assertTrue(ejava("details", id).contains("Version: 1.2"));
        assertEquals("OK", ejava("start", id, "hello.HelloMIDlet").trim());
        assertEquals("OK", ejava("stop").trim());
        // The first stop ended the MIDlet, so a second stop finds nothing running.
        assertEquals("No MIDlet running", ejava("stop").trim());
        assertEquals("OK", ejava("remove", id).trim());
        assertFalse(ejava("midlets").contains("Hello"));
        // each command closes its socket itself: the reply's parser leaves it open
        File[] logs = home.listFiles((d, n) -> n.startsWith("ejava"));
        assertTrue(logs.length > 0);
        for (File log : logs) {
            assertFalse(new String(Files.readAllBytes(log.toPath())).contains("error closing socket"));
        }
    }

    @Test
    void unknownCommandOrMissingArgumentGivesTheUsage() {
        ToolAssistant assistant = new ToolAssistant(null, 0);
        CommandFormatException unknown = assertThrows(CommandFormatException.class,
                () -> assistant.execute("bogus", new ArrayList()));
        assertEquals("Unknown command: bogus", unknown.getMessage());
        CommandFormatException usage = assertThrows(CommandFormatException.class,
                () -> assistant.execute("details", new ArrayList()));
        assertEquals("Usage: ejava details <suite id>", usage.getMessage());
        CommandFormatException badJad = assertThrows(CommandFormatException.class,
                () -> assistant.executeForResponse(new ArrayList(Arrays.asList("install", "a.txt", "b.jar"))));
        assertEquals("Invalid JAD: a.txt", badJad.getMessage());
    }

    @Test
    void deviceExplorerLoadsTheMidletTreeAndRunsItsMenus() throws Exception {
        DeviceExplorer.main(new String[0]);
        GuiToolWindow window = null;
        JTree tree = null;
        // Polls every 200 ms for up to 20 seconds, until a GuiToolWindow exists and its tree root
        // has at least one child.
        long end = System.currentTimeMillis() + 20000;
        while ((tree == null || ((TreeNode) tree.getModel().getRoot()).getChildCount() == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof GuiToolWindow) {
                    window = (GuiToolWindow) f;
                    tree = window.explorer.midletListPanel.tree;
                }
            }
        }
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        assertEquals("StandIn-P1", root.toString());
        assertEquals("Clock", root.getChildAt(0).toString());

        DeviceExplorer explorer = window.explorer;
        // Row 1 is the row just below the root, which is the Clock node.
        tree.setSelectionRow(1);
        assertEquals("Clock", explorer.getSelectedMidlet().getName());
        assertEquals("clock.ClockMIDlet", explorer.getRunningMidlet().getClassName());
        explorer.getStartAction().actionPerformed(null);
        // The start action records the running MIDlet as the started one, and the stop action
        // clears it again.
        assertEquals(explorer.getRunningMidlet(), explorer.getStartedMidlet());
        explorer.getMemoryAction().actionPerformed(null);
        explorer.getStopAction().actionPerformed(null);
        assertEquals(null, explorer.getStartedMidlet());
        end = System.currentTimeMillis() + 5000;
        String text = "";
        // The output panel is filled from the device output, so this waits up to 5 seconds for the
        // stop line; the memory report must also be there by then.
        while (!text.contains("Clock: stopped") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            text = ((javax.swing.JTextArea) ((javax.swing.JScrollPane) explorer.outputPanel.getComponent(0))
                    .getViewport().getView()).getText();
        }
        assertTrue(text.contains("Memory\nFree heap (bytes): "), text);
        assertTrue(text.contains("Clock: stopped"), text);
        window.dispose();
    }

    @Test
    void watchdogRunsTheStopCommandWhenTheLinkDropsWithoutBel() throws Exception {
        // The script writes the arguments it was called with to a file named ran beside itself, so
        // the file's text shows which command the watchdog ran.
        File bin = new File(home, "bin");
        bin.mkdirs();
        File ran = new File(bin, "ran");
        File ejavaExe = new File(bin, "ejava.exe");
        try (FileWriter w = new FileWriter(ejavaExe)) {
            w.write("#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/ran\"\n");
        }
        ejavaExe.setExecutable(true);

        // After a link that ends with BEL, nothing may run; after a link that drops without BEL,
        // the stop command must appear within 5 seconds.
        watch(true);
        Thread.sleep(500);
        assertFalse(ran.exists());
        watch(false);
        long end = System.currentTimeMillis() + 5000;
        while (!ran.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The file can exist before echo has written to it, so a short wait comes before reading
        // it.
        Thread.sleep(200);
        assertEquals("stop", new String(Files.readAllBytes(ran.toPath())).trim());
    }

    /** Runs the watchdog on a link that ends with a BEL or just drops. */
    static void watch(boolean bel) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The watchdog gets "UEI" and the server's port and connects to that server.
            Thread dog = new Thread(() -> UeiWatchDog.main(new String[] {"UEI", "" + server.getLocalPort()}));
            dog.start();
            try (Socket link = server.accept()) {
                if (bel) {
                    link.getOutputStream().write(7);
                }
            }
            // Either way the watchdog must exit within 5 seconds of the link closing.
            dog.join(5000);
            assertFalse(dog.isAlive());
        }
    }
}
